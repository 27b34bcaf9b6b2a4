/*
 * Main controller that gathers a map, a location controller, a location filter, a proximity
 * utility, server communication and polling handlers, and an orientation sensor, and hands them to
 * the BBAbstractMainController constructor. The static initMainControllerBase methods are the
 * entry point. They set the language game id, build each part through the public createBase
 * factories in a fixed order, and construct the controller from the results. Factories that catch
 * a checked context or location-source exception log it and return null, so the controller can
 * receive null parts, while map creation lets its exceptions propagate. The init hooks overridden
 * here all return null, postInit does nothing, and preInit sets the log context and starts a
 * data-usage session.
 */
package com.zalvino.blockbox.bbmaincontroller;

import android.content.Context;
import android.view.ViewGroup;

import com.zalvino.blockbox.bbcommon.communication.IBBServerMessageCallback;
import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommunication.BBServerCommunicationHandler;
import com.zalvino.blockbox.bbcommunication.BBServerPollingHandler;
import com.zalvino.blockbox.bbcommunication.BB_SERVER_COMMUNICATON_PROTOCOL;
import com.zalvino.blockbox.bblanguage.BBLanguage;
import com.zalvino.blockbox.bblocation.BBLocationController;
import com.zalvino.blockbox.bblocation.BBLocationSourceSpec;
import com.zalvino.blockbox.bblocation.BB_LOCATION_SOURCE;
import com.zalvino.blockbox.bblocation.exception.BBMissingDummyPositionProviderException;
import com.zalvino.blockbox.bblocation.exception.BBUnknowLocationSourceException;
import com.zalvino.blockbox.bblocationfilter.BBLocationFilter;
import com.zalvino.blockbox.bbmap.BBMap;
import com.zalvino.blockbox.bbmap.exceptions.BBMapInitializationException;
import com.zalvino.blockbox.bbmap.exceptions.BBMissingTileSourceFileException;
import com.zalvino.blockbox.bbmap.osmdroidmap.BBMapBoxMap;
import com.zalvino.blockbox.bbpoint.BBPlayerCollection;
import com.zalvino.blockbox.bbpoint.BBPoint;
import com.zalvino.blockbox.bbpoint.proximity.BBPointProximityUtil;
import com.zalvino.blockbox.bbsensor.BBSensor;
import com.zalvino.blockbox.bbsensor.BBSensorFactory;
import com.zalvino.blockbox.bbsensor.BB_SENSOR_SPEED;
import com.zalvino.blockbox.bbsensor.BB_SENSOR_TYPE;
import com.zalvino.blockbox.bbsystem.BBNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Callers obtain instances through the static initMainControllerBase methods, because the
 * constructor is protected.
 */
public class BBMainControllerBase extends BBAbstractMainController {

    //--------------------------------------
    // STATIC MEMBER VARIABLES
    //--------------------------------------

    // tag
    protected static final String TAG = BBMainControllerBase.class.getSimpleName();

    //--------------------------------------
    // CONSTRUCTION, INITIALIZATION, DESTRUCTION
    //--------------------------------------

    /**
     * Constructor for a base main controller
     *
     * @param applicationContext
     * @param map
     * @param points
     * @param players
     * @param locationController
     * @param locationFilter
     * @param pointProximityUtil
     * @param serverCommunicationHandler
     * @param serverPollingHandler
     * @param orientationSensor
     */
    protected BBMainControllerBase(Context applicationContext, final BBMap map, final Set<BBPoint> points, final BBPlayerCollection players, final BBLocationController locationController,
                                   final BBLocationFilter locationFilter, final BBPointProximityUtil pointProximityUtil,
                                   final BBServerCommunicationHandler serverCommunicationHandler, final BBServerPollingHandler serverPollingHandler,
                                   final BBSensor orientationSensor) {
        // Every part is passed on unchanged, including null points and players from the shorter
        // initMainControllerBase overload and any null a factory returned.
        super(applicationContext, map, points, players, locationController, locationFilter, pointProximityUtil,
                serverCommunicationHandler, serverPollingHandler, orientationSensor);
    }

    /**
     * initialisation for main controller base without points and players
     *
     * @param applicationContext
     * @param parentView
     * @param mapBoxTileSource
     * @param mapBoxTileSourceHighDensity
     * @param serviceUrl
     * @param groupId
     * @param gameId
     * @param gameMessageCallbackMap
     * @param gameIdLanguage
     * @return
     * @throws BBMissingTileSourceFileException
     * @throws BBMapInitializationException
     */
    public static BBMainControllerBase initMainControllerBase(Context applicationContext, ViewGroup parentView, String mapBoxTileSource, String mapBoxTileSourceHighDensity,
                                                              String serviceUrl, int groupId, int gameId, Map<String, IBBServerMessageCallback> gameMessageCallbackMap, int gameIdLanguage) throws BBMissingTileSourceFileException, BBMapInitializationException {
        // Delegates with null points and players, so the controller is built without either.
        return initMainControllerBase(applicationContext, parentView, mapBoxTileSource, mapBoxTileSourceHighDensity,
                serviceUrl, groupId, gameId, gameMessageCallbackMap, gameIdLanguage, null, null);
    }

