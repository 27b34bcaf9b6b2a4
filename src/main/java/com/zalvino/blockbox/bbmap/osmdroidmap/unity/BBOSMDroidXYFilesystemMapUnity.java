/*
 * Lets Unity C# build a map from a path in the app's assets folder, with or without a separate
 * high-density path. Each overload posts a task to the Android main looper. That task reads the
 * parent view and context from BBUnityReference, builds the map through
 * BBOSMDroidXYFilesystemMapStatic, stores it in the inherited static instance field and registers
 * it as the map dummy position provider. The call returns before the map exists, and any exception
 * is only logged, leaving instance unchanged.
 */
package com.zalvino.blockbox.bbmap.osmdroidmap.unity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bbmap.BBMapStatic;
import com.zalvino.blockbox.bbmap.exceptions.BBMapInitializationException;
import com.zalvino.blockbox.bbmap.exceptions.BBMissingTileSourceFileException;
import com.zalvino.blockbox.bbmap.osmdroidmap.BBOSMDroidXYFilesystemMapStatic;

public class BBOSMDroidXYFilesystemMapUnity extends BBMapStatic {

    /**
     * Log tag shared by the debug and error entries in this class.
     */
    protected static final String TAG = BBOSMDroidXYFilesystemMapUnity.class.getSimpleName();

    // This method must be called from Unity C#
    public static void initOSMDroidXYFilesystemMapFromAssetsFolder(final String filePathInAssetsFolder, final String filePathInAssetsFolderHighDensity) {
        BBLog.debug(TAG, 10, "initOSMDroidXYFilesystemMapFromAssetsFolder called");
        // Posted so the view work runs on the main thread; the method returns before the map is
        // built.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ViewGroup parentView = BBUnityReference.getMapParentView();
                Context applicationContext = BBUnityReference.getContext();
                try {
                    // Both paths are forwarded as given; a throw here skips the assignment and the
                    // registration that follows.
                    instance = BBOSMDroidXYFilesystemMapStatic.initOSMDroidXYFilesystemMapFromAssetsFolder(parentView, filePathInAssetsFolder, filePathInAssetsFolderHighDensity, applicationContext);
                    BBUnityReference.setMapDummyPositionProvider(instance);
                } catch (BBMissingTileSourceFileException tsfee) {
                    // Every catch branch only logs, so Unity gets no failure signal.
                    BBLog.error(TAG, "Error while initializing map", tsfee);
                } catch (BBMapInitializationException mie) {
                    BBLog.error(TAG, "Error while initializing map", mie);
                } catch (Exception e) {
                    BBLog.error(TAG, "Error while initializing map", e);
                }
            }
        });
    }

    // This method must be called from Unity C#
    public static void initOSMDroidXYFilesystemMapFromAssetsFolder(final String filePathInAssetsFolder) {
        BBLog.debug(TAG, 10, "initOSMDroidXYFilesystemMapFromAssetsFolder called");
        // Same posted flow as above, with one path and no high-density path.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ViewGroup parentView = BBUnityReference.getMapParentView();
                Context applicationContext = BBUnityReference.getContext();
                try {
                    // If this throws, instance keeps its earlier value and no provider is
                    // registered.
                    instance = BBOSMDroidXYFilesystemMapStatic.initOSMDroidXYFilesystemMapFromAssetsFolder(parentView, filePathInAssetsFolder, applicationContext);
                    BBUnityReference.setMapDummyPositionProvider(instance);
                } catch (BBMissingTileSourceFileException tsfee) {
                    BBLog.error(TAG, "Error while initializing map", tsfee);
                } catch (BBMapInitializationException mie) {
                    BBLog.error(TAG, "Error while initializing map", mie);
                } catch (Exception e) {
                    BBLog.error(TAG, "Error while initializing map", e);
                }
            }
        });
    }

}
