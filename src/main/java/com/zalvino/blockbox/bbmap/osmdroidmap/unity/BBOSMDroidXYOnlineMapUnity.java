/*
 * Lets Unity C# build an online map from a list of tile source strings, optionally with a
 * high-density list and a caching flag. Each List overload posts a task to the Android main
 * looper. That task reads the parent view and context from BBUnityReference, calls
 * BBOSMDroidXYOnlineMapStatic, stores the result in the inherited static instance field and
 * registers it as the map dummy position provider. The Array overloads copy String arrays into
 * ArrayLists and delegate to the List overload with the same arguments. Overloads without a
 * caching flag pass true, and those without a high-density list pass null.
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
import com.zalvino.blockbox.bbmap.osmdroidmap.BBOSMDroidXYOnlineMapStatic;

import java.util.ArrayList;
import java.util.List;

public class BBOSMDroidXYOnlineMapUnity extends BBMapStatic {

    /**
     * Log tag shared by the debug and error entries in this class.
     */
    protected static final String TAG = BBOSMDroidXYOnlineMapUnity.class.getSimpleName();

    // This method must be called from Unity C#
    public static void initOSMDroidXYOnlineMap(final List<String> tileSourceList, final List<String> tileSourceHighDensityList) {
        BBLog.debug(TAG, 10, "initOSMDroidXYOnlineMap called");
                // Posted so the view work runs on the main thread; the method returns before the
                // map exists.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        ViewGroup parentView = BBUnityReference.getMapParentView();
                        Context applicationContext = BBUnityReference.getContext();
                        try {
                            // Caching is fixed to true here. The Runnable holds the list
                            // references, so any change to the lists before the task runs is seen
                            // by the build.
                            instance = BBOSMDroidXYOnlineMapStatic.initOSMDroidXYOnlineMap(parentView, tileSourceList, tileSourceHighDensityList, true, applicationContext);
                            // Only reached when the build returned without throwing; otherwise
                            // instance keeps its previous value.
                            BBUnityReference.setMapDummyPositionProvider(instance);
                        } catch (BBMissingTileSourceFileException tsfee) {
                            // Every catch branch only logs, so Unity gets no signal that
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
    public static void initOSMDroidXYOnlineMapArray(final String[] tileSourceList, final String[] tileSourceHighDensityList) {
        // Copies the array element by element in order, so {"a", "b"} becomes [a, b]. A null array
        // throws NullPointerException here, on the calling thread and before anything is posted.
        // An empty array gives an empty list.
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < tileSourceList.length; i++){
            list.add(tileSourceList[i]);
        }
        // Built separately from the first list, so the two arrays may differ in length; nothing
        // here checks that their sizes match.
        List<String> listHighDensity = new ArrayList<String>();
        for (int i = 0; i < tileSourceHighDensityList.length; i++){
            listHighDensity.add(tileSourceHighDensityList[i]);
        }
        // Delegates to the List overload, which fixes caching to true.
        initOSMDroidXYOnlineMap(list, listHighDensity);

    }

    // This method must be called from Unity C#
    public static void initOSMDroidXYOnlineMap(final List<String> tileSourceList) {

        BBLog.debug(TAG, 10, "initOSMDroidXYOnlineMap called");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ViewGroup parentView = BBUnityReference.getMapParentView();
                Context applicationContext = BBUnityReference.getContext();
                try {
                    // null means no high-density list, and caching is fixed to true.
                    instance = BBOSMDroidXYOnlineMapStatic.initOSMDroidXYOnlineMap(parentView, tileSourceList, null, true, applicationContext);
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
    public static void initOSMDroidXYOnlineMapArray(final String[] tileSourceList) {
        // Same copy as the two-array variant: order is kept, and null elements are copied as they
        // are.
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < tileSourceList.length; i++){
            list.add(tileSourceList[i]);
        }
        // Ends up posting a build with a null high-density list and caching on.
        initOSMDroidXYOnlineMap(list);
    }

    // This method must be called from Unity C#
    public static void initOSMDroidXYOnlineMap(final List<String> tileSourceList, final boolean mapCachingEnabled) {

        BBLog.debug(TAG, 10, "initOSMDroidXYOnlineMap called");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ViewGroup parentView = BBUnityReference.getMapParentView();
                Context applicationContext = BBUnityReference.getContext();
                try {
                    // The caller chooses caching here; the high-density list is still null.
                    instance = BBOSMDroidXYOnlineMapStatic.initOSMDroidXYOnlineMap(parentView, tileSourceList, null, mapCachingEnabled, applicationContext);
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
    public static void initOSMDroidXYOnlineMapArray(final String[] tileSourceList, final boolean mapCachingEnabled) {
        // Copies the array in order before delegating; a null array fails here before any task is
        // posted.
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < tileSourceList.length; i++){
            list.add(tileSourceList[i]);
        }
        // Forwards the caller's caching flag unchanged.
        initOSMDroidXYOnlineMap(list, mapCachingEnabled);
    }

    // This method must be called from Unity C#
    public static void initOSMDroidXYOnlineMap(final List<String> tileSourceList, final List<String> tileSourceHighDensityList, final boolean mapCachingEnabled) {
        BBLog.debug(TAG, 10, "initOSMDroidXYOnlineMap called");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ViewGroup parentView = BBUnityReference.getMapParentView();
                Context applicationContext = BBUnityReference.getContext();
                try {
                    // Both lists and the caching flag are passed through unchanged.
                    instance = BBOSMDroidXYOnlineMapStatic.initOSMDroidXYOnlineMap(parentView, tileSourceList, tileSourceHighDensityList, mapCachingEnabled, applicationContext);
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
    public static void initOSMDroidXYOnlineMapArray(final String[] tileSourceList, final String[] tileSourceHighDensityList, final boolean mapCachingEnabled) {
        // The two arrays are copied into independent lists; as in the other Array overloads, a
        // null array throws before anything is posted.
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < tileSourceList.length; i++){
            list.add(tileSourceList[i]);
        }
        List<String> listHighDensity = new ArrayList<String>();
        for (int i = 0; i < tileSourceHighDensityList.length; i++){
            listHighDensity.add(tileSourceHighDensityList[i]);
        }
        // Delegates to the full List overload, which also forwards mapCachingEnabled.
        initOSMDroidXYOnlineMap(list, listHighDensity, mapCachingEnabled);
    }

}
