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
import org.osmdroid.tileprovider.modules.FolderMapTileProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;

public class BBOSMDroidXYFilesystemMap extends BBOSMDroidMap {

    protected final static String TAG = BBOSMDroidXYFilesystemMap.class.getSimpleName();

    /**
     * Takes ready-made lists of regular and high-density sources. Caching is always passed as
     * false here, since every source must be local.
     */
    protected BBOSMDroidXYFilesystemMap(ViewGroup parentView, List<String> tileSourceList, List<String> tileSourceHighDensityList, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
        BBLog.debug(TAG, 10, "BBOSMDroidXYFilesystemMap called");
        initMap(parentView, tileSourceList, tileSourceHighDensityList, false, applicationContext);

    }

    protected BBOSMDroidXYFilesystemMap(ViewGroup parentView, String filePathInAssetsFolder, String filePathInAssetsFolderHighDensity, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
        BBLog.debug(TAG, 10, "BBOSMDroidXYFilesystemMap called");
        // Wraps the single path in a one-element list. A null high-density path leaves that list
        // empty rather than null, so initMap receives two non-null lists from this constructor.
        List<String> tileSourceList = new ArrayList<>();
        tileSourceList.add(filePathInAssetsFolder);
        List<String> tileSourceHighDensityList = new ArrayList<>();
        if (filePathInAssetsFolderHighDensity != null) {
            tileSourceHighDensityList.add(filePathInAssetsFolderHighDensity);
        }
        initMap(parentView, tileSourceList, tileSourceHighDensityList, false, applicationContext);

    }

    protected static BBOSMDroidXYFilesystemMap initOSMDroidXYFilesystemMap(ViewGroup parentView, String filePathInAssetsFolder, String filePathInAssetsFolderHighDensity, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
        BBLog.debug(TAG, 10, "initOSMDroidXYFilesystemMap called");
        return new BBOSMDroidXYFilesystemMap(parentView, filePathInAssetsFolder, filePathInAssetsFolderHighDensity, applicationContext);
    }

    /**
     * Same as the four-argument factory with no high-density source, which ends up as an empty
     * high-density list.
     */
    protected static BBOSMDroidXYFilesystemMap initOSMDroidXYFilesystemMap(ViewGroup parentView, String filePathInAssetsFolder, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
        BBLog.debug(TAG, 10, "initOSMDroidXYFilesystemMap called");
        return initOSMDroidXYFilesystemMap(parentView, filePathInAssetsFolder, null, applicationContext);
    }

    public static BBOSMDroidXYFilesystemMap initOSMDroidXYFilesystemMapFromAssetsFolder(ViewGroup parentView, String path, String pathHighDensity, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
        BBLog.debug(TAG, 10, "initOSMDroidXYFilesystemMapFromAssetsFolder called");
        String tileSource;
        String tileSourceHighDensity = null;
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        tileSource = "file:///android_asset/" + path;

        if (pathHighDensity != null) {
            if (pathHighDensity.startsWith("/")) {
                pathHighDensity = pathHighDensity.substring(1);
            }
            tileSourceHighDensity = "file:///android_asset/" + pathHighDensity;
        }
        return initOSMDroidXYFilesystemMap(parentView, tileSource, tileSourceHighDensity, applicationContext);
    }

    public static BBOSMDroidXYFilesystemMap initOSMDroidXYFilesystemMapFromAssetsFolder(ViewGroup parentView, String path, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
        BBLog.debug(TAG, 10, "initOSMDroidXYFilesystemMapFromAssetsFolder called");
        return initOSMDroidXYFilesystemMapFromAssetsFolder(parentView, path, null, applicationContext);
    }

    @Override
    protected BBOSMDroidBoundedMapView createBoundedMapView(List<String> tileSourceList, Context applicationContext, BBMapBoundingBox boundingBox) throws BBMissingTileSourceFileException, BBMapInitializationException {

        BBLog.debug(TAG, 10, "createBoundedMapView called");

        // Every source must be offline. A single entry containing "http" anywhere, even inside a
        // folder name, aborts setup before any provider is built.
        for (String tileSource : tileSourceList) {
            if (tileSource.contains("http")) {
                throw new BBMapInitializationException("Error initializing: not all tile sources are offline sources");
            }
        }

        // One tile source is shared by all folder providers. It uses zoom levels 1 to 19,
        // 256-pixel tiles and the .png extension, with every source string passed as a base URL.
        final XYTileSource tileSource = new XYTileSource("", null, 1, 19,
                256, ".png", tileSourceList.toArray(new String[tileSourceList.size()]));

        final ArrayList<MapTileModuleProviderBase> moduleProviders = new ArrayList<>();
        final DefaultResourceProxyImpl resourceProxy = new DefaultResourceProxyImpl(applicationContext);
        SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(applicationContext);

        // Create a file system tile provider for each one of the single files
        for (int i = 0; i < tileSourceList.size(); i++) {

            String sourceFileStringUri = tileSourceList.get(i);
            // The source string becomes the File path exactly as given, with nothing stripped or
            // resolved.
            File sourceFile = new File(sourceFileStringUri);
            FolderMapTileProvider fileSystemProvider = new FolderMapTileProvider(simpleReceiver, tileSource, sourceFile, false);
            moduleProviders.add(fileSystemProvider);
        }

        // osmdroid asks the providers in array order, so a tile found in an earlier source is used
        // before later ones are consulted. The null argument gives the array no register receiver.
        final MapTileProviderArray tileProvider = new MapTileProviderArray(tileSource, null, moduleProviders.toArray(new MapTileModuleProviderBase[moduleProviders.size()]));

        // Create the map view with the file system providers
        BoundingBoxE6 mapBoundingBox = null;
        // Converts the library's box to osmdroid's BoundingBoxE6, whose constructor takes north,
        // east, south and west in that order. With no box, the view receives null.
        if(boundingBox != null){
            mapBoundingBox = new BoundingBoxE6(boundingBox.getNorth(), boundingBox.getEast(), boundingBox.getSouth(), boundingBox.getWest());
        }
        // The tile size of 256 matches the tile source. Zoom limits come from the inherited
        // getMinZoom and getMaxZoom, and the view is built with the inherited mApplicationContext
        // rather than the applicationContext parameter.
        return new BBOSMDroidBoundedMapView(mApplicationContext, 256, resourceProxy, tileProvider, null, mapBoundingBox, getMinZoom(), getMaxZoom());
    }

}
