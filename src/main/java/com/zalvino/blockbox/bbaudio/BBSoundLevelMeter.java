/*
 * Measures the microphone's sound level in decibels while running, by recording to /dev/null with
 * MediaRecorder and sampling the recorder's peak amplitude on a Timer thread. start() configures,
 * prepares and starts the recorder, then schedules getSoundLevelFromMediaRecorder at a fixed rate.
 * Each sample is converted to dB and smoothed with a low-pass filter before it is stored as the
 * current level and, if higher, as the maximum. stop() cancels the timer and releases the
 * recorder. Both steps, and every sample, lock mMediaRecorderSyncObj, so the recorder is never
 * sampled while it is being torn down.
 */
package com.zalvino.blockbox.bbaudio;

import android.media.MediaRecorder;

import com.zalvino.blockbox.bbaudio.exceptions.BBAudioException;
import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class BBSoundLevelMeter {
	protected static final String TAG = BBSoundLevelMeter.class.getSimpleName();
	
	protected MediaRecorder mMediaRecorder = null;
	/**
	 * Guards every access to mMediaRecorder that start, stop and the timer task make; these run on
	 * the caller's thread and the Timer thread.
	 */
	protected final Object mMediaRecorderSyncObj = new Object();

	/**
	 * Boxed fields stay null until first use; each getter then installs its default (-1 dB, -1 dB,
	 * 100 ms, false, 0.7).
	 */
	protected Double mCurrentSoundLevel;
	protected Double mMaxSoundLevel;
	protected Integer mSoundLevelTimerPeriod;
	protected Timer mSoundLevelTimer;
	protected Boolean mStarted;
	/**
	 * Smoothing weight given to each new sample: 1 takes the raw sample, values near 0 change the
	 * level slowly.
	 */
	protected Float mLowPassFilter;

	
	protected BBSoundLevelMeter() {
	}

	public static BBSoundLevelMeter initSoundLevelMeter() {
		return new BBSoundLevelMeter();
	}
	
	protected MediaRecorder getMediaRecorder() {
		return mMediaRecorder;
	}

	protected void setMediaRecorder(MediaRecorder mediaRecorder) {
		this.mMediaRecorder = mediaRecorder;
	}

	public double getCurrentSoundLevel() {
		if (this.mCurrentSoundLevel == null) {
			this.mCurrentSoundLevel = (double) -1;
		}
		return this.mCurrentSoundLevel;
	}

	/**
	 * Any non-positive level is stored as 0, and the maximum is only raised by positive levels
	 * above it, so the maximum stays -1 until the first positive sample.
	 */
	protected void setCurrentSoundLevel(double soundLevel) {
		if (soundLevel > 0) {
			this.mCurrentSoundLevel = soundLevel;
			if (this.mCurrentSoundLevel > getMaxSoundLevel()) {
				setMaxSoundLevel(this.mCurrentSoundLevel);
			}
		} else {
			this.mCurrentSoundLevel = (double) 0;
		}
	}

	public double getMaxSoundLevel() {
		if (this.mMaxSoundLevel == null) {
			this.mMaxSoundLevel = (double) -1;
		}
		return this.mMaxSoundLevel;
	}

	protected void setMaxSoundLevel(double maxSoundLevel) {
		this.mMaxSoundLevel = maxSoundLevel;
	}

	public int getSoundLevelTimerPeriod() {
		if (this.mSoundLevelTimerPeriod == null) {
			this.mSoundLevelTimerPeriod = 100;
		}
		return this.mSoundLevelTimerPeriod;
	}

	/**
	 * Read only when start() schedules the timer, so a change takes effect on the next start.
	 */
	public void setSoundLevelTimerPeriod(int soundLevelTimerPeriod) {
		this.mSoundLevelTimerPeriod = soundLevelTimerPeriod;
	}

	protected Timer getSoundLevelTimer() {
		return this.mSoundLevelTimer;
	}

	protected void setSoundLevelTimer(Timer soundLevelTimer) {
		this.mSoundLevelTimer = soundLevelTimer;
	}

	public boolean isStarted() {
		if (this.mStarted == null) {
			this.mStarted = false;
		}
		return this.mStarted;
	}

	protected void setStarted(boolean started) {
		this.mStarted = started;
	}

	public float getLowPassFilter() {
		if (this.mLowPassFilter == null) {
			this.mLowPassFilter = 0.7f;
		}
		return this.mLowPassFilter;
	}

	public void setLowPassFilter(float lowPassFilter) {
		this.mLowPassFilter = lowPassFilter;
	}

	/**
	 * Does nothing if already started. Preparation failures release the recorder through stop()
	 * before the exception propagates, leaving the meter stopped.
	 */
	public void start() throws BBAudioException {
		if (!isStarted()) {
			// Set before setup so that stop(), called on any failure path below, resets it to
			// false.
			setStarted(true);
			// Java monitors are reentrant, so the stop() calls inside this block can take the same
			// lock again.
			synchronized (this.mMediaRecorderSyncObj) {
				// A recorder already present, such as one passed to setMediaRecorder, is used as
				// it is; only the timer is started for it.
				if (this.mMediaRecorder == null) {
					this.mMediaRecorder = new MediaRecorder();
					this.mMediaRecorder.reset();
					this.mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
						@Override
						public void onError(MediaRecorder mr, int what, int extra) {
							String whatString = "";
							if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
								whatString = "Unspecified media recorder error";
							} else if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
								whatString = "Media server died";
							} else {
								whatString = "Unknown";
							}
							BBLog.error(TAG, "MediaRecorder onError: what =  " + what + " (" + whatString + "), extra = " + extra);
						}
					});
					// MediaRecorder needs source, output format, encoder and output file set in
					// this order before prepare() and start().
					try {
						this.mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						this.mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						this.mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						// Audio is written nowhere useful; only getMaxAmplitude is read from the
						// recorder.
						this.mMediaRecorder.setOutputFile("/dev/null");
					} catch (RuntimeException e) {
						BBLog.error(TAG, "Runtime exception while configuring mediaRecorder", e);
						stop();
						throw e;
					}
					try {
						this.mMediaRecorder.prepare();
					} catch (IllegalStateException e) {
						BBLog.error(TAG, "Illegal state exception while calling mediaRecorder.prepare", e);
						BBAudioException bbAudioException = new BBAudioException("Illegal state exception while calling mediaRecorder.prepare");
						bbAudioException.initCause(e);
						stop();
						throw bbAudioException;
					} catch (IOException e) {
						BBLog.error(TAG, "IO exception while calling mediaRecorder.prepare", e);
						BBAudioException bbAudioException = new BBAudioException("IO exception while calling mediaRecorder.prepare");
						bbAudioException.initCause(e);
						stop();
						throw bbAudioException;
					}
					try {
						this.mMediaRecorder.start();
					} catch (IllegalStateException e) {
						BBLog.error(TAG, "Illegal state exception while calling mediaRecorder.start", e);
						BBAudioException bbAudioException = new BBAudioException("Illegal state exception while calling mediaRecorder.prepare");
						bbAudioException.initCause(e);
						stop();
						throw bbAudioException;
					}
				}
			}
			// Cancels any timer left from an earlier run so two timers never sample at once.
			if (this.mSoundLevelTimer != null) {
				this.mSoundLevelTimer.cancel();
				this.mSoundLevelTimer = null;
			}
			this.mSoundLevelTimer = new Timer();
			// First sample runs at once (delay 0), then every getSoundLevelTimerPeriod()
			// milliseconds, 100 by default.
			this.mSoundLevelTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					getSoundLevelFromMediaRecorder();
				}
			}, 0, getSoundLevelTimerPeriod());
		}
	}

	/**
	 * Cancels the timer first, so no new sample starts while the recorder is torn down.
	 */
	public void stop() {
		if (this.mSoundLevelTimer != null) {
			this.mSoundLevelTimer.cancel();
			this.mSoundLevelTimer = null;
		}
		synchronized (this.mMediaRecorderSyncObj) {
			if (this.mMediaRecorder != null) {
				try {
					// Throws IllegalStateException when the recorder never reached the started
					// state, as after a failed start(); it is logged and release still follows.
					this.mMediaRecorder.stop();
				} catch (IllegalStateException e) {
					BBLog.error(TAG, "Illegal state exception while calling mediaRecorder.stop", e);
				}
				this.mMediaRecorder.reset();
				this.mMediaRecorder.release();
				this.mMediaRecorder = null;
			}
		}
		setStarted(false);
	}

	/**
	 * Runs on the Timer thread.
	 */
	protected void getSoundLevelFromMediaRecorder() {
		synchronized (this.mMediaRecorderSyncObj) {
			if (this.mMediaRecorder != null) {
				try {
					// Highest amplitude since the previous call, so each sample covers one timer
					// period.
					double peakAmplitude = this.mMediaRecorder.getMaxAmplitude();
					// Converts the amplitude ratio to decibels against the reference value.
					double soundLevel = 20 * Math.log10(peakAmplitude / 1.036110672); // 1.036110672 is taken as the amplitude of 0 dB
					// An amplitude of 0 gives log10(0) = -Infinity; such samples are skipped and
					// the level is left unchanged.
					if (!Double.isInfinite(soundLevel)) {
						// Moves the level a fraction of the way toward the sample: from 40 with
						// sample 60 and filter 0.7, 40 + 0.7 × 20 = 54. The first sample starts
						// from -1, so a 50 dB sample gives -1 + 0.7 × 51 = 34.7.
						setCurrentSoundLevel(getCurrentSoundLevel() + getLowPassFilter() * (soundLevel - getCurrentSoundLevel()));
					}
				} catch (IllegalStateException e) {
					BBLog.error(TAG, "Illegal state exception while calling mediaRecorder.getMaxAmplitude", e);
				}
			}
		}
	}
	
}
