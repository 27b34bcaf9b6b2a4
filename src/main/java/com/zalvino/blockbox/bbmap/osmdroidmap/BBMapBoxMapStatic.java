package com.zalvino.blockbox.bbmap.osmdroidmap;

import android.content.Context;
import android.view.ViewGroup;

import com.zalvino.blockbox.bbmap.BBMapStatic;
import com.zalvino.blockbox.bbmap.exceptions.BBMapInitializationException;
import com.zalvino.blockbox.bbmap.exceptions.BBMissingTileSourceFileException;

/**
 * Static entry points that store the created map in the inherited BBMapStatic instance field, so
 * later static calls reach the same map.
 */
public class BBMapBoxMapStatic extends BBMapStatic {

	protected static final String TAG = BBMapBoxMapStatic.class.getSimpleName();
	
    /**
     * Init method for default MapBox maps
     * @param parentView
     * @param tileSource
     * @param tileSourceHighDensity
     * @param applicationContext Application context used to provide access to app assets
     * @return
     * @throws BBMissingTileSourceFileException
     */
    public static BBMapBoxMap initMapBoxMap(ViewGroup parentView, String tileSource, String tileSourceHighDensity, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
    	// The instance field is assigned only after construction returns. If construction throws,
    	// the previous instance is kept.
    	instance = BBMapBoxMap.initMapBoxMap(parentView, tileSource, tileSourceHighDensity, applicationContext);
    	return (BBMapBoxMap)instance;
    }

    /**
     * Init method for default MapBox maps
     * @param parentView
     * @param tileSource
     * @param applicationContext Application context used to provide access to app assets
     * @return
     * @throws BBMissingTileSourceFileException
     */
    public static BBMapBoxMap initMapBoxMap(ViewGroup parentView, String tileSource, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
    	// Same defaults as BBMapBoxMap: no high-density source and caching enabled.
    	instance = BBMapBoxMap.initMapBoxMap(parentView, tileSource, applicationContext);
    	return (BBMapBoxMap)instance;
    }

    /**
     * Init method for default MapBox maps
     * @param parentView
     * @param tileSource
     * @param applicationContext Application context used to provide access to app assets
     * @return
     * @throws BBMissingTileSourceFileException
     */
    public static BBMapBoxMap initMapBoxMap(ViewGroup parentView, String tileSource, boolean mapCachingEnabled, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
    	instance = BBMapBoxMap.initMapBoxMap(parentView, tileSource, mapCachingEnabled, applicationContext);
    	return (BBMapBoxMap)instance;
    }

    /**
     * Init method for default MapBox maps
     * @param parentView
     * @param tileSource
     * @param tileSourceHighDensity
     * @param applicationContext Application context used to provide access to app assets
     * @return
     * @throws BBMissingTileSourceFileException
     */
    public static BBMapBoxMap initMapBoxMap(ViewGroup parentView, String tileSource, String tileSourceHighDensity, boolean mapCachingEnabled, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
    	instance = BBMapBoxMap.initMapBoxMap(parentView, tileSource, tileSourceHighDensity, mapCachingEnabled, applicationContext);
    	return (BBMapBoxMap)instance;
    }
    
    /**
     * Preloads the MapBox tiles of the given tile source for the given bounding box and zoom range.
     * @param context
     * @param callback
     */
    public static void preloadMapTileForTileSource(final Context context, String tileSource, double north, double east, double south, double west, int minZoom, int maxZoom, final IBBMapBoxPreloadMapTileCallback callback) {
    	// Preloading neither reads nor changes the stored instance.
    	BBMapBoxMap.preloadMapTileForTileSource(context, tileSource, north, east, south, west, minZoom, maxZoom, callback);
    }
    
    /**
     * Deletes the preloaded map tiles
     * @param context
     */
    public static void clearPreloadedMapTiles(final Context context) {
    	BBMapBoxMap.clearPreloadedMapTiles(context);
    }
}
