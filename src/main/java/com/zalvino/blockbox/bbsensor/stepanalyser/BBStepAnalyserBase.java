package com.zalvino.blockbox.bbsensor.stepanalyser;

import com.zalvino.blockbox.bbcommon.log.BBLog;

/**
 * Do not use this class, this is the abstract base class. The real implementation is in the BBStepAnalyserAbstract class. 
 * The abstract already acts like a step detection, but is not able to detect the direction of a step - it just reports movement. 
 * 
 * @method setLowPassFilterY
 * @method setLowPassFilterDY
 * @method setThreshold1
 * @method setThreshold2
 * @method setMinDuration
 * @method setMaxDuration
 * @method record( float y, float dt) - call this to record a value
 */
abstract class BBStepAnalyserBase implements IBBGraphEventsListener { 
    
	private static final String TAG = BBStepAnalyserBase.class.getSimpleName();
	
	/**
	 * Values for y, an absolute value, which is a result of the accelerometer y value filtered by a low pass
	 */
	protected float mY, mYPrev;
	/** 
	 * Values for dY: the delta of y, thus if y increases somehow, this is > 0, 
	 * and if y decreases this is < 0. This is a difference quotient. A low 
	 * pass filter is applied on this value. This filter value is controlled by
	 * mLowPassFilterDY.
	 */
	protected float mDY, mDYPrev;
	
	/**
	 * This is the threshold for the event detection. ONLY values on the upper and lower side of this 
	 * treshold are considered to be relevant for step detection.
	 */
	protected float mTreshold1;
	/**
	 * This is the second treshold for event detection on the upper and lower side. Values between 
	 * -treshold2 to -treshold1 are defined to belog to a "backswing"
	 */
	protected float mTreshold2;
	
	/**
	 * duration of the movement must be longer than this value to be considered to be in a step
	 */
	protected float mDurationMinimum;
	/**
	 * duration of the movement must be shorter than this value to be considered to be in a step
	 */
	protected float mDurationMaximum;
	
	/** 
	 * Timespan in ms for which the y value is filtered
	 */
	protected float mLowPassFilterY;
	
	/** 
	 * Timespan in ms for which the dY value is filtered
	 */
	protected float mLowPassFilterDY;
	
	protected boolean mIsMovementStarted;
	protected long mMovementStartTimeStamp;
	protected int mMovementDirection;
	
	/**
	 * Ranges for setSensitivity. Sensitivity 0.5 lands on the constructor defaults: 0.04, 0.09,
	 * 300 ms and 750 ms.
	 */
	protected static final float THRESHOLD_1_MIN = 0.02f;
	protected static final float THRESHOLD_1_MAX = 0.06f;
	protected static final float THRESHOLD_2_MIN = 0.05f;
	protected static final float THRESHOLD_2_MAX = 0.13f;
	protected static final float DURATION_MINIMUM_MIN = 200;
	protected static final float DURATION_MINIMUM_MAX = 400;
	protected static final float DURATION_MAXIMUM_MIN = 600;
	protected static final float DURATION_MAXIMUM_MAX = 900;
	
	// watchers for crossing the positive and negative thresholds
	protected BBGraphEvents mGraphEventAnalyserTres1Pos, mGraphEventAnalyserTres1Neg, mGraphEventAnalyserTres2Pos, mGraphEventAnalyserTres2Neg;
	