    /**
     * initialisation for main controller base
     *
     * @param applicationContext
     * @param parentView
     * @param mapBoxTileSource
     * @param mapBoxTileSourceHighDensity
     * @param serviceUrl
     * @param groupId
     * @param gameId
     * @param gameMessageCallbackMap
     * @param gameIdLanguage
     * @param points
     * @param players
     * @return
     * @throws BBMissingTileSourceFileException
     * @throws BBMapInitializationException
     */
    public static BBMainControllerBase initMainControllerBase(Context applicationContext, ViewGroup parentView, String mapBoxTileSource, String mapBoxTileSourceHighDensity,
                                                              String serviceUrl, int groupId, int gameId, Map<String, IBBServerMessageCallback> gameMessageCallbackMap, int gameIdLanguage, Set<BBPoint> points, BBPlayerCollection players) throws BBMissingTileSourceFileException, BBMapInitializationException {
        // set game id for bblanguage
        BBLanguage.setGameId(gameIdLanguage);

        // create base objects
        BBMap map = createBaseMap(applicationContext, parentView, mapBoxTileSource, mapBoxTileSourceHighDensity);
        // Runs only if createBaseMap returned; a map exception leaves the language game id already
        // set, but none of the later factories run and no controller is returned.
        BBLocationController locationController = createBaseLocationController(applicationContext);
        BBLocationFilter locationFilter = createBaseLocationFilter(applicationContext);
        BBPointProximityUtil pointProximityUtil = createBasePointProximityUtil(applicationContext);
        // This handler and the polling handler below share serviceUrl and the HTTP_JSON protocol.
        // Either one is null if its context check failed.
        BBServerCommunicationHandler serverComHandler = createBaseServerCommunicationHandler(applicationContext, serviceUrl);
        // Group id, game id and the callback map are passed only to the polling handler, together
        // with the fixed "poll" string.
        BBServerPollingHandler serverPollingHandler = createBaseServerPollingHandler(applicationContext, serviceUrl, groupId, gameId, gameMessageCallbackMap);
        BBSensor orientationSensor = createBaseOrientationSensor(applicationContext);

        // init base maincontroller
        // return base maincontroller
        return new BBMainControllerBase(applicationContext, map, points, players, locationController, locationFilter, pointProximityUtil,
                serverComHandler, serverPollingHandler, orientationSensor);
    }


    //--------------------------------------
    // UTILITY METHODS
    //--------------------------------------

    public static BBMap createBaseMap(Context applicationContext, ViewGroup parentView, String mapBoxTileSource, String mapBoxTileSourceHighDensity) throws BBMissingTileSourceFileException, BBMapInitializationException {
        // initMapBoxMap takes the context last, unlike this method. Its two checked exceptions
        // pass straight through to initMainControllerBase.
        return BBMapBoxMap.initMapBoxMap(parentView, mapBoxTileSource, mapBoxTileSourceHighDensity, applicationContext);
    }

    /**
     * Builds a location controller from two specs, GPS first and WLAN second. If
     * initLocationController throws either checked exception, the error is logged and null is
     * returned.
     */
    public static BBLocationController createBaseLocationController(Context applicationContext) {
        // init return value
        BBLocationController locationController = null;

        // init list with location source specs
        List<BBLocationSourceSpec> locationSourceSpecList = new ArrayList<>();

        // create gps location source spec
        BBLocationSourceSpec gpsLocationSourceSpec = BBLocationSourceSpec.initLocationSourceSpec(BB_LOCATION_SOURCE.BB_GPS_LOCATION_SOURCE, false, null);
        locationSourceSpecList.add(gpsLocationSourceSpec);

        // create wifi location source spec
        BBLocationSourceSpec wifiLocationSourceSpec = BBLocationSourceSpec.initLocationSourceSpec(BB_LOCATION_SOURCE.BB_WLAN_LOCATION_SOURCE, false, null);
        locationSourceSpecList.add(wifiLocationSourceSpec);

        // initialize location controller
        try {
            // Both catch branches log the same message with the exception and the true flag.
            // locationController then keeps its null default, and that null is returned.
            locationController = BBLocationController.initLocationController(locationSourceSpecList, applicationContext);
        } catch (BBUnknowLocationSourceException e) {
            BBLog.error(TAG, "Unable to initialize location controller", e, true);
        } catch (BBMissingDummyPositionProviderException e) {
            BBLog.error(TAG, "Unable to initialize location controller", e, true);
        }

        // return location controller
        return locationController;
    }

