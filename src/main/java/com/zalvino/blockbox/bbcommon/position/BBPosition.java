package com.zalvino.blockbox.bbcommon.position;

/**
 * Represents a point on the surface of the World on a bi-dimentional plane and is composed of longitude and latitude coordinates.<br>
 * The longitude and latitude coordinates are angular values with dimension degrees, latitude [-90, +90], longitude [-180, +180].<br>
 * Longitude, latitude use the WGS84 reference system.
 * <p>
 * You should use static factory method {@link #initPosition()} or {@link #initPosition(double, double)} to obtain a new instance of this method.
 */
public class BBPosition {
	/**
	 * Coordinates are boxed so an instance from initPosition() can hold no value; the getters then
	 * report and store 0.
	 */
	protected final static String          TAG        = BBPosition.class.getSimpleName();

	/**
	 * The longitude coordinate (dimension degrees [-180, +180])
	 */
	protected Double mLongitude;
	/**
	 * The latitude coordinate (dimension degrees [-90, +90])
	 */
	protected Double mLatitude;

	/**
	 * Constructor
	 */
	protected BBPosition() {
	}

    /**
     * Constructor
     * 
     * @param longitude     The longitude coordinate (dimension degrees [-180, +180])
     * @param latitude      The latitude coordinate (dimension degrees [-90, +90])
     */
    protected BBPosition(double longitude, double latitude) {
        mLongitude = longitude;
        mLatitude = latitude;
    }

	/**
	 * Initialize and factory method used to get a new instance for this type.
	 * 
	 * @return An initialized instance of this type with no parameters. Refer to {@link BBPosition#BBPosition()} for the default values.
	 */
	public static BBPosition initPosition() {
		return new BBPosition();
	}

    /**
     * Initialize and factory method used to get a new instance for this type with the specified parameters.
     * 
     * @param longitude     The longitude coordinate (dimension degrees [-180, +180])
     * @param latitude      The latitude coordinate (dimension degrees [-90, +90])
     * @return An initialized instance of this type with the specified parameters. 
     */
    public static BBPosition initPosition(double longitude, double latitude) {
        return new BBPosition(longitude, latitude);
    }

	/**
	 * Standard getter, returns the longitude
	 * 
	 * @return the longitude
	 */
	public double getLongitude() {
		// The default is written back, so once read, an unset longitude is 0 for good.
		if (mLongitude == null)
			mLongitude = 0d;
		return mLongitude;
	}

	/**
	 * Standard setter, sets the longitude
	 * 
	 * @param longitude
	 *            the longitude to set
	 */
	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	/**
	 * Standard getter, returns the latitude
	 * 
	 * @return the latitude
	 */
	public double getLatitude() {
		if (mLatitude == null)
			mLatitude = 0d;
		return mLatitude;
	}

	/**
	 * Standard setter, sets the latitude
	 * 
	 * @param latitude
	 *            the latitude to set
	 */
	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	@Override
	public String toString() {
		// Reads the fields directly rather than through the getters, so unset coordinates are not
		// defaulted to 0 here.
		return new StringBuilder("latitude = ").append(String.format("%.6f", mLatitude)).append(", longitude = ").append(String.format("%.6f", mLongitude)).toString();
	}	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public BBPosition clone() {
		// Built through the getters, so unset coordinates become 0 in the copy. It does not use
		// super.clone and needs no Cloneable.
		return initPosition(getLongitude(), getLatitude());		
	}
}
