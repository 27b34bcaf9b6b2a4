package com.zalvino.blockbox.bblocation;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.position.IBBDummyPositionProvider;

/**
* Specification of a desired location source
 *
 */
public class BBLocationSourceSpec {
	protected static final String TAG = BBLocationSourceSpec.class.getSimpleName();
	
	/**
	 * Identification code of the location source.
	 */
	protected Integer mLocationSource;
	
	/**
	 * Defines whether the location source is optional or not.
	 */
	protected Boolean mOptional;
	
	/**
	 * Provider of dummy positions
	 */
	protected IBBDummyPositionProvider mDummyPositionProvider;
	
	/**
	* Constructor
	*/
	protected BBLocationSourceSpec(Integer aLocationSource, Boolean anOptional, IBBDummyPositionProvider aDummyPositionProvider) {
		mLocationSource = aLocationSource;
		mOptional = anOptional;
		mDummyPositionProvider = aDummyPositionProvider;
	}
	
	/**
     * Initialize an instance of BBLocationSourceSpec
     * @return Instance of BBLocationSourceSpec
     */
    public static BBLocationSourceSpec initLocationSourceSpec() {
    	BBLog.debug(TAG, 10, "initLocationSourceSpec called");
    	
    	// All fields start unset. The getters supply -1 for the source and true for optional. The
    	// dummy provider stays null.
    	return new BBLocationSourceSpec(null, null, null);
    }
	
	/**
     * Initialize an instance of BBLocationSourceSpec
     * @return Instance of BBLocationSourceSpec
     */
    public static BBLocationSourceSpec initLocationSourceSpec(int aLocationSource, boolean anOptional, IBBDummyPositionProvider aDummyPositionProvider) {
    	BBLog.debug(TAG, 10, "initLocationSourceSpec called");
    	
    	// The primitive arguments are autoboxed, so specs built here never hit the getter
    	// defaults.
    	return new BBLocationSourceSpec(aLocationSource, anOptional, aDummyPositionProvider);
    }
	
	/**
	* Getter for the identification code of the location source 
	* @return  Identification code of the location source 
	*/
	public int getLocationSource() {
		// The default is stored, not just returned. After this call, toString() shows -1 instead
		// of null.
		if (mLocationSource == null) {
			// Default: use unknown as location source
			mLocationSource = BB_LOCATION_SOURCE.UNKNOWN;
		}
		
		return mLocationSource;
	}
	
	/**
	* Setter for the identification code of the location source 
	* @param locationSource Identification code of the location source 
	*/
	public void setLocationSource(int locationSource) {
		mLocationSource = locationSource;
	}
	
	/**
	* Getter for whether the location source is optional or not 
	* @return  Whether the location source is optional or not 
	*/
	public boolean isOptional() {
		// An unset flag means optional, and it is stored so later reads and toString() agree with
		// the returned value.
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
	* Builds a string representation of this location source specification
	*/
	@Override
	public String toString() {
		// Prints the raw fields. Values never read through the getters appear as null.
		return new StringBuilder("source ").append(mLocationSource).append(" (optional: ").append(mOptional).append(")").toString();
	}
}
