package com.zalvino.blockbox.bbmaincontroller;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.position.BBPositionUtil;
import com.zalvino.blockbox.bbcommunication.BBServerCommunicationHandler;
import com.zalvino.blockbox.bbcommunication.BBServerPollingHandler;
import com.zalvino.blockbox.bbcommunication.IBBServerCommunicationListener;
import com.zalvino.blockbox.bbcommunication.exceptions.BBUnknownServiceProtocolException;
import com.zalvino.blockbox.bblanguage.BBLanguage;
import com.zalvino.blockbox.bblocation.BBHeading;
import com.zalvino.blockbox.bblocation.BBLocation;
import com.zalvino.blockbox.bblocation.BBLocationController;
import com.zalvino.blockbox.bblocation.BBLocationManagerMapEntry;
import com.zalvino.blockbox.bblocation.BBLocationSourceSpec;
import com.zalvino.blockbox.bblocation.BBLocationSourceStatus;
import com.zalvino.blockbox.bblocation.BBTapOnMapLocationManager;
import com.zalvino.blockbox.bblocation.BB_LOCATION_SOURCE;
import com.zalvino.blockbox.bblocation.BB_LOCATION_SOURCE_STATUS;
import com.zalvino.blockbox.bblocation.IBBLocationListener;
import com.zalvino.blockbox.bblocation.exception.BBMissingDummyPositionProviderException;
import com.zalvino.blockbox.bblocation.exception.BBUnknowLocationSourceException;
import com.zalvino.blockbox.bblocationfilter.BBLocationFilter;
import com.zalvino.blockbox.bblocationfilter.BB_LOCATION_FILTER_STATUS;
import com.zalvino.blockbox.bblocationfilter.IBBLocationFilterListener;
import com.zalvino.blockbox.bbmap.BBMap;
import com.zalvino.blockbox.bbmap.BBMarker;
import com.zalvino.blockbox.bbmap.BB_TESTWALK_MODE;
import com.zalvino.blockbox.bbmap.IBBMapChangedListener;
import com.zalvino.blockbox.bbmap.IBBMarkerOnClickListener;
import com.zalvino.blockbox.bbmap.IBBTestwalkStatusListener;
import com.zalvino.blockbox.bbpoint.BBPlayer;
import com.zalvino.blockbox.bbpoint.BBPlayerCollection;
import com.zalvino.blockbox.bbpoint.BBPoint;
import com.zalvino.blockbox.bbpoint.IBBPointListener;
import com.zalvino.blockbox.bbpoint.proximity.BBPointProximityUtil;
import com.zalvino.blockbox.bbpoint.proximity.IBBPointProximityListener;
import com.zalvino.blockbox.bbsensor.BBSensor;
import com.zalvino.blockbox.bbsensor.BB_SENSOR_TYPE;
import com.zalvino.blockbox.bbsensor.IBBSensorListener;
import com.zalvino.blockbox.bbsystem.BBBattery;
import com.zalvino.blockbox.bbsystem.BBNetwork;
import com.zalvino.blockbox.bbsystem.IBBBatteryListener;
import com.zalvino.blockbox.bbsystem.IBBNetworkListener;
import com.zalvino.blockbox.bbtime.BBTime;
import com.zalvino.blockbox.bbtime.IBBTimeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This abstract class represents of an abstract super class that provides all the
 * basic setup for a BlockBox-enabled app that is able to display points (which can 
 * be static or dynamic) and players, display and update their position on a map view, 
 * define a behaviour for when points are in proximity, communicate with a server, 
 * retrieve sensor data and so on. <br>
 * In this abstract class the setup and management of the several needed components 
 * (map, points, players, location manager, sensors, ...) are defined and linked up. 
 * Additionally all the event listeners defined through the interfaces of those components 
 * are implemented here in order to provide the short links between components. 
 * <br> <br>
 * This empty-shell, abstract class can be turned into a real functional class by 
 * extending it and implementing the abstract methods which are there in order to 
 * specify the exact behaviour and configuration of the above-mentioned components 
 * (with the help of the available setters, of course). <br>
 * Additionally, the abstract class can be customized through several of the available 
 * setters in order to deactivate (or to activate) the handling of some of the components.
 *  <br> <br>
 * Finally, the correct initialization/destruction of the above-mentioned components has to
 * be manually taken care of.
 *
 */
public abstract class BBAbstractMainController implements IBBLocationListener, IBBTestwalkStatusListener, IBBMarkerOnClickListener, IBBLocationFilterListener, IBBMapChangedListener, IBBPointProximityListener, IBBPointListener, IBBBatteryListener, IBBNetworkListener, IBBServerCommunicationListener, IBBTimeListener, IBBSensorListener {

	/**
	 * the tag used for logging
	 */
	protected static final String TAG = BBAbstractMainController.class.getSimpleName();

	/**
	 * the Android context (not null!)
	 */
	protected Context mContext; //not null
	
	/**
	 * the map used by the app
	 */
	protected BBMap mMap; //can be null
	
	/**
	 * a separate sync object for the point-marker map
	 */
	protected final Object mPointMarkerMapSyncObj = new Object();

	/**
	 * the point-marker map used by the app
	 */
	protected Map<BBPoint, BBMarker> mPointMarkerMap; //can be null
	
	/**
	 * the player collection
	 */
	protected BBPlayerCollection mPlayerCollection; //can be null
	
	/**
	 * the location controller
	 */
	protected BBLocationController mLocationController; //can be null
	
	/**
	 * the location controller for the testwalk
	 */
	protected BBLocationController mTestwalkLocationController; //can be null
	
	/**
	 * the location filter
	 */
	protected BBLocationFilter mLocationFilter; //can be null

	/**
	 * the point proximity util
	 */
	protected BBPointProximityUtil mPointProximityUtil; //can be null
	
	/**
	 * the set of points in proximity
	 */
	protected Set<BBPoint> mProximityPoints; //can be null
	
	/**
	 * the server communication handler
	 */
	protected BBServerCommunicationHandler mServerCommunicationHandler; //can be null

	/**
	 * the server polling handler
	 */
	protected BBServerPollingHandler mServerPollingHandler; //can be null
	
	/**
	 * the sensor handling orientation
	 */
	protected BBSensor mOrientationSensor; //can be null
	
	/**
	 * indicates whether markers for points will be created automatically and added to the map
	 */
	protected Boolean mCreateMarkersOnMapEnabled; //can be null
	
	/**
	 * indicates whether the location updates will automatically be started
	 */
	protected Boolean mAutomaticallyStartLocationUpdatesEnabled; //can be null

	/**
	 * indicates whether the heading updates will automatically be started
	 */
	protected Boolean mAutomaticallyStartHeadingUpdatesEnabled; //can be null

	/**
	 * indicates whether the server communication handler will automatically be started
	 */
	protected Boolean mAutomaticallyStartServerCommunicationHandlerEnabled; //can be null

	/**
	 * indicates whether the server polling handler will automatically be started
	 */
	protected Boolean mAutomaticallyStartServerPollingHandlerEnabled; //can be null

	/**
	 * indicates whether the orientation sensor will automatically be started
	 */
	protected Boolean mAutomaticallyStartOrientationSensorEnabled; //can be null

	/**
	 * indicates whether the location updates will automatically be stopped
	 */
	protected Boolean mAutomaticallyStopLocationUpdatesEnabled; //can be null

	/**
	 * indicates whether the heading updates will automatically be stopped
	 */
	protected Boolean mAutomaticallyStopHeadingUpdatesEnabled; //can be null

	/**
	 * indicates whether the server communication handler will automatically be stopped
	 */
	protected Boolean mAutomaticallyStopServerCommunicationHandlerEnabled; //can be null

	/**
	 * indicates whether the server polling handler will automatically be stopped
	 */
	protected Boolean mAutomaticallyStopServerPollingHandlerEnabled; //can be null

	/**
	 * indicates whether the orientation sensor will automatically be stopped
	 */
	protected Boolean mAutomaticallyStopOrientationSensorEnabled; //can be null
	
	/**
	 * indicates whether the battery listener will automatically be enabled
	 */
	protected Boolean mBatteryListenerEnabled; //can be null
	
	/**
	 * indicates whether the network listener will automatically be enabled
	 */
	protected Boolean mNetworkListenerEnabled; //can be null
	
	/**
	 * indicates whether the time sync through GPS will be enabled or not
	 */
	protected Boolean mIntervalSyncGpsTimeEnabled; //can be null
	
