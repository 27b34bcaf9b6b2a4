package com.zalvino.blockbox.bbcommon.position;

import android.location.Location;

import java.util.Date;

public class BBPositionUtil {
	protected final static String        TAG        = BBPositionUtil.class.getSimpleName();

	/**
	 * Public and non-final, so changing it shifts every result of getPolarPositionFromPosition.
	 */
	public static double EARTH_RADIUS            = 6371.01;                // The radius of the Earth, units of kilometers, This definition uses the amended radius of 6371.01 km.
	
	/**
	 * These two Location objects are shared by all threads, so every use must hold mReuseSyncObj.
	 */
	private static Location mReuseLocation1      = new Location("");       // Used to conver a BBPosition in a Location
	private static Location mReuseLocation2      = new Location("");       // Used to conver a BBPosition in a Location
	private static Date     mReuseDate           = new Date();             // Needed This is used to call into Location objects, it is actually not used from the methods we use here
	protected static final Object         mReuseSyncObj  = new Object();   // Used for thread sync control

	/**
	 * Get the initial bearing/azimuth from one position to another
	 * 
	 * @param fromPosition
	 *            The start position
	 * @param toPosition
	 *            The end position
	 * @return The initial bearing/azimuth in degrees [0, 360] from <b>fromPosition</b> to <b>toPosition</b>.
	 */
	public static double getBearingFromPositionToPosition(BBPosition fromPosition, BBPosition toPosition) {
		double res = 0;

        // The lock keeps one call from overwriting the shared Locations while another call is
        // still reading them.
        synchronized (mReuseSyncObj) {
            mReuseLocation1.setLatitude(fromPosition.getLatitude());
            mReuseLocation1.setLongitude(fromPosition.getLongitude());
            mReuseLocation1.setTime(mReuseDate.getTime());    
    
            mReuseLocation2.setLatitude(toPosition.getLatitude());
            mReuseLocation2.setLongitude(toPosition.getLongitude());
            mReuseLocation2.setTime(mReuseDate.getTime());

            res = mReuseLocation1.bearingTo(mReuseLocation2);
			// bearingTo returns degrees in (-180, 180]; shifting negative values gives [0, 360),
			// e.g. -90 becomes 270.
			if (res < 0) {
				res = res + 360;
			}
        }

		return res;
	}

    /**
     * Get the distance in meters between two positions
     * 
     * @param fromPosition
     *            The start position
     * @param toPosition
     *            The end position
     * @return The distance in meters from <b>fromPosition</b> to <b>toPosition</b>.
     */
    public static double getDistanceBetweenPositions(BBPosition fromPosition, BBPosition toPosition) {
        double res = 0;

        synchronized (mReuseSyncObj) {
            mReuseLocation1.setLatitude(fromPosition.getLatitude());
            mReuseLocation1.setLongitude(fromPosition.getLongitude());
            mReuseLocation1.setTime(mReuseDate.getTime());    
    
            mReuseLocation2.setLatitude(toPosition.getLatitude());
            mReuseLocation2.setLongitude(toPosition.getLongitude());
            mReuseLocation2.setTime(mReuseDate.getTime());
    
            // distanceTo returns float meters, so the result carries float precision.
            res = mReuseLocation1.distanceTo(mReuseLocation2);
        }

        return res;
    }
    
	/**
	 * Get the polar position distant <b>distanceMeters</b> from the <b>initialPosition</b> in the direction (bearing) <b>bearningDegrees</b>
	 * 
	 * @param initialPosition
	 *            The initial position
	 * @param distanceMeters
	 *            The distance in meters from <b>initialPosition</b>
	 * @param bearingDegrees
	 *            The initial bearing/azimuth in degrees from <b>initialPosition</b>
	 * @return A {@link BBPosition} distant <b>distanceMeters</b> meters from <b>initialPosition</b> in the direction of <b>bearningDegrees</b> degrees
	 * @see #getPolarPositionFromPosition(BBPosition, double, double, BBPosition)
	 */
	public static BBPosition getPolarPositionFromPosition(BBPosition initialPosition, double distanceMeters, double bearingDegrees) {
		return getPolarPositionFromPosition(initialPosition, distanceMeters, bearingDegrees, null);
	}

