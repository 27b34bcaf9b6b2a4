/*
 * Lets Unity C# build a map from an archive path in the app's assets folder, with or without a
 * separate high-density path. Both overloads post a task to the Android main looper. That task
 * reads the parent view and context from BBUnityReference, builds the map through
 * BBOSMDroidXYArchiveMapStatic, stores it in the inherited static instance field and registers it
 * as the map dummy position provider. The call returns before the map exists, and any exception is
 * only logged, leaving instance as it was.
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
import com.zalvino.blockbox.bbmap.osmdroidmap.BBOSMDroidXYArchiveMapStatic;

public class BBOSMDroidXYArchiveMapUnity extends BBMapStatic {

    /**
     * Log tag shared by the debug and error entries in this class.
     */
    protected static final String TAG = BBOSMDroidXYArchiveMapUnity.class.getSimpleName();

    // This method must be called from Unity C#
    public static void initOSMDroidXYArchiveMapFromAssetsFolder(final String filePathAndNameInAssetsFolder, final String filePathAndNameInAssetsFolderHighDensity) {
        BBLog.debug(TAG, 10, "initOSMDroidXYArchiveMap called");
        // Posted so the view work runs on the main thread; the method itself returns at once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ViewGroup parentView = BBUnityReference.getMapParentView();
                Context applicationContext = BBUnityReference.getContext();
                try {
                    // Both paths are passed as given; if this throws, neither the assignment nor
                    // the provider registration happens.
                    instance = BBOSMDroidXYArchiveMapStatic.initOSMDroidXYArchiveMapFromAssetsFolder(parentView, filePathAndNameInAssetsFolder, filePathAndNameInAssetsFolderHighDensity, applicationContext);
                    BBUnityReference.setMapDummyPositionProvider(instance);
                } catch (BBMissingTileSourceFileException tsfee) {
                    // Each catch branch only logs, so Unity is not told that initialization
                    // failed.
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
    public static void initOSMDroidXYArchiveMapFromAssetsFolder(final String filePathAndNameInAssetsFolder) {
        // Same flow as the two-path overload, but with a single archive path and no high-density
        // path.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ViewGroup parentView = BBUnityReference.getMapParentView();
                Context applicationContext = BBUnityReference.getContext();
                try {
                    // On failure instance keeps its earlier value and no provider is registered.
                    instance = BBOSMDroidXYArchiveMapStatic.initOSMDroidXYArchiveMapFromAssetsFolder(parentView, filePathAndNameInAssetsFolder, applicationContext);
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