	/**
	 * indicates whether the time sync through SNTP will be enabled or not
	 */
	protected Boolean mIntervalSyncSntpTimeEnabled; //can be null

	/**
	 * indicates whether the time sync through server time will be enabled or not
	 */
	protected Boolean mIntervalSyncServerTimeEnabled; //can be null
	
	/**
	 * indicates whether the orientation sensor will be enabled or not for setting the heading position on the map and the current player 
	 */
	protected Boolean mUseOrientationSensorForCurrentPlayerHeading; //can be null
	
	/**
	 * indicates whether the location heading (and thus the device orientation) will be used or not for setting the heading position on the map and the current player 
	 */
	protected Boolean mUseHeadingForMapForCurrentPlayerHeading; //can be null
	
	/**
	 * the interpolated walking speed for the testwalk (in meters per seconds)
	 */
	protected Float mTestwalkInterpolatedWalkingSpeed; //can be null
	
	/**
	 * the previously set orientation azimuth
	 */
	protected float previousOrientationAzimuth = 0;

	/**
	 * Constructor for creating an instance with the most minimal setup.
	 * @param context the Android context (not null)
	 */
	protected BBAbstractMainController(Context context){
		// The static helpers receive the context before preInit, so preInit and the init methods
		// can already use them.
		setContext(context);
		BBLog.setContext(context);

		BBTime.setContext(context);
		BBLanguage.setContext(context);

		//do abstract pre-initialization
		preInit(context);

		//initialize components
		BBMap map = initMap(context);
		Set<BBPoint> points = initPoints(context); 
		BBPlayerCollection players = initPlayers(context);
		BBPointProximityUtil pointProximityUtil = initPointProximityUtil(context);
		BBLocationFilter locationFilter = initLocationFilter(context);
		BBLocationController locationController = initLocationController(context);
		BBServerCommunicationHandler serverCommunicationHandler = initServerCommunicationHandler(context);
		BBServerPollingHandler serverPollingHandler = initServerPollingHandler(context);
		BBSensor orientationSensor = initOrientationSensor(context);
		
		//link components
		setMap(map);
		// setMap has already run by now, so addPoint places every new marker straight onto the
		// map. Points must be set before the player collection: setPoints calls clearPoints, which
		// drops every entry, so players added before it would vanish from the point/marker map
		// again.
		setPoints(points);
		setPlayerCollection(players);
		setPointProximityUtil(pointProximityUtil);
		setLocationFilter(locationFilter);
		// The automatic start and stop flags are read inside these setters. A subclass must
		// therefore set them in preInit to affect startup; changing them in postInit is too late
		// for this first link.
		setLocationController(locationController);
		setServerCommunicationHandler(serverCommunicationHandler);
		setServerPollingHandler(serverPollingHandler);
		setOrientationSensor(orientationSensor);

		// A missing context is only logged; construction continues without the battery listener.
		if(isBatteryListenerEnabled()){
			//add the battery listener
			try {
				BBBattery.addBatteryListener(this, context);
			} catch (BBContextNotProvidedException e) {
				BBLog.error(TAG, "Context not provided while adding battery listener", e);
			}
		}
		
		// A missing context is only logged; construction continues without the network listener.
		if(isNetworkListenerEnabled()){
			//add the network listener
			try {
				BBNetwork.addNetworkListener(this, context);
			} catch (BBContextNotProvidedException e) {
				BBLog.error(TAG, "Context not provided while adding network listener", e);
			}
		}
		
		//start auto sync for time
		BBTime.addTimeListener(this);
		// All three sync sources default to true. Override them in preInit to disable any of them
		// before this call.
		BBTime.startIntervalSync(this.isIntervalSyncGpsTimeEnabled(), this.isIntervalSyncSntpTimeEnabled(), this.isIntervalSyncServerTimeEnabled());
		
		//do abstract post-initialization
		postInit(context);
	}

	/**
	 * Constructor for creating an instance with a few components pre-initialized 
	 * the other ones have to be initialized.
	 * @param context the Android context (not null)
	 * @param map the map (can be null)
	 * @param points the set of points (can be null)
	 * @param players the player collection (can be null)
	 * @param locationController the location controller (can be null)
	 * @param locationFilter the location filter (can be null)
	 * @param pointProximityUtil the point proximity util (can be null)
	 * @param serverCommunicationHandler the server communication handler (can be null)
	 * @param serverPollingHandler the server polling handler (can be null)
	 * @param orientationSensor the sensor for orientation (can be null)
	 */
	protected BBAbstractMainController(Context context, BBMap map, Set<BBPoint> points, BBPlayerCollection players, BBLocationController locationController, BBLocationFilter locationFilter, BBPointProximityUtil pointProximityUtil, BBServerCommunicationHandler serverCommunicationHandler, BBServerPollingHandler serverPollingHandler, BBSensor orientationSensor){
		// Unlike the other constructor, no init method is called here; preInit still runs before
		// linking, so flags set there still take effect.
		setContext(context);
		BBLog.setContext(context);

		BBTime.setContext(context);
		BBLanguage.setContext(context);
		
		//do abstract pre-initialization
		preInit(context);

		//link components
		setMap(map);
		setPoints(points);
		setPlayerCollection(players);
		setPointProximityUtil(pointProximityUtil);
		setLocationFilter(locationFilter);
		setLocationController(locationController);
		setServerCommunicationHandler(serverCommunicationHandler);
		setServerPollingHandler(serverPollingHandler);
		setOrientationSensor(orientationSensor);
		
		if(isBatteryListenerEnabled()){
			//add the battery listener
			try {
				BBBattery.addBatteryListener(this, context);
			} catch (BBContextNotProvidedException e) {
				BBLog.error(TAG, "Context not provided while adding battery listener", e);
			}
		}
		
		if(isNetworkListenerEnabled()){
			//add the network listener
			try {
				BBNetwork.addNetworkListener(this, context);
			} catch (BBContextNotProvidedException e) {
				BBLog.error(TAG, "Context not provided while adding network listener", e);
			}
		}
		
		//start auto sync for time
		BBTime.addTimeListener(this);
		BBTime.startIntervalSync(this.isIntervalSyncGpsTimeEnabled(), this.isIntervalSyncSntpTimeEnabled(), this.isIntervalSyncServerTimeEnabled());
		
		//do abstract post-initialization
		postInit(context);
	}
	
	/**
	 * The abstract method for doing pre-initialization.
	 * @param context the Android context (not null)
	 */
	public abstract void preInit(Context context);

	/**
	 * The abstract method for doing post-initialization.
	 * @param context the Android context (not null)
	 */
	public abstract void postInit(Context context);
	
	/**
	 * The abstract method for initializing the map of this instance
	 * @param context the Android context (not null)
	 * @return an initialized instance of BBMap
	 */
	public abstract BBMap initMap(Context context);

	/**
	 * The abstract method for initializing the points of this instance
	 * @param context the Android context (not null)
	 * @return an initialized instances of the BBPoint set
	 */
	public abstract Set<BBPoint> initPoints(Context context);

	/**
	 * The abstract method for initializing the players of this instance
	 * @param context the Android context (not null)
	 * @return an initialized instance of the BBPlayerCollection set
	 */
	public abstract BBPlayerCollection initPlayers(Context context);

	/**
	 * The abstract method for initializing the point proximity handler of this instance
	 * @param context the Android context (not null)
	 * @return an initialized instance of BBPointProximityUtil
	 */
	public abstract BBPointProximityUtil initPointProximityUtil(Context context);

	/**
	 * The abstract method for initializing the location filter of this instance
	 * @param context the Android context (not null)
	 * @return an initialized instance of BBLocationFilter
	 */
	public abstract BBLocationFilter initLocationFilter(Context context);

	/**
	 * The abstract method for initializing the location controller of this instance
	 * @param context the Android context (not null)
	 * @return an initialized instance of BBLocationController
	 */
	public abstract BBLocationController initLocationController(Context context);

	/**
	 * The abstract method for initializing the the service communication handler of this instance
	 * @param context the Android context (not null)
	 * @return an initialized instance of BBServerCommunicationHandler
	 */
	public abstract BBServerCommunicationHandler initServerCommunicationHandler(Context context);

	/**
	 * The abstract method for initializing the the service polling handler of this instance
	 * @param context the Android context (not null)
	 * @return an initialized instance of BBServerPollingHandler
	 */
	public abstract BBServerPollingHandler initServerPollingHandler(Context context);

