/*
 * Gives the rest of the program static access to one shared BBMap kept in a volatile field and
 * forwards map calls to it. Each forwarding method first calls checkInstance, which polls until
 * the field is set or about ten seconds pass. It then delegates, or logs an error and returns a
 * neutral value (null, 0, false or a zero-filled array). The coordinate-only conversion and pan
 * overloads fill the shared positionReuse and pixelReuse objects under their locks instead of
 * allocating. destroy tears down the map and clears the field, after which every delegating call
 * waits again and then fails.
 */
package com.zalvino.blockbox.bbmap;

import android.content.Context;
import android.view.ViewGroup;

import com.zalvino.blockbox.bbcommon.BBPixel;
import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.position.BBPosition;
import com.zalvino.blockbox.bbcommon.position.IBBDummyPositionProviderListener;

import java.util.List;

public abstract class BBMapStatic {
	
	/** Constant name of this class */
	protected static final String	TAG				= BBMapStatic.class.getSimpleName();
	
	/** class variables for reusing instances */
	protected static BBPixel		pixelReuse		= BBPixel.initPixel();
	protected static BBPosition		positionReuse	= BBPosition.initPosition();
	
	/** instance of BBMap */
	protected static volatile BBMap	instance		= null;
	
	/*********************************************************************/
	/** METHODS for class creation & management */
	/*********************************************************************/
	public static BBMap getInstance() {
		return instance;
	}
	
