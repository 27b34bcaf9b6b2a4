package com.zalvino.blockbox.bblocation;

/**
* Status of a location source 
 *
 */
public class BBLocationSourceStatus {
	protected static final String TAG = BBLocationSourceStatus.class.getSimpleName();
	
	/**
	 * Status of a location source 
	 * -1 = unknown
	 * 0 = available
	 * 1 = not available
	 */
	protected Integer mStatus;
	
	/**
	 * Identification code of the location source
	 * -1 = unknown
	 */
	protected Integer mLocationSource;
	
	/**
	* Constructor
	*/
	protected BBLocationSourceStatus(Integer aStatus, Integer aLocationSource) {
		mStatus = aStatus;
		mLocationSource = aLocationSource;
	}
	
	/**
     * Initialize an instance of BBLocationSourceStatus
     * @return Instance of BBLocationSourceStatus
     */
    public static BBLocationSourceStatus initLocationSourceStatus() {
    	// Both fields start unset. The getters fall back to -1 (unknown) and store that value.
    	return new BBLocationSourceStatus(null, null);
    }
	
	/**
     * Initialize an instance of BBLocationSourceStatus
     * @return Instance of BBLocationSourceStatus
     */
    public static BBLocationSourceStatus initLocationSourceStatus(int aStatus, int aLocationSource) {
    	return new BBLocationSourceStatus(aStatus, aLocationSource);
    }
	
	/**
	* Getter for status of the location source
	* @return  Status of the location source
	*/
	public int getStatus() {
		// Writing -1 back means that once this getter has run, copy() and toString() see a real
		// value.
		if (mStatus == null) {
			// Default: use unknown as status
			mStatus = BB_LOCATION_SOURCE_STATUS.UNKNOWN;
		}
		
		return mStatus;
	}
	
	/**
	* Setter for status of the location source
	* @param status Status of the location source
	*/
	public void setStatus(int status) {	
		mStatus = status;
	}
	
	/**
	* Getter for identification code of the location source
	* @return  Identification code of the location source
	*/
	public int getLocationSource() {
		// Same write-back default as getStatus(). -1 marks an unknown source.
		if (mLocationSource == null) {
			// Default: use unknown as location source
			mLocationSource = BB_LOCATION_SOURCE.UNKNOWN;
		}
		
		return mLocationSource;
	}
	
	/**
	* Setter for identification code of the location source
	* @param aLocationSource Identification code of the location source
	*/
	public void setLocationSource(int aLocationSource) {
		mLocationSource = aLocationSource;
	}
	
	/**
	* Makes a copy of the status of this location source
	*/
	public BBLocationSourceStatus copy() {	
		// Both fields must be non-null here, for example when built by the int factory or after
		// both getters or setters have run. The copy is independent, so changes to it do not
		// affect this status.
		return BBLocationSourceStatus.initLocationSourceStatus(mStatus.intValue(), mLocationSource.intValue());
	}
	
	/**
	* Builds a string representation of this location source status
	*/
	@Override
	public String toString() {
		String statusString = "Unknown";
		
		// Only the status code is printed, not the source. Any code other than -1, 0 or 1 is shown
		// as "Unknown".
		if (mStatus == null) {
			statusString = "Unknown";
		}
		else if (mStatus == BB_LOCATION_SOURCE_STATUS.AVAILABLE) {
			statusString = "Available";
		}
		else if (mStatus == BB_LOCATION_SOURCE_STATUS.UNKNOWN) {
			statusString = "Unknown";
		}
		else if (mStatus == BB_LOCATION_SOURCE_STATUS.UNAVAILABLE) {
			statusString = "Not available";
		}
		
		return new StringBuilder("status = ").append(statusString).toString();
	}
}