	/**
	 * The abstract method for initializing the orientation sensor of this instance
	 * @param context the Android context (not null)
	 * @return an initialized instance of BBSensor
	 */
	public abstract BBSensor initOrientationSensor(Context context);

	/**
	 * Returns the Android context
	 * @return the Android context
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * Sets the Android context
	 * @param context the Android context
	 */
	public void setContext(Context context) {
		this.mContext = context;
	}

	/**
	 * Returns the map (can be null!)
	 * @return the map used
	 */
	public BBMap getMap() {
		return mMap;
	}

	/**
	 * Sets the map (can be null!)
	 * @param map the map used
	 */
	public void setMap(BBMap map) {
		//unlink old reference
		if(mMap != null){
			mMap.removeTestwalkStatusListener(this);
			mMap.removeMapChangedListener(this);
			
			//unlink the previous test walker and destroy it
			if(mTestwalkLocationController != null){
				// The test walk controller is stopped, unregistered and destroyed whenever a map
				// is replaced or removed. getTestWalkLocationController creates it again lazily
				// from the new map.
				mTestwalkLocationController.stopUpdatingLocation();
				mTestwalkLocationController.stopUpdatingHeading();
				mTestwalkLocationController.removeLocationListener(this);
				mTestwalkLocationController.destroy();
			}
			mTestwalkLocationController = null;
		}

		//set new reference
		this.mMap = map;
		
		if(mMap != null){
			mMap.addTestwalkStatusListener(this);
			mMap.addMapChangedListener(this);
			
			//update markers on map
			Map<BBPoint, BBMarker> pointMarkerMap = new HashMap<BBPoint, BBMarker>();

			synchronized (this.mPointMarkerMapSyncObj) {
				// The entries are copied first because setPointMarkerMap calls clearPoints, which
				// discards the current map; iterating it directly would lose the entries.
				// Re-adding through addPointMarker puts each existing marker onto the new map and
				// registers the point and click listeners again.
				for(BBPoint point : this.getPointMarkerMap().keySet()){
					pointMarkerMap.put(point, this.getPointMarkerMap().get(point));
				}
				
				// addPointMarker locks mPointMarkerMapSyncObj again while this thread already
				// holds it; Java monitors are reentrant, so the nested lock does not block.
				this.setPointMarkerMap(pointMarkerMap);
			}
		}
	}

	/**
	 * Returns a set of the points used. Note that instances of BBPlayer may be
	 * among the points. If one wants the players, one should use {@link #getPlayerCollection()}.
	 * @return set of points/players currently added
	 */
	public Set<BBPoint> getPoints(){
		// This is the live key-set view of the current HashMap, not a copy. Iterate it while
		// holding mPointMarkerMapSyncObj. After clearPoints a new map is created, so a view taken
		// earlier keeps showing the old entries.
		return this.getPointMarkerMap().keySet();
	}

	/**
	 * Adds a point. If an instance of BBPlayer is passed it is added
	 * to points but it is not added to the player collection. If one
	 * wants to get the set of added players, one should use {@link #getPlayerCollection()}.
	 * @param point the point to add
	 */
	public void addPoint(BBPoint point){
		if(point == null){
			return;
		}
		
		synchronized (this.mPointMarkerMapSyncObj) {
			Map<BBPoint, BBMarker> pointMarkerMap = this.getPointMarkerMap();

			boolean addPoint = false;

			// A point is only added when it is new, or when it is known but still has a null
			// marker. A point that already has a marker is left untouched, so adding a duplicate
			// never creates a second marker.
			if(!pointMarkerMap.containsKey(point)){
				//add point
				addPoint = true;
			}
			else if(pointMarkerMap.containsKey(point) && pointMarkerMap.get(point) == null){
				//the point is in the map but there is no marker yet
				addPoint = true;
			}
			
			if(addPoint){
				BBMarker marker = null;
				
				// With marker creation disabled the point is stored with a null marker. Calling
				// addPoint again after enabling it creates the marker, through the null-marker
				// case above.
				if(this.isCreateMarkersOnMapEnabled()){
					marker = BBMarker.initMarker(point);
				}
				
				this.addPointMarker(point, marker);
			}
		}
	}

	/**
	 * Adds points. If an instance of BBPlayer is passed it is added
	 * to points but it is not added to the player collection. If one
	 * wants to get the set of added players, one should use {@link #getPlayerCollection()}.
	 * @param points set of points to add
	 */
	public void addPoints(Set<BBPoint> points){
		if(points != null){
			for(BBPoint p : points){
				this.addPoint(p);
			}
		}
	}

	/**
	 * Adds a point and a marker to the point/marker map. If 
	 * an instance of BBPlayer is passed it is added to the 
	 * point/marker map but it is not added to the player collection. If one
	 * wants to get the set of added players, one should use {@link #getPlayerCollection()}.
	 * @param point the point to add
	 * @param marker the marker to add
	 */
	public void addPointMarker(BBPoint point, BBMarker marker){
		if(point == null){
			return;
		}
		
		synchronized (this.mPointMarkerMapSyncObj) {
			Map<BBPoint,BBMarker> pointMarkerMap = this.getPointMarkerMap();
			
			//listen to changes of the point
			point.addPointListener(this);

			// Without a map the marker is only stored. When setMap later receives a map, it
			// re-adds every stored marker to it.
			if(marker != null){
				if(this.getMap() != null){
					this.getMap().addMarker(marker);
				}
				marker.addMarkerOnClickListener(this);
			}

			//add point and marker to map
			pointMarkerMap.put(point, marker);
		}
	}

	/**
	 * Adds a point/marker map to the existing point/marker map. If an 
	 * instance of BBPlayer used as key it is added to the 
	 * point/marker map but it is not added to the player collection. If one
	 * wants to get the set of added players, one should use {@link #getPlayerCollection()}.
	 * @param pointMarkerMap point/marker map to add
	 */
	public void addPointMarkers(Map<BBPoint,BBMarker> pointMarkerMap){
		// Null markers in the given map are allowed; those points are stored without a marker.
		if(pointMarkerMap != null){
			for(BBPoint p : pointMarkerMap.keySet()){
				this.addPointMarker(p, pointMarkerMap.get(p));
			}
		}
	}

	/**
	 * Returns the point/marker map which contains all the added points/players with
	 * the corresponding marker (which can be null). Note that players which
	 * are in a point/marker map are not necessarily in the player collection. 
	 * @return map of points/players with a corresponding marker (never null)
	 */
	public Map<BBPoint,BBMarker> getPointMarkerMap(){
		// Lazily created so that callers never receive null, also after clearPoints has reset the
		// field.
		if(this.mPointMarkerMap == null){
			this.mPointMarkerMap = new HashMap<BBPoint, BBMarker>();
		}

		return this.mPointMarkerMap;
	}

	/**
	 * Clears all the points, both those added via {@link #setPoints(Set)} as 
	 * well as those added via {@link #setPointMarkerMap(Map)}.
	 */
	public void clearPoints(){
		if(this.mPointMarkerMap != null){
			//unlink listeners

			for(BBPoint p : this.mPointMarkerMap.keySet()){
				cleanUpPoint(p);
			}
		}

		// The field is set to null rather than cleared; getPointMarkerMap creates a new empty map
		// on its next call.
		this.mPointMarkerMap = null;
	}
	
	/**
	 * Removes a specific point and its associated marker (if existing
	 * at all) and stops any screen updates if the point or the marker
	 * is in a map.
	 * @param point the point to remove
	 */
	public void removePoint(BBPoint point){
		// cleanUpPoint must run before the entry is removed, because it looks up the marker in
		// mPointMarkerMap. In the reverse order the marker could no longer be found and would stay
		// on the map with its click listener.
		if(point != null){
			//unlink listeners
			cleanUpPoint(point);
			
			if(this.mPointMarkerMap != null){
				synchronized (this.mPointMarkerMapSyncObj) {
					this.mPointMarkerMap.remove(point);
				}
			}
		}
	}

	/**
	 * Unlinks the listeners of a point and removes its marker from the map.
	 * @param p the point to clean up
	 */
	private void cleanUpPoint(BBPoint p){
		p.removePointListener(this);

		// The marker is read under the lock, but it is removed from the map outside of it.
		if(this.mPointMarkerMap!= null){
			BBMarker oldMarker = null;
			
			synchronized (this.mPointMarkerMapSyncObj) {
				oldMarker = this.mPointMarkerMap.get(p);
			}
			
			if(oldMarker != null){
				if(this.getMap() != null){
					this.getMap().removeMarker(oldMarker);
				}
				oldMarker.removeMarkerOnClickListener(this);
			}
		}
	}