	/** waits up to 100 x 100 ms for the instance to be set */
	private static void checkInstance() {
		// With 100 tries of 100 ms the worst wait is about 10 seconds; the loop condition is
		// checked before each sleep, so an already set instance adds no delay. The sleep blocks
		// the calling thread, whichever thread that is.
		int maxCnt = 100;
		int sleepTime = 100;
		for ( int cnt = 0; instance == null && cnt < maxCnt; cnt++ ) {
			try {
				// An interrupt ends the wait early and the interrupt flag is restored.
				Thread.sleep( sleepTime );
			}
			catch ( InterruptedException e ) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		// Only logs; each caller tests instance again itself, since the field may also be cleared
		// by destroy after this check.
		if ( instance == null ) {
			BBLog.error( TAG, "CheckInstance: instance not loaded" );
		}
	}
	
	/*********************************************************************/
	/** GENERIC METHODS (delegate) */
	/*********************************************************************/
	public static void addMarker( BBMarker marker ) {
		// The methods below share this shape: wait for the instance, forward the call, or log an
		// error and do nothing when it never appeared.
		checkInstance();
		if ( instance != null ) {
			instance.addMarker( marker );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static void removeMarker( BBMarker marker ) {
		checkInstance();
		if ( instance != null ) {
			instance.removeMarker( marker );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/*********************************************************************/
	/** APPLICATION CONTEXT (delegate) */
	/*********************************************************************/
	public static Context getApplicationContext() {
		checkInstance();
		if ( instance != null ) {
			return instance.getApplicationContext();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		// Without an instance the caller gets null, so any use of the returned context must handle
		// null.
		return null;
	}
	
	public static void setApplicationContext( Context mApplicationContext ) {
		checkInstance();
		if ( instance != null ) {
			// If the map is not ready within the wait, the given context is dropped and only an
			// error is logged.
			instance.setApplicationContext( mApplicationContext );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/*********************************************************************/
	/** PARENT VIEW OF THE MAP */
	/*********************************************************************/
	public static ViewGroup getParentView() {
		checkInstance();
		if ( instance != null ) {
			return instance.getParentView();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return null;
	}
	
	/*********************************************************************/
	/** TILE SOURCES */
	/*********************************************************************/
	public static List<String> getTileSourceList() {
		checkInstance();
		if ( instance != null ) {
			return instance.getTileSourceList();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return null;
	}
	
	/**
	 * Converts the map's list to a new String array; passing a zero-length array lets toArray
	 * allocate one of the right size.
	 */
	public static String[] getTileSourceArray() {
		checkInstance();
		if ( instance != null ) {
			return instance.getTileSourceList().toArray( new String[0] );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return null;
	}
	
	public static List<String> getTileSourceHighDensityList() {
		checkInstance();
		if ( instance != null ) {
			return instance.getTileSourceHighDensityList();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return null;
	}
	
	public static String[] getTileSourceHighDensityArray() {
		checkInstance();
		if ( instance != null ) {
			return instance.getTileSourceHighDensityList().toArray( new String[0] );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return null;
	}
	
	/*********************************************************************/
	/** MAX ZOOM LEVEL OF MAP */
	/*********************************************************************/
	public static int getMaxZoom() {
		checkInstance();
		if ( instance != null ) {
			return instance.getMaxZoom();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		// 0 is returned without a map, which looks the same as a real zoom level of 0, so callers
		// cannot tell the two cases apart from the value.
		return 0;
	}
	
	public static void setMaxZoom( int maxZoom ) {
		checkInstance();
		if ( instance != null ) {
			instance.setMaxZoom( maxZoom );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/*********************************************************************/
	/** MIN ZOOM LEVEL OF MAP */
	/*********************************************************************/
	public static int getMinZoom() {
		checkInstance();
		if ( instance != null ) {
			return instance.getMinZoom();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return 0;
	}
	
	public static void setMinZoom( int minZoom ) {
		checkInstance();
		if ( instance != null ) {
			instance.setMinZoom( minZoom );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/*********************************************************************/
	/** CURRENT ZOOM LEVEL OF MAP */
	/*********************************************************************/
	public static int getCurrentZoomLevel() {
		checkInstance();
		if ( instance != null ) {
			return instance.getCurrentZoomLevel();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return 0;
	}
	
	/*********************************************************************/
	/** BOUNDING BOX */
	/*********************************************************************/
	public static BBMapBoundingBox getBoundingBox() {
		checkInstance();
		if ( instance != null ) {
			return instance.getBoundingBox();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return null;
	}
	
	public static double[] getBoundingBoxPositions() {
		checkInstance();
		if ( instance != null ) {
			// Order is north, east, south, west. Reading through the getters fills any unset edge
			// with its world default, e.g. a box from the no-argument factory gives {90, 180, -90,
			// -180}.
			double[] positions = { instance.getBoundingBox().getNorth(),
					instance.getBoundingBox().getEast(),
					instance.getBoundingBox().getSouth(),
					instance.getBoundingBox().getWest() };
			return positions;
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		// Without an instance the result is {0, 0, 0, 0}, a degenerate box at latitude and
		// longitude zero.
		double[] positions = { 0, 0, 0, 0 };
		return positions;
	}
	
	public static void setBoundingBoxPositions( double north, double east, double south, double west ) {
		checkInstance();
		BBLog.debug( TAG, 10, "setBoundingBoxPositions called" );
		if ( instance != null ) {
			// A new box is built from the four values and handed to the map instead of changing
			// the existing one; the argument order matches the array from getBoundingBoxPositions.
			instance.setBoundingBox( BBMapBoundingBox.initMapBoundingBox( north, east, south, west ) );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/*********************************************************************/
	/** MAP CONTROL ELEMENTS */
	/*********************************************************************/
	/** ZOOM CONTROL */
	public static boolean isZoomControlEnabled() {
		checkInstance();
		if ( instance != null ) {
			return instance.isZoomControlEnabled();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return false;
	}
	
	public static void setZoomControlEnabled( boolean mMapZoomControlEnabled ) {
		checkInstance();
		if ( instance != null ) {
			instance.setZoomControlEnabled( mMapZoomControlEnabled );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static boolean isZoomControlButtonsVisible() {
		checkInstance();
		if ( instance != null ) {
			return instance.isZoomControlButtonsVisible();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return false;
	}
	
	public static void setZoomControlButtonsVisible( boolean mZoomControlButtonsVisible ) {
		checkInstance();
		if ( instance != null ) {
			instance.setZoomControlButtonsVisible( mZoomControlButtonsVisible );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/** PAN TO CURRENT POSITION */
	public static boolean isPanToCurrentPositionControlEnabled() {
		checkInstance();
		if ( instance != null ) {
			return instance.isPanToCurrentPositionControlEnabled();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return false;
	}
	
	public static void setPanToCurrentPositionControlEnabled( boolean mPanToCurrentPositionControlEnabled ) {
		checkInstance();
		if ( instance != null ) {
			instance.setPanToCurrentPositionControlEnabled( mPanToCurrentPositionControlEnabled );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static boolean isPanToCurrentPositionAfterZoomEnabled() {
		checkInstance();
		if ( instance != null ) {
			return instance.isPanToCurrentPositionAfterZoomEnabled();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return false;
	}
	
	public static void setPanToCurrentPositionAfterZoomEnabled( boolean mPanToCurrentPositionAfterZoom ) {
		checkInstance();
		if ( instance != null ) {
			instance.setPanToCurrentPositionAfterZoomEnabled( mPanToCurrentPositionAfterZoom );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/** COMPASS */
	public static boolean isCompassRotationEnabled() {
		checkInstance();
		if ( instance != null ) {
			return instance.isCompassRotationEnabled();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return false;
	}
	
	public static void setCompassRotationEnabled( boolean mCompassRotationEnabled ) {
		checkInstance();
		if ( instance != null ) {
			instance.setCompassRotationEnabled( mCompassRotationEnabled );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/** AUTO HIDE */
	public static boolean isAutoHideButtonsEnabled() {
		checkInstance();
		if ( instance != null ) {
			return instance.isAutoHideButtonsEnabled();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return false;
	}
	
	public static void setAutoHideButtonsEnabled( boolean mAutoHideButtonsEnabled ) {
		checkInstance();
		if ( instance != null ) {
			instance.setAutoHideButtonsEnabled( mAutoHideButtonsEnabled );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static long getAutoHideButtonsTimeout() {
		// Returns 0 when there is no map, which callers see the same as a timeout of zero.
		checkInstance();
		if ( instance != null ) {
			return instance.getAutoHideButtonsTimeout();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return 0;
	}
	
	public static void setAutoHideButtonsTimeout( long mAutoHideButtonsTimeout ) {
		checkInstance();
		if ( instance != null ) {
			instance.setAutoHideButtonsTimeout( mAutoHideButtonsTimeout );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/*********************************************************************/
	/** MAP OVERLAY SETTINGS */
	/*********************************************************************/
	/** MAP SCALE */
	public static boolean isMapScaleEnabled() {
		checkInstance();
		if ( instance != null ) {
			return instance.isMapScaleEnabled();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return false;
	}
	
	public static void setMapScaleEnabled( boolean mMapScaleEnabled ) {
		checkInstance();
		if ( instance != null ) {
			instance.setMapScaleEnabled( mMapScaleEnabled );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/** MAP CACHING */
	public static boolean isMapCachingEnabled() {
		checkInstance();
		if ( instance != null ) {
			return instance.isMapCachingEnabled();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return false;
	}
	
	/** TEXT LABELS */
	public static boolean isPositionLabelEnabled() {
		checkInstance();
		if ( instance != null ) {
			return instance.isPositionLabelEnabled();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return false;
	}
	
	public static void setPositionLabelEnabled( boolean mPositionLabelEnabled ) {
		checkInstance();
		if ( instance != null ) {
			instance.setPositionLabelEnabled( mPositionLabelEnabled );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static boolean isAccuracyLabelEnabled() {
		checkInstance();
		if ( instance != null ) {
			return instance.isAccuracyLabelEnabled();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return false;
	}
	
	public static void setAccuracyLabelEnabled( boolean mAccuracyLabelEnabled ) {
		checkInstance();
		if ( instance != null ) {
			instance.setAccuracyLabelEnabled( mAccuracyLabelEnabled );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static boolean isHeadingLabelEnabled() {
		checkInstance();
		if ( instance != null ) {
			return instance.isHeadingLabelEnabled();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return false;
	}
	
	public static void setHeadingLabelEnabled( boolean mHeadingLabelEnabled ) {
		checkInstance();
		if ( instance != null ) {
			instance.setHeadingLabelEnabled( mHeadingLabelEnabled );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static boolean isZoomLevelLabelEnabled() {
		checkInstance();
		if ( instance != null ) {
			return instance.isZoomLevelLabelEnabled();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return false;
	}
	
	public static void setZoomLevelLabelEnabled( boolean mZoomLevelLabelEnabled ) {
		checkInstance();
		if ( instance != null ) {
			instance.setZoomLevelLabelEnabled( mZoomLevelLabelEnabled );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/** TESTWALK */
	public static boolean isTestwalkButtonEnabled() {
		checkInstance();
		if ( instance != null ) {
			return instance.isTestwalkButtonEnabled();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return false;
	}
	
	public static void setTestwalkButtonEnabled( boolean mTestwalkButtonEnabled ) {
		checkInstance();
		if ( instance != null ) {
			instance.setTestwalkButtonEnabled( mTestwalkButtonEnabled );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static boolean getTestwalkStatus() {
		checkInstance();
		if ( instance != null ) {
			return instance.getTestwalkStatus();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return false;
	}
	
	public static void setTestwalkStatus( boolean mTestwalkStatus ) {
		checkInstance();
		if ( instance != null ) {
			instance.setTestwalkStatus( mTestwalkStatus );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static int getTestwalkMode() {
		checkInstance();
		if ( instance != null ) {
			return instance.getTestwalkMode();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return 0;
	}
	
	public static void setTestwalkMode( int mTestwalkMode ) {
		checkInstance();
		if ( instance != null ) {
			instance.setTestwalkMode( mTestwalkMode );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/*********************************************************************/
	/** CURRENT POSITION INFORMATION */
	/*********************************************************************/
	public static BBPosition getCurrentPosition() {
		checkInstance();
		if ( instance != null ) {
			return instance.getCurrentPosition();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return null;
	}
	
	public static double[] getCurrentPositionLngLat() {
		checkInstance();
		if ( instance != null ) {
			// Longitude comes first, then latitude; getCurrentPosition is called twice, so both
			// values come from whatever position the map holds at each call.
			double[] lngLatCp = { instance.getCurrentPosition().getLongitude(),
					instance.getCurrentPosition().getLatitude() };
			return lngLatCp;
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		// Without an instance the result is {0, 0}, itself a valid coordinate, so it does not
		// signal the failure.
		double[] lngLat = { 0, 0 };
		return lngLat;
	}
	
	public static void setCurrentPosition( BBPosition pos ) {
		checkInstance();
		if ( instance != null ) {
			instance.setCurrentPosition( pos );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static void setCurrentPositionLngLat( double lng, double lat ) {
		checkInstance();
		if ( instance != null ) {
			// Argument order is longitude then latitude, as passed to BBPosition.initPosition; a
			// new position is allocated on each call, unlike the scratch-object overloads below.
			instance.setCurrentPosition( BBPosition.initPosition( lng, lat ) );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static double getCurrentLocationAccuracy() {
		checkInstance();
		if ( instance != null ) {
			return instance.getCurrentLocationAccuracy();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return 0.0;
	}
	
	public static void setCurrentLocationAccuracy( double mCurrentLocationAccuracy ) {
		checkInstance();
		if ( instance != null ) {
			instance.setCurrentLocationAccuracy( mCurrentLocationAccuracy );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static double getCurrentHeading() {
		checkInstance();
		if ( instance != null ) {
			return instance.getCurrentHeading();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return 0.0;
	}
	
	public static void setCurrentHeading( double mCurrentHeading ) {
		checkInstance();
		if ( instance != null ) {
			instance.setCurrentHeading( mCurrentHeading );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/*********************************************************************/
	/** LISTENERS FOR MAP EVENTS */
	/*********************************************************************/
	/** TESTWALK STATUS */
	public static void addTestwalkStatusListener( IBBTestwalkStatusListener listener ) {
		checkInstance();
		if ( instance != null ) {
			instance.addTestwalkStatusListener( listener );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static void removeTestwalkStatusListener( IBBTestwalkStatusListener listener ) {
		checkInstance();
		if ( instance != null ) {
			instance.removeTestwalkStatusListener( listener );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/** MAP CHANGED */
	public static void addMapChangedListener( IBBMapChangedListener listener ) {
		checkInstance();
		if ( instance != null ) {
			instance.addMapChangedListener( listener );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static void removeMapChangedListener( IBBMapChangedListener listener ) {
		checkInstance();
		if ( instance != null ) {
			instance.removeMapChangedListener( listener );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/** DUMMY POSITION PROVIDER */
	public static void addDummyPositionProviderListener( IBBDummyPositionProviderListener listener ) {
		checkInstance();
		if ( instance != null ) {
			instance.addDummyPositionProviderListener( listener );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static void removeDummyPositionProviderListener( IBBDummyPositionProviderListener listener ) {
		checkInstance();
		if ( instance != null ) {
			instance.removeDummyPositionProviderListener( listener );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/*********************************************************************/
	/** CHANGES OF PARAMETERS (ZOOM-LEVEL / POSITION) */
	/*********************************************************************/
	public static void changeZoomLevel( int zoomLevel ) {
		checkInstance();
		if ( instance != null ) {
			// No range check against getMinZoom or getMaxZoom is made here; the value goes to the
			// map as given.
			instance.changeZoomLevel( zoomLevel );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static void zoomIn() {
		checkInstance();
		if ( instance != null ) {
			instance.zoomIn();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static void zoomOut() {
		checkInstance();
		if ( instance != null ) {
			instance.zoomOut();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static void panToPosition( BBPosition position ) {
		checkInstance();
		if ( instance != null ) {
			instance.panToPosition( position );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static void panToPosition( double lng, double lat ) {
		checkInstance();
		if ( instance != null ) {
			// Allocates a new position for each call, so the map may keep it; compare the offset
			// overload below, which hands over the shared scratch object.
			instance.panToPosition( BBPosition.initPosition( lng, lat ) );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static void panToPositionWithOffset( BBPosition position, int pixelOffsetX, int pixelOffsetY ) {
		checkInstance();
		if ( instance != null ) {
			instance.panToPositionWithOffset( position, pixelOffsetX, pixelOffsetY );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static void panToPositionWithOffset( double lng, double lat, int pixelOffsetX, int pixelOffsetY ) {
		checkInstance();
		if ( instance != null ) {
			// The lock is held while the coordinates are written and for the whole map call, so no
			// other thread can change them while the map reads them; the map receives the shared
			// object itself.
			synchronized ( positionReuse ) {
				positionReuse.setLongitude( lng );
				positionReuse.setLatitude( lat );
				instance.panToPositionWithOffset( positionReuse, pixelOffsetX, pixelOffsetY );
			}
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static void panWithOffset( int pixelOffsetX, int pixelOffsetY ) {
		checkInstance();
		if ( instance != null ) {
			instance.panWithOffset( pixelOffsetX, pixelOffsetY );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static void changeZoomLevelAndPanToPosition( int zoomLevel, BBPosition position ) {
		checkInstance();
		if ( instance != null ) {
			instance.changeZoomLevelAndPanToPosition( zoomLevel, position );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static void changeZoomLevelAndPanToPosition( int zoomLevel, double lng, double lat ) {
		checkInstance();
		if ( instance != null ) {
			// Same scratch-object pattern as panToPositionWithOffset: coordinates are written and
			// the map call made under the positionReuse lock.
			synchronized ( positionReuse ) {
				positionReuse.setLongitude( lng );
				positionReuse.setLatitude( lat );
				instance.changeZoomLevelAndPanToPosition( zoomLevel, positionReuse );
			}
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	public static void centerAndZoomToMinZoom() {
		checkInstance();
		if ( instance != null ) {
			instance.centerAndZoomToMinZoom();
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/*********************************************************************/
	/** HELPER METHODS */
	/*********************************************************************/
	/** POSITION TO PIXEL COMPUTATIONS */
	public static BBPixel getPixelFromPosition( BBPosition position, BBPixel reuse ) {
		checkInstance();
		if ( instance != null ) {
			// The caller's reuse object is passed straight to the map, which returns the pixel;
			// null is returned without an instance.
			return instance.getPixelFromPosition( position, reuse );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		return null;
	}
	
	public static float[] getPixelXYFromPosition( double lng, double lat ) {
		// The result array is allocated before waiting and filled only when an instance exists;
		// otherwise a separate {0, 0} array is returned.
		float[] xyCp = new float[2];
		checkInstance();
		if ( instance != null ) {
			// Both conversion methods take positionReuse first and pixelReuse second; keeping that
			// order means two threads never each hold one lock while waiting for the other.
			synchronized ( positionReuse ) {
				synchronized ( pixelReuse ) {
					positionReuse.setLongitude( lng );
					positionReuse.setLatitude( lat );
					// The returned pixel becomes the new pixelReuse. X and y are copied into the
					// result array before the locks are released, so the caller's values do not
					// change when another thread reuses the object.
					pixelReuse = instance.getPixelFromPosition( positionReuse, pixelReuse );
					xyCp[0] = pixelReuse.getX();
					xyCp[1] = pixelReuse.getY();
				}
			}
			return xyCp;
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		float[] xy = { 0.0F, 0.0F };
		return xy;
	}

	/** PIXEL TO POSITION COMPUTATIONS */
	public static float[] getPositionLngLatFromPixel( float x, float y ) {
		float[] lngLatCp = new float[2];
		checkInstance();
		if ( instance != null ) {
			synchronized ( positionReuse ) {
				synchronized ( pixelReuse ) {
					// Mirror of getPixelXYFromPosition: the pixel is written, converted, and the
					// returned position replaces positionReuse.
					pixelReuse.setX( x );
					pixelReuse.setY( y );
					positionReuse = instance.getPositionFromPixel( pixelReuse, positionReuse );
					// Longitude and latitude are narrowed from double to float, which keeps about
					// seven significant digits, e.g. 123.4567891 becomes about 123.45679.
					lngLatCp[0] = (float) positionReuse.getLongitude();
					lngLatCp[1] = (float) positionReuse.getLatitude();
				}
			}
			return lngLatCp;
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
		float[] lngLat = { 0, 0 };
		return lngLat;
	}
	
	/** CLEANUP */
	public static void destroy() {
		// Even a teardown waits up to about ten seconds when no map was ever set.
		checkInstance();
		if ( instance != null ) {
			instance.destroy();
			// Clearing the field after destroy makes later delegating calls wait and then log
			// errors until the field is set again.
			instance = null;
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
	
	/** TAP ON MAP */
	public static void tapOnMap( float x, float y ) {
		checkInstance();
		if ( instance != null ) {
			// The tap coordinates go to the map unchanged, with no conversion through pixelReuse.
			instance.tapOnMap( x, y );
		}
		else {
			BBLog.error( TAG, "instance is null" );
		}
	}
}
