/*
 * Holds the four edges of a map bounding box as nullable Double fields, built by two static
 * factories that either leave every edge unset or fill all four. Each getter replaces an unset
 * edge with its whole-world default (north 90, east 180, south -90, west -180) on first read and
 * keeps it. toString prints the raw fields, so an edge that was never read or set shows as null.
 */
package com.zalvino.blockbox.bbmap;

import com.zalvino.blockbox.bbcommon.log.BBLog;

public class BBMapBoundingBox {
	
	/** Constant name of this class */
	protected static final String	TAG	= BBMapBoundingBox.class.getSimpleName();
	
	/** BoundingBox variables to set the map edges */
	protected Double				mNorth;
	protected Double				mEast;
	protected Double				mSouth;
	protected Double				mWest;
	
	/**
	 * Protected, so callers outside the package or subclasses go through initMapBoundingBox; a
	 * null argument marks an edge as unset until its getter runs.
	 */
	protected BBMapBoundingBox( Double north, Double east, Double south, Double west ) {
		mNorth = north;
		mEast = east;
		mSouth = south;
		mWest = west;
	}
	
	public static BBMapBoundingBox initMapBoundingBox() {
		BBLog.debug( TAG, 10, "initMapBoundingBox called" );
		return new BBMapBoundingBox( null, null, null, null );
	}
	
	public static BBMapBoundingBox initMapBoundingBox( double north, double east, double south, double west ) {
		BBLog.debug( TAG, 10, "initMapBoundingBox called" );
		return new BBMapBoundingBox( north, east, south, west );
	}
	
	/**
	 * Writes the default into the field, so the getter also changes state: after a first call on
	 * an unset box, toString shows "N 90.0" instead of "N null".
	 */
	public double getNorth() {
		if ( this.mNorth == null ) {
			this.mNorth = 90d;
		}
		return this.mNorth;
	}
	
	public void setNorth( double north ) {
		this.mNorth = north;
	}
	
	public double getEast() {
		if ( this.mEast == null ) {
			this.mEast = 180d;
		}
		return this.mEast;
	}
	
	public void setEast( double east ) {
		this.mEast = east;
	}
	
	public double getSouth() {
		if ( this.mSouth == null ) {
			this.mSouth = -90d;
		}
		return this.mSouth;
	}
	
	public void setSouth( double south ) {
		this.mSouth = south;
	}
	
	public double getWest() {
		if ( this.mWest == null ) {
			this.mWest = -180d;
		}
		return this.mWest;
	}
	
	public void setWest( double west ) {
		this.mWest = west;
	}
	
	@Override
	public String toString() {
		StringBuilder sbuild = new StringBuilder();
		sbuild.append( "bounding box (" );
		sbuild.append( "N " );
		sbuild.append( mNorth );
		sbuild.append( ", " );
		sbuild.append( "E " );
		sbuild.append( mEast );
		sbuild.append( ", " );
		sbuild.append( "S " );
		sbuild.append( mSouth );
		sbuild.append( ", " );
		sbuild.append( "W " );
		sbuild.append( mWest );
		sbuild.append( ")" );
		
		return sbuild.toString();
	}
}