	/**
	 * Clears the specified points and removes their markers (if existing
	 * at all) and stops any screen updates if the points or their markers
	 * are in a map. Note that if the players are in a player collection they are not 
	 * removed. If one wants to remove a player from the player collection as well, 
	 * one should use {@link #getPlayerCollection()}.
	 * @param points set of the points/players to remove
	 */
	public void removePoints(Set<BBPoint> points){
		if(points != null){
			//unlink listeners
			for(BBPoint p : points){
				this.removePoint(p);
			}
		}
	}

	/**
	 * Sets the points used. Any previously added points are discarded.
	 * Note that if an instance of BBPlayer is passed it is added to the 
	 * point collection but it is not managed. If one wants to add it
	 * to the player collection and manage it as well, one should use {@link #getPlayerCollection()}.
	 * @param points the points to set
	 */
	public void setPoints(Set<BBPoint> points) {
		// All points are discarded here, including players. They stay in the player collection but
		// are no longer in the point/marker map.
		if(this.mPointMarkerMap != null){
			clearPoints();
		}

		if(points != null){
			addPoints(points);
		}
	}

	/**
	 * Sets the point/marker map. Any previously added points are discarded.
	 * Note that all the points which are keys of the point/marker map 
	 * are added to the point collection but they are not managed. If one 
	 * wants to add them to the player collection and manage them as well, 
	 * one should use {@link #getPlayerCollection()}.
	 * @param pointMarkerMap point/marker map to add
	 */
	public void setPointMarkerMap(Map<BBPoint,BBMarker> pointMarkerMap){
		if(this.mPointMarkerMap != null){
			//remove old points/players and markers
			clearPoints();
		}

		if(pointMarkerMap != null){
			//add new points/players and markers
			addPointMarkers(pointMarkerMap); 
		}
	}

	/**
	 * Returns the player collection which contains all the points which are
	 * players. A player which is in the player collection is added 
	 * to the points. Note that players which are in the point 
	 * collection and thus in the point/marker map are not necessarily in the player collection.
	 * @return the player collection
	 */
	public BBPlayerCollection getPlayerCollection(){
		// Lazily created, so the event handlers can call getCurrentPlayer on the result without a
		// null check on the collection.
		if(this.mPlayerCollection == null){
			this.mPlayerCollection = BBPlayerCollection.initPlayerCollection();
		}

		return this.mPlayerCollection;
	}
	
	/**
	 * Sets a player collection. Any previously added players are discarded.
	 * Note that the players of the collection are automatically added to 
	 * the point set. 
	 * @param playerCollection the player collection to add
	 */
	public void setPlayerCollection(BBPlayerCollection playerCollection){
		//remove old player collection
		if(this.mPlayerCollection != null){
			// Every player of the old collection is removed from the points, including one that
			// was also added separately through addPoint.
			for(BBPlayer p : this.mPlayerCollection.getPlayerCollection()){
				this.removePoint(p);
			}
		}

		//add new collection
		this.mPlayerCollection = playerCollection;
		
		if(this.mPlayerCollection != null){
			// Players go through addPoint, so their markers follow isCreateMarkersOnMapEnabled
			// like any other point.
			for(BBPlayer p : playerCollection.getPlayerCollection()){
				this.addPoint(p);
			}
		}
	}
	
	/**
	 * Returns the location controller
	 * @return the location controller (can be null)
	 */
	public BBLocationController getLocationController() {
		return mLocationController;
	}

	/**
	 * Sets the location controller
	 * @param locationController the location controller to set
	 */
	public void setLocationController(BBLocationController locationController) {
		if(this.mLocationController != null){
			if(this.isAutomaticallyStopLocationUpdatesEnabled()){
				this.mLocationController.stopUpdatingLocation();
			}
			if(this.isAutomaticallyStopHeadingUpdatesEnabled()){
				this.mLocationController.stopUpdatingHeading();
			}
			// The listener is always removed, even when the auto-stop flags leave the old
			// controller running.
			this.mLocationController.removeLocationListener(this);
		}

		this.mLocationController = locationController;
		
		if(this.mLocationController != null){
			// The listener is registered before the updates start, so the very first update
			// reaches this instance.
			this.mLocationController.addLocationListener(this);
			
			if(this.isAutomaticallyStartLocationUpdatesEnabled()){
				this.mLocationController.startUpdatingLocation();
			}
			if(this.isAutomaticallyStartHeadingUpdatesEnabled()){
				this.mLocationController.startUpdatingHeading();
			}
		}
	}

	/**
	 * Returns the test walk location controller, creating it with a tap-on-map
	 * location source if a map is set
	 * @return the test walk location controller (can be null)
	 */
	public BBLocationController getTestWalkLocationController() {
		// Created only while a map is set; without a map this returns null.
		if(this.mTestwalkLocationController == null && this.getMap() != null){
			List<BBLocationSourceSpec> locationSourceSpecs = new ArrayList<BBLocationSourceSpec>();
			// The 2 chosen here is also the key later read from getLocationManagerMap in
			// setTestwalkInterpolatedWalkingSpeed and onTestwalkStatusChanged, so all three places
			// have to agree. The spec is bound to the current map, which is why setMap destroys
			// this controller when the map changes.
			BBLocationSourceSpec specs = BBLocationSourceSpec.initLocationSourceSpec(BB_LOCATION_SOURCE.BB_TAP_ON_MAP_LOCATION_SOURCE, false, this.getMap());
			locationSourceSpecs.add(specs);

			// If either exception occurs, the field stays null and the getter returns null. The
			// next call tries to create the controller again.
			try {
				this.mTestwalkLocationController = BBLocationController.initLocationController(locationSourceSpecs, this.getContext());
			} catch (BBUnknowLocationSourceException e) {
				BBLog.error(TAG, "Unknown location source", e);
			} catch (BBMissingDummyPositionProviderException e) {
				BBLog.error(TAG, "Missing dummy position provider", e);
			}
			
			if(this.mTestwalkLocationController != null){
				this.mTestwalkLocationController.addLocationListener(this);
			}
		}
		return mTestwalkLocationController;
	}

	/**
	 * Returns the location filter
	 * @return the location filter (can be null)
	 */
	public BBLocationFilter getLocationFilter() {
		return mLocationFilter;
	}
	
	/**
	 * Sets the location filter
	 * @param locationFilter the location filter to set
	 */
	public void setLocationFilter(BBLocationFilter locationFilter) {
		if(this.mLocationFilter != null){
			this.mLocationFilter.removeLocationFilterListener(this);
		}
		
		this.mLocationFilter = locationFilter;
		
		if(this.mLocationFilter != null){
			this.mLocationFilter.addLocationFilterListener(this);
		}
	}

	/**
	 * Returns the BBPointProximityUtil
	 * @return the point proximity util (can be null)
	 */
	public BBPointProximityUtil getPointProximityUtil() {
		return mPointProximityUtil;
	}

	/**
	 * Sets the BBPointProximityUtil
	 * @param pointProximityUtil the point proximity util to set
	 */
	public void setPointProximityUtil(BBPointProximityUtil pointProximityUtil) {
		if(this.mPointProximityUtil != null){
			this.mPointProximityUtil.removePointProximityListener(this);
		}
		
		this.mPointProximityUtil = pointProximityUtil;
		
		if(this.mPointProximityUtil != null){
			this.mPointProximityUtil.addPointProximityListener(this);
		}
	}
	
	/**
	 * Returns a set of the points in proximity
	 * @return the points in proximity (never null)
	 */
	public Set<BBPoint> getProximityPoints() {
		if(this.mProximityPoints == null){
			this.mProximityPoints = new HashSet<BBPoint>();
		}
		
		return mProximityPoints;
	}

	/**
	 * Sets the points in proximity
	 * @param proximityPoints the points in proximity
	 */
	protected void setProximityPoints(Set<BBPoint> proximityPoints) {
		this.mProximityPoints = proximityPoints;
	}


	/**
	 * Returns the server communication handler
	 * @return the server communication handler (can be null)
	 */
	public BBServerCommunicationHandler getServerCommunicationHandler() {
		return mServerCommunicationHandler;
	}