	/**
	 * Get the polar position distant <b>distanceMeters</b> from the <b>initialPosition</b> in the direction (bearing) <b>bearningDegrees</b>
	 * 
	 * @param initialPosition
	 *            The initial position
	 * @param distanceMeters
	 *            The distance in meters from <b>initialPosition</b>
	 * @param bearingDegrees
	 *            The initial bearing/azimuth in degrees from <b>initialPosition</b>
	 * @param reuse
	 *            If not null this is the object that will be filled. If null a new object will be created
	 * @return A {@link BBPosition} distant <b>distanceMeters</b> meters from <b>initialPosition</b> in the direction of <b>bearningDegrees</b> degrees
	 */
	public static BBPosition getPolarPositionFromPosition(BBPosition initialPosition, double distanceMeters, double bearingDegrees, BBPosition reuse) {
		// When reuse is passed, it is overwritten and also returned, so no new object is created.
		BBPosition result = reuse != null ? reuse : BBPosition.initPosition();
		
		bearingDegrees = degreesToRadians(bearingDegrees);
		// Turns meters into angular distance in radians, e.g. 1000 m / 1000 / 6371.01 ≈ 0.000157
		// rad.
		distanceMeters = distanceMeters / 1000.0 / EARTH_RADIUS;

		double newLat = Math.asin(Math.sin(degreesToRadians(initialPosition.getLatitude())) * Math.cos(distanceMeters) + Math.cos(degreesToRadians(initialPosition.getLatitude())) * Math.sin(distanceMeters) * Math.cos(bearingDegrees));
		// Longitude is not wrapped, so a result past the antimeridian can fall outside [-180,
		// 180].
		double newLong = degreesToRadians(initialPosition.getLongitude()) + Math.atan2(Math.sin(bearingDegrees) * Math.sin(distanceMeters) * Math.cos(degreesToRadians(initialPosition.getLatitude())), Math.cos(distanceMeters) - Math.sin(degreesToRadians(initialPosition.getLatitude())) * Math.sin(newLat));

		result.setLatitude(radiansToDegrees(newLat));
		result.setLongitude(radiansToDegrees(newLong));
		
		return result;
	}

	/**
	 * Moves distanceMeters from startPoint along the initial great-circle bearing to endPoint. The
	 * distance is not clamped, so a value longer than the segment lands beyond endPoint.
	 */
	public static BBPosition getPositionOnLine(BBPosition startPoint, BBPosition endPoint, double distanceMeters, BBPosition reuse) {
		BBPosition result = reuse != null ? reuse : BBPosition.initPosition();

		double bearing = getBearingFromPositionToPosition(startPoint, endPoint);
		getPolarPositionFromPosition(startPoint, distanceMeters, bearing, result);
		
		return result;
	}
	
    /**
     * Return true if the two positions are within distanceMeters
     * 
     * @param distanceMeters           The distance in meters to test.
     * @param firstPosition            Position 1
     * @param secondPosition           Position 2
     * @return true if the two positions are within distanceMeters
     */
    public static boolean isPositionWithinXXmOfPosition(double distanceMeters, BBPosition firstPosition, BBPosition secondPosition) {
        boolean res = false;
        
        double distanceBetweenPositions = getDistanceBetweenPositions(firstPosition, secondPosition);
        
        // The boundary is inclusive: a distance exactly equal to distanceMeters counts as within.
        if (distanceBetweenPositions <= distanceMeters) {            
            res = true;
        }
        
        return res;
    }
	    
	public static double degreesToRadians(double angleInDegrees) {
	    return Math.toRadians(angleInDegrees);
	}

	public static double radiansToDegrees(double angleInRadians) {
	    return Math.toDegrees(angleInRadians); 
	}

}
