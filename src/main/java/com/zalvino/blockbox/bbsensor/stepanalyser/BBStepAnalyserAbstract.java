package com.zalvino.blockbox.bbsensor.stepanalyser;

import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A step is dY crossing the first threshold outward on one side and then the second threshold on
 * the other side. It needs more than mDurationMinimum ms and must finish before checkTimeOuts
 * drops it after mDurationMaximum. A left step goes above +t1, then below -t2, and is reported
 * POSITIVE.
 */
class BBStepAnalyserAbstract extends BBStepAnalyserBase { 
	private static final String TAG = BBStepAnalyserAbstract.class.getSimpleName();
	
	protected boolean mMovingRightOngoing;
	protected long mMovingRightStartTime;
	protected boolean mMovingLeftOngoing;
	protected long mMovingLeftStartTime;
	
	protected Timer mTimer;
	
	protected BBStepAnalyserAbstract() { 
		mMovingRightOngoing = false;
		mMovingLeftOngoing = false;
		mTimer = new Timer();
	}
	
	public static BBStepAnalyserAbstract initStepAnalyserAbstract() { 
		return new BBStepAnalyserAbstract();
	}

	// override handler method to react on treshold violation - internal mehtod, do not call directly
	@Override
	protected synchronized void onTresholdExceeded(int event) { 
		
		BBLog.debug(TAG, 100, "Got treshold event: "+event);
		// left step
		if (event == BB_STEP_ANALYSER_BASE_EVENT.TRESHOLD_ONE_POSITIVE) { 
			mMovingLeftOngoing = true;
			mMovingLeftStartTime = System.currentTimeMillis();
		}
		// right step
		else if (event == BB_STEP_ANALYSER_BASE_EVENT.TRESHOLD_ONE_NEGATIVE) {
			mMovingRightOngoing = true;
			mMovingRightStartTime = System.currentTimeMillis();
		} 
		else if (event == BB_STEP_ANALYSER_BASE_EVENT.TRESHOLD_TWO_NEGATIVE) {
			if (mMovingLeftOngoing) { // if the left movement is in action
				float stepDuration = System.currentTimeMillis() - mMovingLeftStartTime;
				if (stepDuration > mDurationMinimum) { // report if has been longer than minimum duration
					reportStep(BB_STEP_DIRECTION_ABSTRACT.POSITIVE, stepDuration);					// report left movement
					// The swing back that ends a left step has already passed -t1 and started a
					// right movement. Clearing it keeps that backswing from counting as a right
					// step.
					mMovingRightOngoing = false;                                          // end right movement
					// After as long again as the step took, the timer checks whether dY is still
					// below -t1, and only then starts a right movement.
					startTimer(BB_STEP_DIRECTION_ABSTRACT.NEGATIVE, (long) stepDuration);        // start right analyser after this movement was done
				}
				// A movement too short to report still ends here, so the next step has to cross
				// the first threshold again.
				mMovingLeftOngoing = false; // end left movement	
			}
		} 
		else if (event == BB_STEP_ANALYSER_BASE_EVENT.TRESHOLD_TWO_POSITIVE) {
			if (mMovingRightOngoing) {
				float stepDuration = System.currentTimeMillis() - mMovingRightStartTime;
				if (stepDuration > mDurationMinimum) { // report if has been longer than minimum duration
					reportStep(BB_STEP_DIRECTION_ABSTRACT.NEGATIVE, stepDuration);					// report right movement
					mMovingLeftOngoing = false;                                           // end left
					startTimer(BB_STEP_DIRECTION_ABSTRACT.POSITIVE, (long)stepDuration);     // start left analyser after the movement was done
				}
				mMovingRightOngoing = false; // end right movement
			}
		} 
		else { 
			throw new RuntimeException("Unknown treshold event");
		}
	}

	private void startTimer(final int stepDirection, long duration) {
		mTimer.schedule(new TimerTask() { 
			@Override
			public void run() {
				checkTresholdOnce(stepDirection);
			}
		}, duration);
	}
	
	/**
	 * Only starts a movement and never reports one; a direction already moving is left as it is.
	 */
	protected synchronized void checkTresholdOnce(int directionToCheck) { 
		if (directionToCheck == BB_STEP_DIRECTION_ABSTRACT.NEGATIVE
				&& mMovingRightOngoing == false) {
			if (mDY < -mTreshold1) { 
				mMovingRightOngoing = true;
				mMovingRightStartTime = System.currentTimeMillis();
			}
		}
		else if (directionToCheck == BB_STEP_DIRECTION_ABSTRACT.POSITIVE
				&& mMovingLeftOngoing == false) {
			if (mDY > mTreshold1) { 
				mMovingLeftOngoing = true;
				mMovingLeftStartTime = System.currentTimeMillis();
			}
		}
	}

	// override to check for timeouts
	@Override
	protected synchronized void checkTimeOuts() {
		if (mMovingLeftOngoing && System.currentTimeMillis() - mMovingLeftStartTime > mDurationMaximum) {
			mMovingLeftOngoing = false;
		}
		if (mMovingRightOngoing && System.currentTimeMillis() - mMovingRightStartTime > mDurationMaximum) {
			mMovingRightOngoing = false;
		}
	}

	@Override
	public synchronized void reset() {
		mMovingLeftOngoing = false;
		mMovingRightOngoing = false;
		
		super.reset();
	}
}