	/**
	 * Sets the server communication handler
	 * @param serverCommunicationHandler the server communication handler to set
	 */
	public void setServerCommunicationHandler(
			BBServerCommunicationHandler serverCommunicationHandler) {
		if(this.mServerCommunicationHandler != null){
			if(this.isAutomaticallyStopServerCommunicationHandlerEnabled()){
				this.mServerCommunicationHandler.stop();
			}
			this.mServerCommunicationHandler.removeServerCommunicationListener(this);
		}
		
		this.mServerCommunicationHandler = serverCommunicationHandler;
		
		if(this.mServerCommunicationHandler != null){
			this.mServerCommunicationHandler.addServerCommunicationListener(this);
			
			// When start throws, the error is only logged. The handler stays assigned and keeps
			// this instance as its listener.
			if(this.isAutomaticallyStartServerCommunicationHandlerEnabled()){
				try {
					this.mServerCommunicationHandler.start();
				} catch (BBUnknownServiceProtocolException e) {
					BBLog.error(TAG, "Unknown service protocol when starting server communication handler", e);
				}
			}
		}
	}

	/**
	 * Returns the server polling handler
	 * @return the server polling handler (can be null)
	 */
	public BBServerPollingHandler getServerPollingHandler() {
		return mServerPollingHandler;
	}

	/**
	 * Sets the server polling handler
	 * @param serverPollingHandler the server polling handler to set
	 */
	public void setServerPollingHandler(BBServerPollingHandler serverPollingHandler) {
		if(this.mServerPollingHandler != null){
			if(this.isAutomaticallyStopServerPollingHandlerEnabled()){
				this.mServerPollingHandler.stop();
			}
			this.mServerPollingHandler.removeServerCommunicationListener(this);
		}
		
		this.mServerPollingHandler = serverPollingHandler;
		
		if(this.mServerPollingHandler != null){
			this.mServerPollingHandler.addServerCommunicationListener(this);
			
			// When start throws, the error is only logged. The handler stays assigned and keeps
			// this instance as its listener.
			if(this.isAutomaticallyStartServerPollingHandlerEnabled()){
				try {
					this.mServerPollingHandler.start();
				} catch (BBUnknownServiceProtocolException e) {
					BBLog.error(TAG, "Unknown service protocol when starting server polling handler", e);
				}
			}
		}
	}

	
	/**
	 * Returns the orientation sensor
	 * @return the sensor instance
	 */
	public BBSensor getOrientationSensor() {
		return this.mOrientationSensor;
	}

	/**
	 * Sets the orientation sensor
	 * @param orientationSensor the orientation sensor to set
	 */
	public void setOrientationSensor(BBSensor orientationSensor) {
		// Re-setting the same instance skips the stop and the listener removal, but
		// addSensorListener and start are still called on it again below.
		if(this.mOrientationSensor != null && ( orientationSensor == null || this.mOrientationSensor !=  orientationSensor)){
			if(this.isAutomaticallyStopOrientationSensorEnabled()){
				this.mOrientationSensor.stop();
			}
			this.mOrientationSensor.removeSensorListener(this);
			this.mOrientationSensor = null;
		}
		
		this.mOrientationSensor = orientationSensor;
		
		if(this.mOrientationSensor != null){
			this.mOrientationSensor.addSensorListener(this);
			
			if(this.isAutomaticallyStartOrientationSensorEnabled()){
				this.mOrientationSensor.start();
			}
		}
	}
	
	/**
	 * Indicates whether markers for points will be created automatically and added to the map. This is true by default.
	 * @return true if markers are created automatically and added to the map
	 */
	public boolean isCreateMarkersOnMapEnabled() {
		// A null field means "not configured" and becomes the default of true on first read; the
		// other flag getters follow the same pattern.
		if(this.mCreateMarkersOnMapEnabled == null){
			this.mCreateMarkersOnMapEnabled = true;
		}
		
		return this.mCreateMarkersOnMapEnabled;
	}

	/**
	 * Specifies whether markers for points should be automatically created automatically and added to the map 
	 * @param createMarkersOnMapEnabled true for enabling the automatic creation of markers
	 */
	public void setCreateMarkersOnMapEnabled(boolean createMarkersOnMapEnabled) {
		this.mCreateMarkersOnMapEnabled = createMarkersOnMapEnabled;
	}

	/**
	 * Indicates whether the location updates will automatically be started. This is true by default.
	 * @return true if the location updates will automatically be started
	 */
	public boolean isAutomaticallyStartLocationUpdatesEnabled() {
		if(this.mAutomaticallyStartLocationUpdatesEnabled == null){
			this.mAutomaticallyStartLocationUpdatesEnabled = true;
		}
		
		return this.mAutomaticallyStartLocationUpdatesEnabled;
	}

	/**
	 * Specifies whether the location updates will automatically be started. 
	 * @param automaticallyStartLocationUpdatesEnabled true for enabling the automatic starting of the location updates
	 */
	public void setAutomaticallyStartLocationUpdatesEnabled(
			boolean automaticallyStartLocationUpdatesEnabled) {
		this.mAutomaticallyStartLocationUpdatesEnabled = automaticallyStartLocationUpdatesEnabled;
	}

	/**
	 * Indicates whether the heading updates will automatically be started. This is true by default.
	 * @return true if the heading updates will automatically be started
	 */
	public boolean isAutomaticallyStartHeadingUpdatesEnabled() {
		if(this.mAutomaticallyStartHeadingUpdatesEnabled == null){
			this.mAutomaticallyStartHeadingUpdatesEnabled = true;
		}
		
		return this.mAutomaticallyStartHeadingUpdatesEnabled;
	}

	/**
	 * Specifies whether the heading updates will automatically be started. 
	 * @param automaticallyStartHeadingUpdatesEnabled true for enabling the automatic starting of the heading updates
	 */
	public void setAutomaticallyStartHeadingUpdatesEnabled(
			boolean automaticallyStartHeadingUpdatesEnabled) {
		this.mAutomaticallyStartHeadingUpdatesEnabled = automaticallyStartHeadingUpdatesEnabled;
	}

	/**
	 * Indicates whether the server communication handler will automatically be started. This is true by default. 
	 * @return true if the server communication handler will automatically be started.
	 */
	public Boolean isAutomaticallyStartServerCommunicationHandlerEnabled() {
		// The null check guarantees that the returned Boolean is never null.
		if(this.mAutomaticallyStartServerCommunicationHandlerEnabled == null){
			this.mAutomaticallyStartServerCommunicationHandlerEnabled = true;
		}
		
		return this.mAutomaticallyStartServerCommunicationHandlerEnabled;
	}

	/**
	 * Specifies whether the server communication handler will automatically be started.
	 * @param automaticallyStartServerCommunicationHandlerEnabled true for enabling the automatic starting of the server communication handler
	 */
	public void setAutomaticallyStartServerCommunicationHandlerEnabled(
			Boolean automaticallyStartServerCommunicationHandlerEnabled) {
		// Passing null restores the default, because the getter then treats the value as true.
		this.mAutomaticallyStartServerCommunicationHandlerEnabled = automaticallyStartServerCommunicationHandlerEnabled;
	}

	/**
	 * Indicates whether the server polling handler will automatically be started. This is true by default. 
	 * @return true if the server polling handler will automatically be started.
	 */
	public Boolean isAutomaticallyStartServerPollingHandlerEnabled() {
		if(this.mAutomaticallyStartServerPollingHandlerEnabled == null){
			this.mAutomaticallyStartServerPollingHandlerEnabled = true;
		}
		
		return this.mAutomaticallyStartServerPollingHandlerEnabled;
	}

	/**
	 * Specifies whether the server polling handler will automatically be started.
	 * @param automaticallyStartServerPollingHandlerEnabled true for enabling the automatic starting of the server polling handler
	 */
	public void setAutomaticallyStartServerPollingHandlerEnabled(
			Boolean automaticallyStartServerPollingHandlerEnabled) {
		// Passing null restores the default, because the getter then treats the value as true.
		this.mAutomaticallyStartServerPollingHandlerEnabled = automaticallyStartServerPollingHandlerEnabled;
	}

	/**
	 * Indicates whether the orientation sensor will automatically be started. This is true by default. 
	 * @return true if the orientation sensor will automatically be started.
	 */
	public boolean isAutomaticallyStartOrientationSensorEnabled() {
		if(this.mAutomaticallyStartOrientationSensorEnabled == null){
			this.mAutomaticallyStartOrientationSensorEnabled = true;
		}
		
		return this.mAutomaticallyStartOrientationSensorEnabled;
	}

