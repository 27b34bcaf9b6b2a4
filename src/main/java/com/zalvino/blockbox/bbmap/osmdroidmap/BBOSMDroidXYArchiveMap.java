/*
 * An osmdroid map that takes its tiles only from local archive files. The constructors turn one or
 * more archive paths into lists and pass them to the inherited initMap. This class supplies
 * createBoundedMapView as its override of the base hook. The assets entry points first copy the
 * archives into app storage. createBoundedMapView rejects any path containing "http", opens each
 * path as an archive and serves them all through a single archive provider. That provider's tile
 * source is fixed to zooms 1–19 with 256-pixel ".png" tiles, and the view can be limited to an
 * optional bounding box.
 */
package com.zalvino.blockbox.bbmap.osmdroidmap;

import android.content.Context;
import android.view.ViewGroup;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbmap.BBMapBoundingBox;
import com.zalvino.blockbox.bbmap.exceptions.BBMapInitializationException;
import com.zalvino.blockbox.bbmap.exceptions.BBMissingTileSourceFileException;
import com.zalvino.blockbox.bbmap.util.BBMapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;

public class BBOSMDroidXYArchiveMap extends BBOSMDroidMap {
	protected static final String TAG = BBOSMDroidXYArchiveMap.class.getSimpleName();

	protected BBOSMDroidXYArchiveMap(ViewGroup parentView, List<String> tileSourceList, List<String> tileSourceHighDensityList, Context applicationContext)
			throws BBMissingTileSourceFileException,
			BBMapInitializationException {
		super();
		BBLog.debug(TAG, 10, "BBOSMDroidXYArchiveMap called");
		initMap(parentView, tileSourceList, tileSourceHighDensityList, false, applicationContext);
	}
	
	/**
	 * Wraps the single paths into lists; when the high-density path is null, the high-density list
	 * stays empty.
	 */
	protected BBOSMDroidXYArchiveMap(ViewGroup parentView, String tileSource, String tileSourceHighDensity, Context applicationContext)
			throws BBMissingTileSourceFileException, BBMapInitializationException {
		super();
		List<String>tileSourceList = new ArrayList<String>();
		tileSourceList.add(tileSource);
		List<String>tileSourceHighDensityList = new ArrayList<String>();
		if (tileSourceHighDensity != null) {
			tileSourceHighDensityList.add(tileSourceHighDensity);
		}
		initMap(parentView, tileSourceList, tileSourceHighDensityList, false, applicationContext);
	}
	
	protected static BBOSMDroidXYArchiveMap initOSMDroidXYArchiveMap(ViewGroup parentView, String tileSource, String tileSourceHighDensity, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
		BBLog.debug(TAG, 10, "initOSMDroidXYArchiveMap called");
		return new BBOSMDroidXYArchiveMap(parentView, tileSource, tileSourceHighDensity, applicationContext);
	}
	
	/**
	 * Shortcut with no high-density source.
	 */
	protected static BBOSMDroidXYArchiveMap initOSMDroidXYArchiveMap(ViewGroup parentView, String tileSource, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
		BBLog.debug(TAG, 10, "initOSMDroidXYArchiveMap called");
		return initOSMDroidXYArchiveMap(parentView, tileSource, null, applicationContext);
	}
	
 	/** 
	 * This initialize a map from an archive file stored in the assets folder. Because we cannot load an archive from assets folder, 
	 * we first have to copy the file to a "real" folder and from there, 
	 * load it as a regular archive map.
	 * 
	 * If you have to use a map archive source stored in the assets folder, call this init
	 * 
	 * @param parentView
	 * @param filePathAndNameInAssetsFolder
	 * @param filePathAndNameInAssetsFolderHighDensity
	 * @param applicationContext
	 * @throws BBMissingTileSourceFileException
	 * @throws BBMapInitializationException 
	 */
	public static BBOSMDroidXYArchiveMap initOSMDroidXYArchiveMapFromAssetsFolder(ViewGroup parentView, String filePathAndNameInAssetsFolder, String filePathAndNameInAssetsFolderHighDensity, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
		
		BBLog.debug(TAG, 10, "initOSMDroidXYArchiveMap called");
		
		// Either replaced by the copied path or left behind when the copy throws, so the empty
		// string never reaches initialization.
		String tileSource = "";
		String tileSourceHighDensity = null;
		 // copy map archive file from assets folder to our app dir
		try {
			tileSource = BBMapUtil.copyMapFromAssets(filePathAndNameInAssetsFolder, applicationContext);
		} 
		catch (Exception e) {
			BBLog.error(TAG, "Unable to copy map archive file from assets folder to app directory", e);
			throw new BBMapInitializationException("Unable to copy map archive file from assets folder to app directory: " + e.getMessage());
		} 
						
		// A failed high-density copy is only logged. Initialization continues with a null
		// high-density source, and only the standard archive is used.
		if (filePathAndNameInAssetsFolderHighDensity != null) {
			try {
				tileSourceHighDensity = BBMapUtil.copyMapFromAssets(filePathAndNameInAssetsFolderHighDensity, applicationContext);
			}
			catch (Exception e) {
				BBLog.error(TAG, "Unable to copy map high density archive file from assets folder to app directory", e);
			}
		}
		
		return initOSMDroidXYArchiveMap(parentView, tileSource, tileSourceHighDensity, applicationContext);
	}
	