    /**
     * The context argument is ignored; the filter comes from a no-argument initialiser.
     */
    public static BBLocationFilter createBaseLocationFilter(Context applicationContext) {
        return BBLocationFilter.initLocationFilter();
    }

    /**
     * The context argument is ignored here as well.
     */
    public static BBPointProximityUtil createBasePointProximityUtil(Context applicationContext) {
        return BBPointProximityUtil.initPointProximityUtil();
    }

    public static BBServerCommunicationHandler createBaseServerCommunicationHandler(Context applicationContext, String serviceUrl) {
        BBServerCommunicationHandler serverCommunicationHandler = null;
        try {
            // On BBContextNotProvidedException the handler stays null and only an error is logged,
            // so code using this factory must cope with a null communication handler.
            serverCommunicationHandler = BBServerCommunicationHandler.initServerCommunicationHandler(serviceUrl, BB_SERVER_COMMUNICATON_PROTOCOL.HTTP_JSON, applicationContext);
        } catch (BBContextNotProvidedException e) {
            BBLog.error(TAG, "Context not provided error while initialising server communication handler");
        }

        return serverCommunicationHandler;
    }

    public static BBServerPollingHandler createBaseServerPollingHandler(Context applicationContext, String serviceUrl, int groupId, int gameId, Map<String, IBBServerMessageCallback> gameMessageCallbackMap) {
        BBServerPollingHandler serverPollingHandler = null;
        try {
            // Same pattern as the communication handler: a missing context yields a logged error
            // and a null return instead of an exception.
            serverPollingHandler = BBServerPollingHandler.initServerPollingHandler(serviceUrl, BB_SERVER_COMMUNICATON_PROTOCOL.HTTP_JSON, "poll", groupId, gameId, gameMessageCallbackMap, applicationContext);
        } catch (BBContextNotProvidedException e) {
            BBLog.error(TAG, "Context not provided error while initialising server polling handler");
        }

        return serverPollingHandler;
    }

    public static BBSensor createBaseOrientationSensor(Context applicationContext) {
        BBSensor orientationSensor = null;
        try {
            // sensor type 3: orientation
            orientationSensor = BBSensorFactory.createSensor(applicationContext, BB_SENSOR_TYPE.ORIENTATION);
            // The 0.9 filter value and SLOW speed are applied only when createSensor returns
            // without throwing. If it throws, neither setter runs and null is returned.
            orientationSensor.setLowPassFilter(0.9f);
            orientationSensor.setSensorSpeed(BB_SENSOR_SPEED.SLOW);
        } catch (BBContextNotProvidedException e) {
            BBLog.error(TAG, "Context not provided error while initialising orientation sensor");
        }
        return orientationSensor;
    }

    /**
     * Unlike BBApplicationBase.onCreate, which uses the static context, this uses the context
     * passed in. A failed data-usage session start is logged and preInit still returns normally.
     */
    @Override
    public void preInit(Context applicationContext) {
        BBLog.info(TAG, 1, "preInit called");

        // set context in Log
        BBLog.setContext(applicationContext);

        // try to start recording data usage session
        try {
            BBNetwork.startDataUsageSession(applicationContext);
        } catch (BBContextNotProvidedException e) {
            BBLog.error(TAG, "context was not provided");
        }
    }

    /**
     * Does nothing here, so post-initialisation has no effect unless a subclass overrides it.
     */
    @Override
    public void postInit(Context applicationContext) {
    }

    /**
     * This hook and all init hooks below return null, because the parts are built by the static
     * createBase factories and passed through the constructor instead.
     */
    @Override
    public BBMap initMap(Context applicationContext) {
        return null;
    }

    @Override
    public Set<BBPoint> initPoints(Context applicationContext) {
        return null;
    }

    @Override
    public BBPlayerCollection initPlayers(Context applicationContext) {
        return null;
    }

    @Override
    public BBPointProximityUtil initPointProximityUtil(Context applicationContext) {
        return null;
    }

    @Override
    public BBLocationFilter initLocationFilter(Context applicationContext) {
        return null;
    }

    @Override
    public BBLocationController initLocationController(Context applicationContext) {
        return null;
    }

    @Override
    public BBServerCommunicationHandler initServerCommunicationHandler(Context applicationContext) {
        return null;
    }

    @Override
    public BBServerPollingHandler initServerPollingHandler(Context applicationContext) {
        return null;
    }

    /**
     * Returns null like the other hooks; the orientation sensor comes from
     * createBaseOrientationSensor.
     */
    @Override
    public BBSensor initOrientationSensor(Context applicationContext) {
        return null;
    }
}
