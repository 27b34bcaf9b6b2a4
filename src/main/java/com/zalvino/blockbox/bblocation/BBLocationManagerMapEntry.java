package com.zalvino.blockbox.bblocation;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.position.IBBDummyPositionProvider;

/**
* Entry type of the location manager map
 *
 */
public class BBLocationManagerMapEntry {
    protected static final String TAG = BBLocationManagerMapEntry.class.getSimpleName();
    
	/**
	* Location manager for this location source
	*/
    protected IBBLocationManager mLocationManager;
    
	/**
	* Whether the location source is optional or not
	*/
    protected Boolean mOptional;
    
	/**
	* Current status of the location manager for the location source
	*/
    protected BBLocationSourceStatus mCurrentStatus;
    
	/**
	* Provider of dummy positions
	*/
    protected IBBDummyPositionProvider mDummyPositionProvider;
    
    /**
     * Constructor
     */
    protected BBLocationManagerMapEntry(IBBLocationManager aLocationManager, Boolean anOptional, BBLocationSourceStatus aCurrentStatus, IBBDummyPositionProvider aDummyPositionProvider) {    
    	// All arguments may be null. The no-argument factory relies on this to build an empty
    	// entry.
    	mLocationManager = aLocationManager;
    	mOptional = anOptional;
    	mCurrentStatus = aCurrentStatus;
    	mDummyPositionProvider = aDummyPositionProvider;
    }
    
    /**
     * Initialize an instance of BBLocationManagerMapEntry
     * @return Instance of BBLocationManagerMapEntry
     */
    public static BBLocationManagerMapEntry initLocationManagerMapEntry() {
    	BBLog.debug(TAG, 10, "initLocationManagerMapEntry called");
    	
    	// Only the optional flag gets a default, through isOptional(). The manager, status and
    	// dummy provider stay null until their setters are called.
    	return new BBLocationManagerMapEntry(null, null, null, null);
    }
    
    /**
     * Initialize an instance of BBLocationManagerMapEntry
     * @return Instance of BBLocationManagerMapEntry
     */
    public static BBLocationManagerMapEntry initLocationManagerMapEntry(IBBLocationManager aLocationManager, boolean anOptional, BBLocationSourceStatus aCurrentStatus, IBBDummyPositionProvider aDummyPositionProvider) {
    	BBLog.debug(TAG, 10, "initLocationManagerMapEntry called");
    	
    	// The primitive flag is autoboxed, so entries built here never have an unset optional
    	// flag.
    	return new BBLocationManagerMapEntry(aLocationManager, anOptional, aCurrentStatus, aDummyPositionProvider);
    }
	
	/**
	* Getter for location manager for this location source
	* @return  Location manager for this location source
	*/
    public IBBLocationManager getLocationManager() {
    	return mLocationManager;
    }
	
	/**
	* Setter for location manager for this location source
	* @param locationManager Location manager for this location source
	*/
    public void setLocationManager(IBBLocationManager locationManager) {
    	mLocationManager = locationManager;
    }
    
	/**
	* Getter for whether the location source is optional or not
	* @return  Whether the location source is optional or not
	*/
    public boolean isOptional() {
    	// An unset flag defaults to optional and is written back. After the first call, toString()
    	// prints true instead of null.
    	if (mOptional == null) {
    		mOptional = true;
    	}
    	
    	return mOptional;
    }
	
	/**
	* Setter for whether the location source is optional or not
	* @param optional Whether the location source is optional or not
	*/
    public void setOptional(boolean optional) {
    	mOptional = optional;
    }
    
	/**
	* Getter for current status of the location manager for the location source
	* @return  Current status of the location manager for the location source
	*/
    public BBLocationSourceStatus getCurrentStatus() {    	
    	return mCurrentStatus;
    }
	
	/**
	* Setter for current status of the location manager for the location source
	* @param mCurrentStatus Current status of the location manager for the location source
	*/
    public void setCurrentStatus(BBLocationSourceStatus mCurrentStatus) {
    	this.mCurrentStatus = mCurrentStatus;
    }
    
	/**
	* Getter for provider of dummy positions
	* @return  Provider of dummy positions
	*/
    public IBBDummyPositionProvider getDummyPositionProvider() {
    	return mDummyPositionProvider;
    }
	
	/**
	* Setter for provider of dummy positions
	* @param dummyPositionProvider Provider of dummy positions
	*/
    public void setDummyPositionProvider(IBBDummyPositionProvider dummyPositionProvider) {
    	mDummyPositionProvider = dummyPositionProvider;
    }
    
    /**
	* Builds a string representation of this location manager map entry
	*/
    @Override
    public String toString() {    	
    	// Expects both the manager and the status to be set. Entries from the no-argument factory
    	// have neither until the setters are called. The optional flag is printed raw and may read
    	// null.
    	return new StringBuilder("Location manager ").append(mLocationManager.toString()).append(" (optional: ").append(mOptional).append("): ").append(mCurrentStatus.toString()).toString();	
    }
}