	/**
	 * Same as the four-argument version, without a high-density asset.
	 */
	public static BBOSMDroidXYArchiveMap initOSMDroidXYArchiveMapFromAssetsFolder(ViewGroup parentView, String filePathAndNameInAssetsFolder, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
		
		return initOSMDroidXYArchiveMapFromAssetsFolder(parentView, filePathAndNameInAssetsFolder, null, applicationContext);
	}
	
	@Override
	protected BBOSMDroidBoundedMapView createBoundedMapView(List<String> tileSourceList, Context applicationContext, BBMapBoundingBox boundingBox)
			throws BBMissingTileSourceFileException, BBMapInitializationException {
		
		BBLog.debug(TAG, 10, "createBoundedMapView called");
		
		//---------- Check tile sources on server are not used
 		for (String tileSource : tileSourceList) {
			 // A plain substring test: any path that contains "http" anywhere, even a local file
			 // name, aborts initialization.
			 if (tileSource.contains("http")) {
				 throw new BBMapInitializationException("Error initializing: not all tile sources are offline sources");
			 }
		 }
		
		//----------- Initialize map
		final XYTileSource tileSourceRenderer = new XYTileSource("", null, 1, 19, 256, ".png", 
				tileSourceList.toArray(new String[tileSourceList.size()]));
		//----------- Create tile providers list
		ArrayList<MapTileModuleProviderBase> tileProvidersList = new ArrayList<MapTileModuleProviderBase>();	
		DefaultResourceProxyImpl resourceProxy = new DefaultResourceProxyImpl(applicationContext);

		SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(applicationContext);
		// One archive per path, in the same order as tileSourceList.
		IArchiveFile[] files = new IArchiveFile[tileSourceList.size()];; 
	   for (int i = 0; i < tileSourceList.size(); i++) {
			String fileURI = tileSourceList.get(i);
	   	final File f = new File(fileURI);
			files[i] = ArchiveFileFactory.getArchiveFile(f);
	   }

		// The provider reads tiles from all the archives. The tile source it is given declares the
		// zoom range, tile size and extension, and the path list is passed to that source as its
		// base URLs.
		MapTileFileArchiveProvider archiveProvider = new MapTileFileArchiveProvider(simpleReceiver, tileSourceRenderer, files);
		tileProvidersList.add(archiveProvider);

		// The provider array holds only the archive provider, so no network module is involved.
		MapTileProviderArray tileProviders =
				new MapTileProviderArray(tileSourceRenderer, null, tileProvidersList.toArray(new MapTileModuleProviderBase[tileProvidersList.size()]));
		
		// Stays null when no bounding box is given; the view is then created without bounds.
		BoundingBoxE6 mapBoundingBox = null;
		if (boundingBox != null) {
			mapBoundingBox = new BoundingBoxE6(boundingBox.getNorth(), boundingBox.getEast(), boundingBox.getSouth(), boundingBox.getWest());
					
		}
				
		// Tile size 256 matches the tile source above. The view uses the inherited
		// mApplicationContext field, not the applicationContext parameter, and takes its zoom
		// limits from the base class getters.
		return new BBOSMDroidBoundedMapView(mApplicationContext, 256, resourceProxy, tileProviders,	null, mapBoundingBox, getMinZoom(), getMaxZoom());
		
	}
	   
}
