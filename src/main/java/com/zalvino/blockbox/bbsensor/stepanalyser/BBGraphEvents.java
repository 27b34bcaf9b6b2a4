package com.zalvino.blockbox.bbsensor.stepanalyser;

/**
 * Reports when a value passes a fixed level. Exactly one of mWasHigher and mWasLower is true at
 * any time; a start value equal to the level counts as higher.
 */
class BBGraphEvents { 
    
	private boolean mWasHigher;
    private boolean mWasLower;
    private float mValueToWatch;
    private IBBGraphEventsListener mListener;
    
    
    protected BBGraphEvents(float valueToWatch, float firstValue) { 
    	this.mValueToWatch = valueToWatch; 
    	this.mWasHigher = firstValue >= valueToWatch;
    	this.mWasLower = firstValue < valueToWatch;
    }
    
    /**
     * With a first value of 0, a positive level starts out lower and a negative level higher, so
     * the first outward move fires.
     */
    public static BBGraphEvents initGraphEvents(float valueToWatch) { 
    	return new BBGraphEvents(valueToWatch, 0);
    }
    
    public static BBGraphEvents initGraphEvents(float valueToWatch, float firstValue) {
    	return new BBGraphEvents(valueToWatch, firstValue);
    }
    
    public void setListener(IBBGraphEventsListener listener) { 
    	this.mListener = listener; 
    }
    
    /**
     * A value exactly on the level changes nothing; a crossing fires only once the value is
     * strictly past it. The listener gets the level, not the sample.
     */
    public void update(float value) { 
    	if (value > mValueToWatch) { // we moved up
    		if (mWasLower) {   // and we had been down
    			if (mListener != null) mListener.onGraphEvent(BB_GRAPH_EVENT.CROSSED_HIGHER, mValueToWatch);
    			mWasHigher = true;
    			mWasLower = false;
    		}
    	} else if (value < mValueToWatch) { // we moved down
    		if (mWasHigher) { // and we had been upper
    			if (mListener != null) mListener.onGraphEvent(BB_GRAPH_EVENT.CROSSED_LOWER, mValueToWatch);
    			mWasHigher = false;
    			mWasLower = true;
    		}
    	}
    }

	public void setValue(float valueToWatch, float currentValue) {
		mValueToWatch = valueToWatch;
		mWasHigher = currentValue >= valueToWatch;
		mWasLower = currentValue < valueToWatch;
	}
	
	/**
	 * Set the value an assume that currentValue was 0. 
	 * May be used if the value just moved to or over the graph event value and 
	 * you want to be informed about the backside of this event
	 */
	public void setValue(float valueToWatch) {
		this.setValue(valueToWatch, 0);
	}
}
