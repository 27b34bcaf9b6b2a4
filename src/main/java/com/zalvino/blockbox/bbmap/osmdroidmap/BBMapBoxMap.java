package com.zalvino.blockbox.bbmap.osmdroidmap;

import android.content.Context;
import android.view.ViewGroup;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbmap.exceptions.BBMapInitializationException;
import com.zalvino.blockbox.bbmap.exceptions.BBMissingTileSourceFileException;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * MapBox tile map that turns a MapBox v3 tile source name into four server base URLs for the
 * osmdroid online map.
 */
public class BBMapBoxMap extends BBOSMDroidXYOnlineMap {

	protected static final String TAG = BBMapBoxMap.class.getSimpleName();
	
    /**
     * Constructor using tile sources lists (for each tiles server)
     * @param tileSourceList
     * @param tileSourceHighDensityList
     */
    protected BBMapBoxMap(ViewGroup parentView, List<String> tileSourceList, List<String> tileSourceHighDensityList, boolean mapCachingEnabled,
			Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
    	// The URL lists are passed through unchanged, so each entry must already be a full base
    	// URL ending in "/".
    	super(parentView, tileSourceList, tileSourceHighDensityList, mapCachingEnabled, applicationContext);
	}
    
    /**
     * Constructor using tile sources base
     * @param tileSource
     * @param tileSourceHighDensity
     */
    protected BBMapBoxMap(ViewGroup parentView, String tileSource, String tileSourceHighDensity, boolean mapCachingEnabled,
			Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
    	
    	List<String> tileSourceList = new ArrayList<String>();
    	tileSourceList.add("http://a.tiles.mapbox.com/v3/" + tileSource + "/");
    	tileSourceList.add("http://b.tiles.mapbox.com/v3/" + tileSource + "/");
    	tileSourceList.add("http://c.tiles.mapbox.com/v3/" + tileSource + "/");
    	tileSourceList.add("http://d.tiles.mapbox.com/v3/" + tileSource + "/");
    	List<String> tileSourceHighDensityList = new ArrayList<String>();
    	// Without a high-density source the list stays empty rather than null, so initMap always
    	// receives a list.
    	if (tileSourceHighDensity != null) {
	    	tileSourceHighDensityList.add("http://a.tiles.mapbox.com/v3/" + tileSourceHighDensity + "/");
	    	tileSourceHighDensityList.add("http://b.tiles.mapbox.com/v3/" + tileSourceHighDensity + "/");
	    	tileSourceHighDensityList.add("http://c.tiles.mapbox.com/v3/" + tileSourceHighDensity + "/");
	    	tileSourceHighDensityList.add("http://d.tiles.mapbox.com/v3/" + tileSourceHighDensity + "/");
    	}
    	
    	// This constructor runs the parent's no-argument constructor implicitly, so setup happens
    	// here through initMap instead of through super(...).
    	initMap(parentView, tileSourceList, tileSourceHighDensityList, mapCachingEnabled, applicationContext);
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
    public static BBMapBoxMap initMapBoxMap(ViewGroup parentView, String tileSource, String tileSourceHighDensity, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
    	// Caching defaults to enabled.
    	return initMapBoxMap(parentView, tileSource, tileSourceHighDensity, true, applicationContext);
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
    	// No high-density source, and caching enabled.
    	return initMapBoxMap(parentView, tileSource, null, true, applicationContext);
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
    	// No high-density source. Only caching is chosen by the caller.
    	return initMapBoxMap(parentView, tileSource, null, mapCachingEnabled, applicationContext);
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
    	// Every overload ends here, and each call builds a new map. Construction exceptions reach
    	// the caller unchanged.
    	return new BBMapBoxMap(parentView, tileSource, tileSourceHighDensity, mapCachingEnabled, applicationContext);
    }
    
    /**
     * Preloads the MapBox tiles of the given tile source for the given bounding box and zoom range.
     * On error the callback is notified with a failed result.
     * @param context
     * @param callback
     */
    public static void preloadMapTileForTileSource(final Context context, String tileSource, double north, double east, double south, double west, int minZoom, int maxZoom, final IBBMapBoxPreloadMapTileCallback callback) {
    	// Any exception here, including one from building the downloader, is logged and reported
    	// as a failed callback. Nothing is thrown to the caller.
    	try {
    		List<String> tileSourceList = new ArrayList<String>();
        	tileSourceList.add("http://a.tiles.mapbox.com/v3/" + tileSource + "/");
        	tileSourceList.add("http://b.tiles.mapbox.com/v3/" + tileSource + "/");
        	tileSourceList.add("http://c.tiles.mapbox.com/v3/" + tileSource + "/");
        	tileSourceList.add("http://d.tiles.mapbox.com/v3/" + tileSource + "/");

        	ArrayList<MapTileModuleProviderBase> tileProvidersList = new ArrayList<MapTileModuleProviderBase>();
	        // XYTileSource with an empty name, no resource, zoom levels 1 to 19, 256-pixel tiles
	        // and ".png" appended to each tile path.
	        final XYTileSource xyTileSource = new XYTileSource("", null, 1, 19, 256, ".png", tileSourceList.toArray(new String[tileSourceList.size()]));
	        // The only module is a network downloader whose tiles go to the preloader's tile
	        // writer, so nothing is read from an existing cache or archive.
	        MapTileDownloader tileDownloader = new MapTileDownloader(xyTileSource, BBOSMDroidMapPreloader.getTileWriter(context), new NetworkAvailabliltyCheck(context));
	        tileProvidersList.add(tileDownloader);
	        
	        // Prepare the tile providers and sources
			final MapTileProviderArray tileProviders = new MapTileProviderArray(xyTileSource, null, tileProvidersList.toArray(new MapTileModuleProviderBase[tileProvidersList.size()]));
	        
	        // Start preloading the map tiles for the given bounding box
			BBOSMDroidMapPreloader.preloadMapTileForTileSource(context, tileProviders, north, east, south, west, minZoom, maxZoom, callback);
    	}
    	catch(Exception e) {
    		// The callback may be null. In that case the failure is only logged.
    		BBLog.error(TAG, "Error while trying to preload map tiles: ", e);
    		if (callback != null)
    			callback.onPreloadFinished(true);
    	}
    }
    
    /**
     * Deletes the preloaded map tiles
     * @param context
     */
    public static void clearPreloadedMapTiles(final Context context) {
    	// Removal is handled entirely by BBOSMDroidMapPreloader.
    	BBOSMDroidMapPreloader.clearPreloadedTiles(context);
    }
}