	/**
	 * Listener object could be informed about steps
	 */
	protected IBBStepAbstractListener mListener;
	
	
	/**
	 * The watchers are built for the starting thresholds with first value 0, matching mDY = 0.
	 */
	protected BBStepAnalyserBase() { 
		// init some values
		mYPrev = mY = 0;
		mDYPrev = mDY = 0; // sets last dY to being 0.
		
		mIsMovementStarted = false;
		
		// treshold
		mTreshold1 = 0.04f;
		mTreshold2 = 0.09f;
		
		// durations
		mDurationMinimum = 300;
		mDurationMaximum = 750;
		
		// filters
		mLowPassFilterY = 400; 
		mLowPassFilterDY = 100;
		
		// do the helping events
		mGraphEventAnalyserTres1Pos = BBGraphEvents.initGraphEvents(mTreshold1);
		mGraphEventAnalyserTres1Pos.setListener(this);
		
		mGraphEventAnalyserTres1Neg = BBGraphEvents.initGraphEvents(-mTreshold1);
		mGraphEventAnalyserTres1Neg.setListener(this);
		
		mGraphEventAnalyserTres2Pos = BBGraphEvents.initGraphEvents(mTreshold2);
		mGraphEventAnalyserTres2Pos.setListener(this);
		
		mGraphEventAnalyserTres2Neg = BBGraphEvents.initGraphEvents(-mTreshold2);
		mGraphEventAnalyserTres2Neg.setListener(this);

		BBLog.info(TAG, 1, "Created a Base step analyser with settings treshold1="+mTreshold1+", treshold2="+mTreshold2
				+", tMin="+mDurationMinimum+", tMax="+mDurationMaximum+", filter y="+mLowPassFilterY+", filder d(y)="+mLowPassFilterDY);
	}
	
	
	// -- setter -- 
	public void setListener(IBBStepAbstractListener listener) { 
		mListener = listener;
	}

	public void setLowPassFilterY(float duration) { 
		mLowPassFilterY = duration;
	}
	
	public void setLowPassFilterDY(float duration) { 
		mLowPassFilterDY = duration;
	}

	public void setMinDuration(float duration) { 
		mDurationMinimum = duration;
	}
	
	public void setMaxDuration(float duration) { 
		mDurationMaximum = duration;
	}
	
	public void setThreshold1(float threshold) { 
		mTreshold1 = Math.abs(threshold);
		// The watchers are re-armed against the current mDY, so moving the threshold past dY fires
		// no crossing. They must follow every threshold change, because onGraphEvent finds a
		// watcher by exact float equality.
		mGraphEventAnalyserTres1Pos.setValue(mTreshold1, mDY);
		mGraphEventAnalyserTres1Neg.setValue(-mTreshold1, mDY);
	}
	
	public void setThreshold2(float threshold) { 
		mTreshold2 = Math.abs(threshold);
		mGraphEventAnalyserTres2Pos.setValue(mTreshold2, mDY);
		mGraphEventAnalyserTres2Neg.setValue(-mTreshold2, mDY);
	}
	
	// helper functions -- -- -- -- -- -- -- -- -- --
	protected abstract void checkTimeOuts();
	
	/**
	 * The first-threshold watchers run before the second. When one sample passes both -t1 and -t2,
	 * the subclass sees TRESHOLD_ONE before TRESHOLD_TWO.
	 */
	private void checkTresholdEvents() { 
		mGraphEventAnalyserTres1Pos.update(mDY);
		mGraphEventAnalyserTres1Neg.update(mDY);
		mGraphEventAnalyserTres2Pos.update(mDY);
		mGraphEventAnalyserTres2Neg.update(mDY);
	}
	
	// -- react on graph events (i.e. value moves up/down over treshold)
	@Override
	public void onGraphEvent(int event, float value) {
		// Only outward crossings are passed on: upward past a positive level, downward past a
		// negative one. If both thresholds are equal, every crossing is reported as threshold one.
		if (value == mTreshold1) { 
			if (event == BB_GRAPH_EVENT.CROSSED_HIGHER) { 
				onTresholdExceeded(BB_STEP_ANALYSER_BASE_EVENT.TRESHOLD_ONE_POSITIVE);
			}
		}
		else if (value == -mTreshold1) { 
			if (event == BB_GRAPH_EVENT.CROSSED_LOWER) { 
				onTresholdExceeded(BB_STEP_ANALYSER_BASE_EVENT.TRESHOLD_ONE_NEGATIVE);
			}
		}
		else if (value == mTreshold2) { 
			if (event == BB_GRAPH_EVENT.CROSSED_HIGHER) { 
				onTresholdExceeded(BB_STEP_ANALYSER_BASE_EVENT.TRESHOLD_TWO_POSITIVE);
			}
		}
		else if (value == -mTreshold2) { 
			if (event == BB_GRAPH_EVENT.CROSSED_LOWER) { 
				onTresholdExceeded(BB_STEP_ANALYSER_BASE_EVENT.TRESHOLD_TWO_NEGATIVE);
			}
		}
		else { 
			// not one of the watched thresholds
			RuntimeException ex = new RuntimeException("Got informed about an event about a value which isn't one of the thresholds. Are all graph analysers up to date with the threshold values?");
			BBLog.error(TAG, "Error on graph event.", ex);
			// Reached when a watcher's level no longer equals any current threshold.
			throw ex;
		}
	}
	
