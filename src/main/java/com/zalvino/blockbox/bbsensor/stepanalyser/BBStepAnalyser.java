/*
 * Turns accelerometer readings into left/right step callbacks. Each sensor event's y-axis value
 * and the milliseconds since the previous event are fed to a BBStepAnalyserAbstract. That analyser
 * calls back into onStep, which maps its abstract POSITIVE/NEGATIVE steps to LEFT/RIGHT for the
 * client listener. start() and stop() register and unregister this object with the SensorManager.
 */
package com.zalvino.blockbox.bbsensor.stepanalyser;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zalvino.blockbox.bbcommon.log.BBLog;

/**
 * Provides a sensor listener which broadcasts step events.
 */
public class BBStepAnalyser implements SensorEventListener, IBBStepAbstractListener {
	
	private static final String TAG = BBStepAnalyser.class.getSimpleName();
	
	protected final SensorManager mSensorManager;
	protected final Sensor mAccelerometer;

	protected long mPreviousEvent;
	
	protected BBStepAnalyserAbstract mStepAnalyserAbstract;
	
	/**
	 * Listener could be informed about steps
	 */
	protected IBBStepListener mListener; 
	
	/**
	 * This is the speed of the sensor update. See below:
	 * 
	 * SENSOR_DELAY_NORMAL - slowest speed
	 * SENSOR_DELAY_UI
	 * SENSOR_DELAY_GAME
	 * SENSOR_DELAY_FASTEST - fastest speed
	 */
	protected int mSensorSpeed;
	
	protected BBStepAnalyser(Context context) { 
		this.mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// start() reads this value when registering, so it must be changed before start() to take
		// effect.
		this.mSensorSpeed = SensorManager.SENSOR_DELAY_GAME;
		
		mStepAnalyserAbstract = BBStepAnalyserAbstract.initStepAnalyserAbstract();
		// Routes the abstract analyser's step reports into this object's onStep.
		mStepAnalyserAbstract.setListener(this);
	}
	
	public static BBStepAnalyser initStepAnalyser(Context context) { 
		return new BBStepAnalyser(context);
	}
	
	public void setSensitivity(float sensitivity) { 
		mStepAnalyserAbstract.setSensitivity(sensitivity);
	}
	
	public void setListener(IBBStepListener listener) { 
		mListener = listener;
	}
	
	public void start() { 
		BBLog.debug(TAG, 1, "Step Analyser started");
		mSensorManager.registerListener(this, mAccelerometer, mSensorSpeed);
	}
	
	public void stop() { 
		BBLog.debug(TAG, 1, "Step Analyser stopped");
		mSensorManager.unregisterListener(this);
	}
	

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { 	}

	@Override
	public void onSensorChanged(SensorEvent event) { 
		// Timestamps are nanoseconds, so the division gives whole milliseconds, e.g. 20,000,000 ns
		// becomes 20 ms. On the first event mPreviousEvent is 0, so dt is huge and the low-pass
		// weight clamps to 1.
		mStepAnalyserAbstract.record(
				event.values[1],
				(event.timestamp - mPreviousEvent) / 1000000
			);
		// Stored after record so the next event measures its interval from this one.
		mPreviousEvent = event.timestamp;
	}

	// implementation of IBBStepAbstractListener
	@Override
	synchronized public void onStep(int stepDirectionAbstract, float duration) {
		// POSITIVE maps to LEFT and NEGATIVE to RIGHT; any other code is ignored.
		if (stepDirectionAbstract == BB_STEP_DIRECTION_ABSTRACT.POSITIVE) { 
			BBLog.debug(TAG, 3, "Step to the left");
			if (mListener != null) mListener.onStep(BB_STEP_DIRECTION.LEFT);
		}
		else if (stepDirectionAbstract == BB_STEP_DIRECTION_ABSTRACT.NEGATIVE) { 
			BBLog.debug(TAG, 3, "Step to the right");
			if (mListener != null) mListener.onStep(BB_STEP_DIRECTION.RIGHT);
		}
	}
}
