/*
 * Static facade that builds an asset-backed archive map, stores it in the inherited instance field
 * of BBMapStatic and returns it with its concrete type. Each call replaces the stored map.
 */
package com.zalvino.blockbox.bbmap.osmdroidmap;

import android.content.Context;
import android.view.ViewGroup;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbmap.BBMapStatic;
import com.zalvino.blockbox.bbmap.exceptions.BBMapInitializationException;
import com.zalvino.blockbox.bbmap.exceptions.BBMissingTileSourceFileException;

public class BBOSMDroidXYArchiveMapStatic extends BBMapStatic {
	protected static final String TAG = BBOSMDroidXYArchiveMapStatic.class.getSimpleName();

	public static BBOSMDroidXYArchiveMap initOSMDroidXYArchiveMapFromAssetsFolder(ViewGroup parentView, String filePathAndNameInAssetsFolder, String filePathAndNameInAssetsFolderHighDensity, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
		BBLog.debug(TAG, 10, "initOSMDroidXYArchiveMap called");

		// Assigned only after creation succeeds, so if creation throws, the previous instance
		// remains.
		instance = BBOSMDroidXYArchiveMap.initOSMDroidXYArchiveMapFromAssetsFolder(parentView, filePathAndNameInAssetsFolder, filePathAndNameInAssetsFolderHighDensity, applicationContext);
		return (BBOSMDroidXYArchiveMap)instance;
	}

	public static BBOSMDroidXYArchiveMap initOSMDroidXYArchiveMapFromAssetsFolder(ViewGroup parentView, String filePathAndNameInAssetsFolder, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
		
		// Two-argument variant that creates the map without a high-density asset.
		instance = BBOSMDroidXYArchiveMap.initOSMDroidXYArchiveMapFromAssetsFolder(parentView, filePathAndNameInAssetsFolder, applicationContext);
		return (BBOSMDroidXYArchiveMap)instance;
	}

}