	// override handler method to react on treshold violation - internal mehtod, do not call directly
	protected abstract void onTresholdExceeded(int event);
	
	/**
	 * With no listener the step is only logged.
	 */
	protected void reportStep(int stepDirection, float duration) {  
		if (stepDirection == BB_STEP_DIRECTION_ABSTRACT.NEGATIVE) BBLog.debug(TAG, 3, "Confirmed step : NEGATIVE , duration="+duration);
		else if (stepDirection == BB_STEP_DIRECTION_ABSTRACT.POSITIVE) BBLog.debug(TAG, 3, "Confirmed step : POSITIVE , duration="+duration);
		
		if (mListener != null) mListener.onStep(stepDirection, duration);
	}
	
	private float lowPassFilter(float lastValue, float currentValue, float timeElapsed, float lowPassTimespan) { 
		// weight of the new value, clamped to [0.01, 1]
		float alpha = (float)Math.max(0.01, Math.min(1.0f, timeElapsed / (lowPassTimespan)));
		return lastValue * (1.0f - alpha) + currentValue * alpha;
	}
	
	public void record( float y, float dt) { 
		// update y
		mYPrev = mY; 
		mY = lowPassFilter(mY, y, dt, mLowPassFilterY);
		
		// update dY
		mDYPrev = mDY;
		// dY is the change of filtered y between two samples and is not divided by dt, so its size
		// depends on the sample interval.
		float currentDY = mY - mYPrev;
		mDY = lowPassFilter(mDYPrev, currentDY, dt, mLowPassFilterDY);
		
		// check if anything crossed treshold values
		this.checkTresholdEvents();
		
		// check for time permissions
		this.checkTimeOuts();
	}
	
	public void reset() { 
		mY = 0;
		mDY = 0;
		// Re-arms as if dY were 0: positive watchers start below their level and negative ones
		// above, so the next outward crossing fires. Thresholds and filter timespans are kept.
		mGraphEventAnalyserTres1Neg.setValue(-mTreshold1, 0);
		mGraphEventAnalyserTres1Pos.setValue(mTreshold1, 0);
		mGraphEventAnalyserTres2Neg.setValue(-mTreshold2, 0);
		mGraphEventAnalyserTres2Pos.setValue(mTreshold2, 0);
	}
	
	/**
	 * Set the sensibility of the step detector. The closer you are to 0, the slower you have to move to create a step event. 
	 * The closer you are to 1, the less movement range does a movement need to be classified as step.
	 * @param sensitivity
	 */
	public void setSensitivity(float sensitivity) {
		// Clamped to 0..1 and then flipped, so higher sensitivity picks the low end of each range.
		// Sensitivity 1 gives thresholds 0.02 and 0.05 with 200 and 600 ms; sensitivity 0 gives
		// 0.06, 0.13, 400 and 900 ms.
		sensitivity = Math.min(Math.max(sensitivity, 0), 1); // 0 = slow, 1 = fast
		sensitivity = 1 - sensitivity; // flip: 0 = fast, 1 = slow
		
		// apply upper values
		mTreshold1 = BBStepUtilities.interpolate(0, 1, THRESHOLD_1_MIN, THRESHOLD_1_MAX, sensitivity);
		mTreshold2 = BBStepUtilities.interpolate(0, 1, THRESHOLD_2_MIN, THRESHOLD_2_MAX, sensitivity);
		
		mDurationMinimum = BBStepUtilities.interpolate(0, 1, DURATION_MINIMUM_MIN, DURATION_MINIMUM_MAX, sensitivity);
		mDurationMaximum = BBStepUtilities.interpolate(0, 1, DURATION_MAXIMUM_MIN, DURATION_MAXIMUM_MAX, sensitivity);
		
		// reset
		this.reset();
		
		BBLog.info(TAG, 1, "Changed settings to sensitivity="+(1-sensitivity)+", treshold1="+mTreshold1+", treshold2="+mTreshold2
				+", tMin="+mDurationMinimum+", tMax="+mDurationMaximum+", filter y="+mLowPassFilterY+", filder d(y)="+mLowPassFilterDY);
	}
}