	/**
	 * Specifies whether the orientation sensor will automatically be started.
	 * @param automaticallyStartOrientationSensorEnabled true for enabling the automatic starting of the orientation sensor.
	 */
	public void setAutomaticallyStartOrientationSensorEnabled(
			boolean automaticallyStartOrientationSensorEnabled) {
		this.mAutomaticallyStartOrientationSensorEnabled = automaticallyStartOrientationSensorEnabled;
	}

	/**
	 * Indicates whether the location updates will automatically be stopped. This is true by default.
	 * @return true if the location updates will automatically be stopped
	 */
	public boolean isAutomaticallyStopLocationUpdatesEnabled() {
		if(this.mAutomaticallyStopLocationUpdatesEnabled == null){
			this.mAutomaticallyStopLocationUpdatesEnabled = true;
		}
		
		return this.mAutomaticallyStopLocationUpdatesEnabled;
	}

	/**
	 * Specifies whether the location updates will automatically be stopped. 
	 * @param automaticallyStopLocationUpdatesEnabled true for enabling the automatic stopping of the location updates
	 */
	public void setAutomaticallyStopLocationUpdatesEnabled(
			boolean automaticallyStopLocationUpdatesEnabled) {
		this.mAutomaticallyStopLocationUpdatesEnabled = automaticallyStopLocationUpdatesEnabled;
	}

	/**
	 * Indicates whether the heading updates will automatically be stopped. This is true by default.
	 * @return true if the heading updates will automatically be stopped
	 */
	public boolean isAutomaticallyStopHeadingUpdatesEnabled() {
		if(this.mAutomaticallyStopHeadingUpdatesEnabled == null){
			this.mAutomaticallyStopHeadingUpdatesEnabled = true;
		}
		
		return this.mAutomaticallyStopHeadingUpdatesEnabled;
	}

	/**
	 * Specifies whether the heading updates will automatically be stopped. 
	 * @param automaticallyStopHeadingUpdatesEnabled true for enabling the automatic stopping of the heading updates
	 */
	public void setAutomaticallyStopHeadingUpdatesEnabled(
			boolean automaticallyStopHeadingUpdatesEnabled) {
		this.mAutomaticallyStopHeadingUpdatesEnabled = automaticallyStopHeadingUpdatesEnabled;
	}

	/**
	 * Indicates whether the server communication handler will automatically be stopped. This is true by default.
	 * @return true if the server communication handler will automatically be stopped.
	 */
	public Boolean isAutomaticallyStopServerCommunicationHandlerEnabled() {
		if(this.mAutomaticallyStopServerCommunicationHandlerEnabled == null){
			this.mAutomaticallyStopServerCommunicationHandlerEnabled = true;
		}
		
		return this.mAutomaticallyStopServerCommunicationHandlerEnabled;
	}

	/**
	 * Specifies whether the server communication handler will automatically be stopped. 
	 * @param automaticallyStopServerCommunicationHandlerEnabled true for enabling the automatic stopping of the server communication handler
	 */
	public void setAutomaticallyStopServerCommunicationHandlerEnabled(
			Boolean automaticallyStopServerCommunicationHandlerEnabled) {
		// Passing null restores the default, because the getter then treats the value as true.
		this.mAutomaticallyStopServerCommunicationHandlerEnabled = automaticallyStopServerCommunicationHandlerEnabled;
	}

	/**
	 * Indicates whether the server polling handler will automatically be stopped. This is true by default.
	 * @return true if the server polling handler will automatically be stopped.
	 */
	public Boolean isAutomaticallyStopServerPollingHandlerEnabled() {
		if(this.mAutomaticallyStopServerPollingHandlerEnabled == null){
			this.mAutomaticallyStopServerPollingHandlerEnabled = true;
		}
		
		return this.mAutomaticallyStopServerPollingHandlerEnabled;
	}

	/**
	 * Specifies whether the server polling handler will automatically be stopped.
	 * @param automaticallyStopServerPollingHandlerEnabled true for enabling the automatic stopping of the server polling handler
	 */
	public void setAutomaticallyStopServerPollingHandlerEnabled(
			Boolean automaticallyStopServerPollingHandlerEnabled) {
		// Passing null restores the default, because the getter then treats the value as true.
		this.mAutomaticallyStopServerPollingHandlerEnabled = automaticallyStopServerPollingHandlerEnabled;
	}

	/**
	 * Indicates whether the orientation sensor will automatically be stopped. This is true by default. 
	 * @return true if the orientation sensor will automatically be stopped.
	 */
	public boolean isAutomaticallyStopOrientationSensorEnabled() {
		if(this.mAutomaticallyStopOrientationSensorEnabled == null){
			this.mAutomaticallyStopOrientationSensorEnabled = true;
		}
		
		return this.mAutomaticallyStopOrientationSensorEnabled;
	}

	/**
	 * Specifies whether the orientation sensor will automatically be stopped.
	 * @param automaticallyStopOrientationSensorEnabled true for enabling the automatic stopping of the orientation sensor
	 */
	public void setAutomaticallyStopOrientationSensorEnabled(
			boolean automaticallyStopOrientationSensorEnabled) {
		this.mAutomaticallyStopOrientationSensorEnabled = automaticallyStopOrientationSensorEnabled;
	}
	
	/**
	 * Indicates whether the battery listener is enabled. This method returns true by default. 
	 * @return true if the battery listener is enabled or not
	 */
	public boolean isBatteryListenerEnabled() {
		if(this.mBatteryListenerEnabled == null){
			this.mBatteryListenerEnabled = true;
		}
		
		return this.mBatteryListenerEnabled;
	}


	/**
	 * Specifies whether the battery listener is enabled or not.
	 * @param batteryListenerEnabled true for enabling the battery listener. Otherwise, false.
	 */
	public void setBatteryListenerEnabled(boolean batteryListenerEnabled) {
		this.mBatteryListenerEnabled = batteryListenerEnabled;
	}
	
	/**
	 * Indicates whether the network listener is enabled. This method returns true by default. 
	 * @return true if the network listener is enabled or not
	 */
	public boolean isNetworkListenerEnabled() {
		if(this.mNetworkListenerEnabled == null){
			this.mNetworkListenerEnabled = true;
		}
		
		return this.mNetworkListenerEnabled;
	}


	/**
	 * Specifies whether the network listener is enabled or not.
	 * @param networkListenerEnabled true for enabling the network listener. Otherwise, false.
	 */
	public void setNetworkListenerEnabled(boolean networkListenerEnabled) {
		this.mNetworkListenerEnabled = networkListenerEnabled;
	}

	/**
	 * Indicates whether the BBTime task for the interval sync with GPS is enabled or not
	 * @return true if the BBTime task for the interval sync with GPS is enabled. Otherwise, false.
	 */
	public boolean isIntervalSyncGpsTimeEnabled() {
		if(this.mIntervalSyncGpsTimeEnabled == null){
			this.mIntervalSyncGpsTimeEnabled = true;
		}
		
		return this.mIntervalSyncGpsTimeEnabled;
	}

	/**
	 * Specifies whether the BBTime task for the interval sync with GPS is enabled or not
	 * @param intervalSyncGpsTimeEnabled true for enabling the BBTime task for the interval sync with GPS
	 */
	public void setIntervalSyncGpsTimeEnabled(boolean intervalSyncGpsTimeEnabled) {
		this.mIntervalSyncGpsTimeEnabled = intervalSyncGpsTimeEnabled;
	}


	/**
	 * Indicates whether the BBTime task for the interval sync with SNTP is enabled or not
	 * @return true if the BBTime task for the interval sync with SNTP is enabled. Otherwise, false.
	 */
	public boolean isIntervalSyncSntpTimeEnabled() {
		if(this.mIntervalSyncSntpTimeEnabled == null){
			this.mIntervalSyncSntpTimeEnabled = true;
		}
		
		return this.mIntervalSyncSntpTimeEnabled;
	}

	/**
	 * Specifies whether the BBTime task for the interval sync with SNTP is enabled or not
	 * @param intervalSyncSntpTimeEnabled true for enabling the BBTime task for the interval sync with SNTP
	 */
	public void setIntervalSyncSntpTimeEnabled(boolean intervalSyncSntpTimeEnabled) {
		this.mIntervalSyncSntpTimeEnabled = intervalSyncSntpTimeEnabled;
	}

	/**
	 * Indicates whether the BBTime task for the interval sync with server is enabled or not
	 * @return true if the BBTime task for the interval sync with server is enabled. Otherwise, false.
	 */
	public boolean isIntervalSyncServerTimeEnabled() {
		if(this.mIntervalSyncServerTimeEnabled == null){
			this.mIntervalSyncServerTimeEnabled = true;
		}
		
		return this.mIntervalSyncServerTimeEnabled;
	}

