/*
 * Builds an osmdroid map that downloads tiles from web URLs and, when caching is on, keeps them in
 * a tiles folder under the app's files directory. The static factories fill in defaults (a null
 * high-density list, caching enabled) and call the constructor, which passes everything to the
 * inherited initMap. The createBoundedMapView override insists that every source contains "http".
 * It then places an optional folder cache provider ahead of a downloader in a
 * MapTileProviderArray, so cached tiles are tried before the network, and wraps the array in a
 * bounded map view.
 */
package com.zalvino.blockbox.bbmap.osmdroidmap;

import android.content.Context;
import android.view.ViewGroup;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbmap.BBMapBoundingBox;
import com.zalvino.blockbox.bbmap.exceptions.BBMapInitializationException;
import com.zalvino.blockbox.bbmap.exceptions.BBMissingTileSourceFileException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.ShowingMapTileDownloader;
import org.osmdroid.tileprovider.modules.FolderMapTileProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.FolderTileWriter;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;

public class BBOSMDroidXYOnlineMap extends BBOSMDroidMap {

    protected final static String TAG = BBOSMDroidXYOnlineMap.class.getSimpleName();

    /**
     * Creates an object without running initMap, so no map view or tile sources are set up.
     */
    protected BBOSMDroidXYOnlineMap() {
    }

    protected BBOSMDroidXYOnlineMap(ViewGroup parentView, List<String> tileSourceList, List<String> tileSourceHighDensityList, boolean mapCachingEnabled, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
        BBLog.debug(TAG, 10, "BBOSMDroidXYOnlineMap called");
        initMap(parentView, tileSourceList, tileSourceHighDensityList, mapCachingEnabled, applicationContext);
    }

    /**
     * Fills in caching enabled.
     */
    public static BBOSMDroidXYOnlineMap initOSMDroidXYOnlineMap(ViewGroup parentView, List<String> tileSourceList, List<String> tileSourceHighDensityList, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
        BBLog.debug(TAG, 10, "initOSMDroidXYOnlineMap called");
        return initOSMDroidXYOnlineMap(parentView, tileSourceList, tileSourceHighDensityList, true, applicationContext);
    }

    /**
     * Fills in no high-density sources and caching enabled.
     */
    public static BBOSMDroidXYOnlineMap initOSMDroidXYOnlineMap(ViewGroup parentView, List<String> tileSourceList, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
        BBLog.debug(TAG, 10, "initOSMDroidXYOnlineMap called");
        return initOSMDroidXYOnlineMap(parentView, tileSourceList, null, true, applicationContext);
    }

    /**
     * Passes a null high-density list, whereas the filesystem map's single-path constructor builds
     * an empty one.
     */
    public static BBOSMDroidXYOnlineMap initOSMDroidXYOnlineMap(ViewGroup parentView, List<String> tileSourceList, boolean mapCachingEnabled, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
        BBLog.debug(TAG, 10, "initOSMDroidXYOnlineMap called");
        return initOSMDroidXYOnlineMap(parentView, tileSourceList, null, mapCachingEnabled, applicationContext);
    }

    public static BBOSMDroidXYOnlineMap initOSMDroidXYOnlineMap(ViewGroup parentView, List<String> tileSourceList, List<String> tileSourceHighDensityList, boolean mapCachingEnabled, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
        BBLog.debug(TAG, 10, "initOSMDroidXYOnlineMap called");
        return new BBOSMDroidXYOnlineMap(parentView, tileSourceList, tileSourceHighDensityList, mapCachingEnabled, applicationContext);
    }

    @Override
    protected BBOSMDroidBoundedMapView createBoundedMapView(List<String> tileSourceList, Context applicationContext, BBMapBoundingBox boundingBox) throws BBMapInitializationException {

        BBLog.debug(TAG, 10, "createBoundedMapView called");

        // Every source must contain "http" somewhere. A single local path rejects the whole list
        // before any provider exists.
        for (String tileSource : tileSourceList){
            if(!tileSource.contains("http")){
                throw new BBMapInitializationException("Error initializing: not all tile sources are online sources");
            }
        }

        // Shared by the cache provider and the downloader. It uses zoom 1 to 19, 256-pixel PNG
        // tiles and every source string as a base URL.
        final XYTileSource tileSource = new XYTileSource("", null, 1, 19,
                256, ".png", tileSourceList.toArray(new String[tileSourceList.size()]));

        // prepare the file system tile cache
        final List<MapTileModuleProviderBase> moduleProviders = new ArrayList<>();
        final DefaultResourceProxyImpl resourceProxy = new DefaultResourceProxyImpl(applicationContext);
        SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(applicationContext);
        File cachePath = null;
        IFilesystemCache tileWriter = null;
        // The cache folder is "tiles" inside the files directory of the inherited application
        // context. If that context is null, cachePath stays null.
        if(getApplicationContext() != null){
            cachePath = new File(getApplicationContext().getFilesDir(), "tiles");
        }

        // With caching off, no folder provider is added and tileWriter stays null, so the
        // downloader receives no writer. With caching on, the same folder is both the read source
        // and the write target.
        if(isMapCachingEnabled()){
            tileWriter = new FolderTileWriter(cachePath);
            FolderMapTileProvider fileSystemProvider = new FolderMapTileProvider(simpleReceiver, tileSource, cachePath, true);
            moduleProviders.add(fileSystemProvider);
        }

        // Create a download provider for the tiles missing from the file system cache
        final MapTileDownloader downloaderProvider = new ShowingMapTileDownloader(tileSource, tileWriter,
                new NetworkAvailabliltyCheck(applicationContext));
        // Added last, so the array reaches the downloader only after the folder cache, when one is
        // present.
        moduleProviders.add(downloaderProvider);
        final MapTileProviderArray tileProvider = new MapTileProviderArray(tileSource, null, moduleProviders.toArray(new MapTileModuleProviderBase[moduleProviders.size()]));

        // Create the map view with the file cache provider
        BoundingBoxE6 mapBoundingBox = null;
        // Same conversion as the offline map: BoundingBoxE6 takes north, east, south and west in
        // that order, and stays null when no box is given.
        if(boundingBox != null){
            mapBoundingBox = new BoundingBoxE6(boundingBox.getNorth(), boundingBox.getEast(), boundingBox.getSouth(), boundingBox.getWest());
        }
        return new BBOSMDroidBoundedMapView(mApplicationContext, 256, resourceProxy, tileProvider, null, mapBoundingBox, getMinZoom(), getMaxZoom());
    }

}
