/*
 * Static entry points that create an asset-folder offline map and remember it in the instance
 * field inherited from BBMapStatic. Each method delegates to the matching
 * BBOSMDroidXYFilesystemMap factory, stores the result and returns it cast back. The cast cannot
 * fail because an object of that type was just stored. If creation throws, the assignment never
 * happens and instance keeps its previous value.
 */
package com.zalvino.blockbox.bbmap.osmdroidmap;

import android.content.Context;
import android.view.ViewGroup;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbmap.BBMapStatic;
import com.zalvino.blockbox.bbmap.exceptions.BBMapInitializationException;
import com.zalvino.blockbox.bbmap.exceptions.BBMissingTileSourceFileException;

public class BBOSMDroidXYFilesystemMapStatic extends BBMapStatic {

    protected final static String TAG = BBOSMDroidXYFilesystemMapStatic.class.getSimpleName();

    public static BBOSMDroidXYFilesystemMap initOSMDroidXYFilesystemMapFromAssetsFolder(ViewGroup parentView, String path, String pathHighDensity, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
        BBLog.debug(TAG, 10, "initOSMDroidXYFilesystemMapFromAssetsFolder called");
        instance = BBOSMDroidXYFilesystemMap.initOSMDroidXYFilesystemMapFromAssetsFolder(parentView, path, pathHighDensity, applicationContext);
        return (BBOSMDroidXYFilesystemMap) instance;
    }

    public static BBOSMDroidXYFilesystemMap initOSMDroidXYFilesystemMapFromAssetsFolder(ViewGroup parentView, String path, Context applicationContext) throws BBMissingTileSourceFileException, BBMapInitializationException {
        BBLog.debug(TAG, 10, "initOSMDroidXYFilesystemMapFromAssetsFolder called");
        instance = BBOSMDroidXYFilesystemMap.initOSMDroidXYFilesystemMapFromAssetsFolder(parentView, path, applicationContext);
        return (BBOSMDroidXYFilesystemMap) instance;
    }

}