	/**
	 * Specifies whether the BBTime task for the interval sync with server is enabled or not
	 * @param intervalSyncServerTimeEnabled true for enabling the BBTime task for the interval sync with the server
	 */
	public void setIntervalSyncServerTimeEnabled(Boolean intervalSyncServerTimeEnabled) {
		// Passing null restores the default, because the getter then treats the value as true.
		this.mIntervalSyncServerTimeEnabled = intervalSyncServerTimeEnabled;
	}
	
	/**
	 * Indicates whether the orientation sensor will be used or not for setting the heading position on the map and the current player
	 * @return true if the orientation sensor will be used or not for setting the heading position on the map and the current player
	 */
	public boolean isUseOrientationSensorForCurrentPlayerHeading() {
		if(this.mUseOrientationSensorForCurrentPlayerHeading == null){
			this.mUseOrientationSensorForCurrentPlayerHeading = true;
		}
		
		return this.mUseOrientationSensorForCurrentPlayerHeading;
	}

	/**
	 * Specifies whether the orientation sensor will be used or not for setting the heading position on the map and the current player
	 * @param useOrientationSensorForCurrentPlayerHeading true if orientation sensor will be used or not for setting the heading position on the map and the current player
	 */
	public void setUseOrientationSensorForCurrentPlayerHeading(
			boolean useOrientationSensorForCurrentPlayerHeading) {
		this.mUseOrientationSensorForCurrentPlayerHeading = useOrientationSensorForCurrentPlayerHeading;
	}

	/**
	 * Indicates whether the location heading (and thus the device orientation) will be used or not for setting the heading position on the map and the current player. This is false by default.
	 * @return true if location heading will be used or not for setting the heading position on the map and the current player
	 */
	public boolean isUseHeadingForMapForCurrentPlayerHeading() {
		// Unlike the other flags this defaults to false, so by default the orientation sensor, not
		// the location heading, sets the current heading.
		if(this.mUseHeadingForMapForCurrentPlayerHeading == null){
			this.mUseHeadingForMapForCurrentPlayerHeading = false;
		}
		
		return this.mUseHeadingForMapForCurrentPlayerHeading;
	}

	/**
	 * Specifies whether the location heading (and thus the device orientation) will be used or not for setting the heading position on the map and the current player
	 * @param useHeadingForMapForCurrentPlayerHeading true if location heading will be used or not for setting the heading position on the map and the current player
	 */
	public void setUseHeadingForMapForCurrentPlayerHeading(
			boolean useHeadingForMapForCurrentPlayerHeading) {
		this.mUseHeadingForMapForCurrentPlayerHeading = useHeadingForMapForCurrentPlayerHeading;
	}

	/**
	 * Returns the interpolated walking speed for the testwalk (in meters per seconds)
	 * @return the interpolated walking speed
	 */
	public float getTestwalkInterpolatedWalkingSpeed() {
		if(this.mTestwalkInterpolatedWalkingSpeed == null){
			// 10 km/h is 10000 m / 3600 s, which is about 2.78 m/s.
			this.mTestwalkInterpolatedWalkingSpeed = 2.7777777f; //approx 10km/h
		}
		
		return mTestwalkInterpolatedWalkingSpeed;
	}

	/**
	 * Sets the the interpolated walking speed for the testwalk (in meters per seconds)
	 * @param testwalkInterpolatedWalkingSpeed the interpolated walking speed
	 */
	public void setTestwalkInterpolatedWalkingSpeed(
			float testwalkInterpolatedWalkingSpeed) {
		this.mTestwalkInterpolatedWalkingSpeed = testwalkInterpolatedWalkingSpeed;
		
		// Calling the getter here also creates the test walk controller when a map is set and none
		// exists yet.
		if(this.getTestWalkLocationController() != null){
			// The key 2 must match the first argument given to initLocationSourceSpec in
			// getTestWalkLocationController, and the cast assumes that entry wraps a
			// BBTapOnMapLocationManager; changing one side alone breaks this lookup.
			BBTapOnMapLocationManager locationManager = ((BBTapOnMapLocationManager) this.getTestWalkLocationController().getLocationManagerMap().get(BB_LOCATION_SOURCE.BB_TAP_ON_MAP_LOCATION_SOURCE).getLocationManager());
			locationManager.setInterpolatedWalkingSpeed(this.getTestwalkInterpolatedWalkingSpeed());
		}
	}

	/**
	 * Destroys this instance thus allowing it to be garbage collected
	 */
	public void destroy(){
		// setMap(null) runs first so the test walk controller and the map listeners are torn down
		// before the other components are released.
		setMap(null);
		setPoints(null);
		setPlayerCollection(null);
		setPointProximityUtil(null);
		setLocationFilter(null);
		setLocationController(null);
		setServerCommunicationHandler(null);
		setServerPollingHandler(null);
		setOrientationSensor(null);

		// These removals run even when the battery or network listener was never added because its
		// flag was false.
		BBBattery.removeBatteryListener(this);
		BBNetwork.removeNetworkListener(this);

		BBTime.removeTimeListener(this);
	
		//remove remaining references
		setProximityPoints(null);
	}

	
	@Override
	public void onLocationChanged(BBLocation location) {
		BBLog.info(TAG, 15, "location changed");

		if(location != null){
			boolean useLocation = true;

			// Without a filter every location is accepted.
			if(this.mLocationFilter != null){
				useLocation = mLocationFilter.useLocation(location);
			}

			if(this.getMap() != null && useLocation){
				getMap().setCurrentPosition(location.getPosition());
				getMap().setCurrentLocationAccuracy(location.getHorizontalAccuracy());
			}

			// getPlayerCollection never returns null, so only the current player needs checking.
			if(this.getPlayerCollection().getCurrentPlayer() != null && useLocation){
				this.getPlayerCollection().getCurrentPlayer().setPosition(location.getPosition());
			}
			
			//update player location marker
			synchronized (this.mPointMarkerMapSyncObj) {
				if(this.getPlayerCollection().getCurrentPlayer() != null && useLocation && this.getPointMarkerMap().get(this.getPlayerCollection().getCurrentPlayer()) != null){
					BBMarker currentPlayerMarker = this.getPointMarkerMap().get(this.getPlayerCollection().getCurrentPlayer());
					// The accuracy is truncated toward zero, so 12.9 becomes a radius of 12 and
					// 0.7 becomes 0.
					currentPlayerMarker.setCircleRadius(Double.valueOf(location.getHorizontalAccuracy()).intValue());
				}
			}

			//Recheck proximity
			if(this.getPointProximityUtil() != null){
				if(this.getPlayerCollection().getCurrentPlayer() != null && useLocation){
					// getPoints returns the live key set of the point/marker map, so the proximity
					// check holds the same lock that addPointMarker and removePoint take. Without
					// it, a concurrent add or remove could change the map mid-iteration and throw
					// ConcurrentModificationException.
					synchronized (this.mPointMarkerMapSyncObj) {
						this.getPointProximityUtil().checkPointProximity(this.getPlayerCollection().getCurrentPlayer(), this.getPoints(), this.getProximityPoints());
					}
				}
			}
		}
	}

	@Override
	public void onHeadingChanged(BBHeading heading) {
		BBLog.info(TAG, 15, "heading changed to " + heading);

		// Headings are ignored entirely unless the flag is set; the flag defaults to false.
		if(heading != null && this.isUseHeadingForMapForCurrentPlayerHeading()){
			//update heading position
			if(this.getMap() != null){
				getMap().setCurrentHeading(heading.getTrueHeading());
			}
			if(this.getPlayerCollection().getCurrentPlayer() != null){
				this.getPlayerCollection().getCurrentPlayer().setHeading(heading.getTrueHeading());
			}
		}
	}

	@Override
	public void onStatusChanged(BBLocationSourceStatus status) {
		if(status != null){
			String statusString = "Unknown";
			// Only 0, 1 and -1 are named; any other code is logged as "Unknown".
			if(status.getStatus() == BB_LOCATION_SOURCE_STATUS.AVAILABLE){
				statusString = "Available";
			}
			else if(status.getStatus() == BB_LOCATION_SOURCE_STATUS.UNAVAILABLE){
				statusString = "Unavailable";
			}
			else if(status.getStatus() == BB_LOCATION_SOURCE_STATUS.UNKNOWN){
				statusString = "Unknown";
			}

			BBLog.info(TAG, 15, "location source status changed: " + statusString);
		}
	}
	
