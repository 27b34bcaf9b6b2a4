/*
 * Exposes static entry points that a Unity C# layer calls to build a map from one tile source,
 * optionally with a high-density source and a caching flag, and to preload or clear map tiles.
 * Each init overload posts a task to the Android main looper. That task reads the map parent view
 * and context from BBUnityReference, builds the map through BBMapBoxMapStatic, stores it in the
 * inherited static instance field and registers it as the map dummy position provider. Because the
 * work is posted, the call returns before the map exists, and failures show up only as logged
 * errors. The preload and clear calls run directly on the caller's thread.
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
import com.zalvino.blockbox.bbmap.osmdroidmap.BBMapBoxMap;
import com.zalvino.blockbox.bbmap.osmdroidmap.BBMapBoxMapStatic;
import com.zalvino.blockbox.bbmap.osmdroidmap.IBBMapBoxPreloadMapTileCallback;

public class BBMapBoxMapUnity extends BBMapStatic {

    /**
     * Log tag shared by every debug and error entry in this class.
     */
    protected static final String TAG = BBMapBoxMapUnity.class.getSimpleName();

    // This method must be called from Unity C#
    public static void initMapBoxMap(final String tileSource, final String tileSourceHighDensity) {
        BBLog.debug(TAG, 10, "initMapBoxMap called");
                // Android views must be touched on the main thread, so the build is posted to the
                // main looper; this method returns before the task runs, so instance cannot be
                // read right after the call.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // Parent view and context are read when the task runs, not when the method
                        // was called, so they reflect whatever BBUnityReference holds at that
                        // moment.
                        ViewGroup parentView = BBUnityReference.getMapParentView();
                        Context applicationContext = BBUnityReference.getContext();
                        try {
                            // If this call throws, the assignment is skipped and instance keeps
                            // its previous value.
                            instance = BBMapBoxMapStatic.initMapBoxMap(parentView, tileSource, tileSourceHighDensity, applicationContext);
                            // Registration sits after the assignment in the same try, so a map
                            // that failed to build is not registered as the position provider.
                            BBUnityReference.setMapDummyPositionProvider(instance);
                        } catch (BBMissingTileSourceFileException tsfee) {
                            // Every catch branch only logs, so Unity receives no signal that
                            // initialization failed.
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
    public static void initMapBoxMap(final String tileSource) {

        BBLog.debug(TAG, 10, "initMapBoxMap called");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ViewGroup parentView = BBUnityReference.getMapParentView();
                Context applicationContext = BBUnityReference.getContext();
                try {
                    // Single-source variant: no high-density source and no caching flag are
                    // passed; the rest of the flow matches the overload above.
                    instance = BBMapBoxMapStatic.initMapBoxMap(parentView, tileSource, applicationContext);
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

    // This method must be called from Unity C#
    public static void initMapBoxMap(final String tileSource, final boolean mapCachingEnabled) {

        BBLog.debug(TAG, 10, "initMapBoxMap called");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ViewGroup parentView = BBUnityReference.getMapParentView();
                Context applicationContext = BBUnityReference.getContext();
                try {
                    // The caching flag is forwarded as given, with no high-density source.
                    instance = BBMapBoxMapStatic.initMapBoxMap(parentView, tileSource, mapCachingEnabled, applicationContext);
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

    // This method must be called from Unity C#
    public static void initMapBoxMap(final String tileSource, final String tileSourceHighDensity, final boolean mapCachingEnabled) {

        BBLog.debug(TAG, 10, "initMapBoxMap called");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ViewGroup parentView = BBUnityReference.getMapParentView();
                Context applicationContext = BBUnityReference.getContext();
                try {
                    // Both tile sources and the caching flag are forwarded unchanged.
                    instance = BBMapBoxMapStatic.initMapBoxMap(parentView, tileSource, tileSourceHighDensity, mapCachingEnabled, applicationContext);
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

    // This method must be called from Unity C#
    public static void preloadMapTileForTileSource(String tileSource, double north, double east, double south, double west, int minZoom, int maxZoom, IBBMapBoxPreloadMapTileCallback callback) {
        // Unlike the init overloads, this runs on the calling thread with no main-looper post; the
        // north, east, south and west bounds, the minZoom to maxZoom range and the callback are
        // handed to BBMapBoxMap unchanged.
        Context applicationContext = BBUnityReference.getContext();
        BBMapBoxMap.preloadMapTileForTileSource(applicationContext, tileSource, north, east, south, west, minZoom, maxZoom, callback);
    }

    // This method must be called from Unity C#
    public static void clearPreloadedMapTiles() {
        Context applicationContext = BBUnityReference.getContext();
        // Also runs on the calling thread; it uses only the context and does not read or change
        // instance.
        BBMapBoxMap.clearPreloadedMapTiles(applicationContext);
    }
}
