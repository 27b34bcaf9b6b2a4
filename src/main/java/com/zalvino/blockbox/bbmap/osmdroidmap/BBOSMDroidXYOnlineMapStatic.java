/*
 * Static entry points for online maps. Each creates a BBOSMDroidXYOnlineMap, stores it in the
 * instance field inherited from BBMapStatic and returns it cast back to the online type. The
 * overloads mirror the online factories: omitted caching means true, and an omitted high-density
 * list means null. If construction throws, instance is not reassigned and keeps whatever map it
 * held before.
 */
package com.zalvino.blockbox.bbmap.osmdroidmap;

import android.content.Context;
import android.view.ViewGroup;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbmap.BBMapStatic;
import com.zalvino.blockbox.bbmap.exceptions.BBMapInitializationException;
import com.zalvino.blockbox.bbmap.exceptions.BBMissingTileSourceFileException;

import java.util.List;

public class BBOSMDroidXYOnlineMapStatic extends BBMapStatic {

    protected final static String TAG = BBOSMDroidXYOnlineMapStatic.class.getSimpleName();

    /**
     * Always enables caching. Use the five-argument overload to turn it off.
     */
    public static BBOSMDroidXYOnlineMap initOSMDroidXYOnlineMap(ViewGroup parentView, List<String> tileSourceList, List<String> tileSourceHighDensityList, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
        BBLog.debug(TAG, 10, "initOSMDroidXYOnlineMap called");
        instance =  BBOSMDroidXYOnlineMap.initOSMDroidXYOnlineMap(parentView, tileSourceList, tileSourceHighDensityList, true, applicationContext);
        return (BBOSMDroidXYOnlineMap) instance;
    }


    public static BBOSMDroidXYOnlineMap initOSMDroidXYOnlineMap(ViewGroup parentView, List<String> tileSourceList, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
        BBLog.debug(TAG, 10, "initOSMDroidXYOnlineMap called");
        instance = BBOSMDroidXYOnlineMap.initOSMDroidXYOnlineMap(parentView, tileSourceList, null, true, applicationContext);
        return (BBOSMDroidXYOnlineMap) instance;
    }

    public static BBOSMDroidXYOnlineMap initOSMDroidXYOnlineMap(ViewGroup parentView, List<String> tileSourceList, boolean mapCachingEnabled, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
        BBLog.debug(TAG, 10, "initOSMDroidXYOnlineMap called");
        instance = BBOSMDroidXYOnlineMap.initOSMDroidXYOnlineMap(parentView, tileSourceList, null, mapCachingEnabled, applicationContext);
        return (BBOSMDroidXYOnlineMap) instance;

    }

    /**
     * Calls the protected constructor directly, which is allowed because both classes share a
     * package, instead of going through a BBOSMDroidXYOnlineMap factory.
     */
    public static BBOSMDroidXYOnlineMap initOSMDroidXYOnlineMap(ViewGroup parentView, List<String> tileSourceList, List<String> tileSourceHighDensityList, boolean mapCachingEnabled, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
        BBLog.debug(TAG, 10, "initOSMDroidXYOnlineMap called");
        instance = new BBOSMDroidXYOnlineMap(parentView, tileSourceList, tileSourceHighDensityList, mapCachingEnabled, applicationContext);
        return (BBOSMDroidXYOnlineMap) instance;
    }
}