	@Override
	public void onLocationFilterStatusChanged(
			BBLocationFilter locationFilter, int locationFilterStatus) {
		String statusString = "Unknown";
		// Only 0, 1 and -1 are named; any other status is logged as "Unknown".
		if(locationFilterStatus == BB_LOCATION_FILTER_STATUS.ACCURATE){
			statusString = "Accurate";
		}
		else if(locationFilterStatus == BB_LOCATION_FILTER_STATUS.INACCURATE){
			statusString = "Inaccurate";
		}
		else if(locationFilterStatus == BB_LOCATION_FILTER_STATUS.UNKNOWN){
			statusString = "Unknown";
		}

		BBLog.info(TAG, 15, "location filter status changed: " + statusString);
	}

	@Override
	public void onClick(BBMarker sender) {
		// sender must not be null, because getPoint is called on it directly.
		BBLog.info(TAG, 15, "Marker of point " + sender.getPoint() + " clicked");
	}
	

	@Override
	public void onTestwalkStatusChanged(boolean testwalkStatus, int mode) {
		BBLog.info(TAG, 15, "test walk status changed to " + testwalkStatus);
		
		if(testwalkStatus){
			//start testwalk
			if(this.getLocationController() != null){
				// Both controllers report to this same onLocationChanged, so the main controller
				// is stopped, regardless of the auto-stop flags, to keep real fixes from mixing
				// with tapped positions.
				this.getLocationController().stopUpdatingHeading();
				this.getLocationController().stopUpdatingLocation();
			}
			
			// This path needs a map; without one getTestWalkLocationController returns null and
			// this line fails.
			BBTapOnMapLocationManager locationManager = ((BBTapOnMapLocationManager) this.getTestWalkLocationController().getLocationManagerMap().get(BB_LOCATION_SOURCE.BB_TAP_ON_MAP_LOCATION_SOURCE).getLocationManager());
			
			//mode 2 is the animated (interpolated) test walk
			if(mode == BB_TESTWALK_MODE.INTERPOLATED){
				locationManager.setInterpolatedWalkingEnabled(true);
				locationManager.setInterpolatedWalkingSpeed(this.getTestwalkInterpolatedWalkingSpeed());
			}
			else{
				// Every mode other than 2 moves the position directly to the tapped location,
				// without interpolation.
				locationManager.setInterpolatedWalkingEnabled(false);
			}
			
			this.getTestWalkLocationController().startUpdatingHeading();
			this.getTestWalkLocationController().startUpdatingLocation();
		}
		else{
			//test walk ended
			this.getTestWalkLocationController().stopUpdatingHeading();
			this.getTestWalkLocationController().stopUpdatingLocation();
			// The controller is destroyed and the field cleared, so the next test walk builds a
			// fresh one bound to whatever map is set then.
			this.getTestWalkLocationController().destroy();
			this.mTestwalkLocationController = null;
			
			// The main controller is restarted unconditionally, ignoring the auto-start flags.
			if(this.getLocationController() != null){
				this.getLocationController().startUpdatingHeading();
				this.getLocationController().startUpdatingLocation();
			}
		}
	}

	/**
	 * {@inheritDoc} This method only logs the event.
	 */
	@Override
	public void onMapChangeStart() {
		BBLog.info(TAG, 15, "map change started");
	}

	/**
	 * {@inheritDoc} This method only logs the event.
	 */
	@Override
	public void onMapTap() {
		BBLog.info(TAG, 15, "map tapped");
	}

	/**
	 * {@inheritDoc} This method only logs the event.
	 */
	@Override
	public void onMapPan() {
		BBLog.info(TAG, 15, "map panned");
	}

	/**
	 * {@inheritDoc} This method only logs the event.
	 */
	@Override
	public void onMapZoom(int zoomLevel) {
		BBLog.info(TAG, 15, "map zoomed to " + zoomLevel);
	}

	/**
	 * {@inheritDoc} This method only logs the event.
	 */
	@Override
	public void onPointProximity(BBPlayer player, BBPoint point,
			boolean isActivated, boolean isTriggered) {
		BBLog.info(TAG, 15, "current player (" + player + ") is in proximity of point " + point);
	}

	/**
	 * {@inheritDoc} This method only logs the event.
	 */
	@Override
	public void onTriggerableForChanged(BBPoint point) {
		BBLog.info(TAG, 15, "onTriggerableFor changed for point " + point);
	}

	/**
	 * {@inheritDoc} This method only logs the event.
	 */
	@Override
	public void onTriggeredForChanged(BBPoint point) {
		BBLog.info(TAG, 15, "onTriggeredFor changed for point " + point);
	}

	/**
	 * {@inheritDoc} This method only logs the event.
	 */
	@Override
	public void onActivatedForChanged(BBPoint point) {
		BBLog.info(TAG, 15, "onActivatedFor changed for point " + point);
	}

	/**
	 * {@inheritDoc} This method only logs the event.
	 */
	@Override
	public void onPositionChanged(BBPoint point) {
		BBLog.info(TAG, 15, "onPosition changed for point " + point);
	}

	/**
	 * {@inheritDoc} This method only logs the event.
	 */
	@Override
	public void onHeadingChanged(BBPoint point){
		BBLog.info(TAG, 15, "onHeading changed for point " + point);
	}
	
	/**
	 * {@inheritDoc} This method only logs the event.
	 */
	@Override
	public void onProximity(BBPoint point, BBPlayer proximityPlayer){
		BBLog.info(TAG, 15, "onProximity for point " + point + " by player " + proximityPlayer);
	}

	@Override
	public void onBatteryStateChanged(int batteryState) {
		BBLog.info(TAG, 15, "battery state changed to " + batteryState);
	}

	@Override
	public void onBatteryLevelChanged(int batteryLevel) {
		BBLog.info(TAG, 15, "battery level changed to " + batteryLevel);
	}

	@Override
	public void onNetworkStateChanged(int networkState) {
		BBLog.info(TAG, 15, "network state changed to " + networkState);
	}

	@Override
	public void onNetworkTypeChanged(int networkType) {
		BBLog.info(TAG, 15, "network type changed to " + networkType);
	}

	@Override
	public void onConnectedChanged(boolean isConnected) {
		BBLog.info(TAG, 15, "network is connected =  " + isConnected);
	}

	@Override
	public void onServerCommunicationStatusChanged(int status) {
		BBLog.info(TAG, 15, "server communication status changed to " + status);
	}

	@Override
	public void onGpsTimeSynced() {
		BBLog.info(TAG, 15, "GPS time synced");
		// Besides the log line, a breadcrumb records each sync; the same happens for SNTP and
		// server time.
		BBLog.breadcrumb(TAG, 1, "GPS time synced");
	}

	@Override
	public void onSntpTimeSynced() {
		BBLog.info(TAG, 15, "SNTP time synced");
		BBLog.breadcrumb(TAG, 1, "SNTP time synced");
	}

	@Override
	public void onServerTimeSynced() {
		BBLog.info(TAG, 15, "Server time synced");
		BBLog.breadcrumb(TAG, 1, "Server time synced");
	}

	@Override
	public void onSensorChanged(int sensorType, float[] values) {
		BBLog.info(TAG, 15, "sensor changed for sensor type: " + sensorType);
		
		//sensor type 3 is the orientation sensor
		if(values != null && this.isUseOrientationSensorForCurrentPlayerHeading() && sensorType == BB_SENSOR_TYPE.ORIENTATION){
			// Only whole-degree changes pass, because both sides are cast to int before comparing.
			// For example, readings that convert to 45.3 and then 45.8 degrees both become 45, so
			// the second is dropped. A reading that converts to 46.1 passes and updates the stored
			// value.
			if(((int)previousOrientationAzimuth) != ((int)BBPositionUtil.radiansToDegrees(values[2]))){
				// The stored value always holds a whole number of degrees, even though the field
				// is a float, so the comparison above stays integer to integer. values must hold
				// at least three elements, since index 2 is read.
				previousOrientationAzimuth = (int) BBPositionUtil.radiansToDegrees(values[2]);
			}
			else{
				return;
			}
		
			//update heading position
			if(this.getMap() != null){
				getMap().setCurrentHeading((int) BBPositionUtil.radiansToDegrees(values[2]));
			}
			if(this.getPlayerCollection().getCurrentPlayer() != null){
				this.getPlayerCollection().getCurrentPlayer().setHeading((int) BBPositionUtil.radiansToDegrees(values[2]));
			}
		}
	}
}
