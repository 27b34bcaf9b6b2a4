/*
 * Exposes the app version, orientation and locale to Unity as static calls with no arguments. Each
 * one fetches the current Android Context from BBUnityReference, hands it to the matching BBApp
 * method and returns that result unchanged. Any Exception from either step is logged under TAG and
 * turned into an empty string, so an Exception does not propagate back to Unity.
 */
package com.zalvino.blockbox.bbsystem.unity;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bbsystem.BBApp;

/*
* BBAppUnity class helps get core information about application from Unity3D.
*/

public class BBAppUnity {
    protected static final String TAG = BBAppUnity.class.getSimpleName();

    /*
    * Detect application version.
    */
    public static String getVersion(){
        try {
            Context context = BBUnityReference.getContext();
            return BBApp.getVersion(context);
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getVersion ", e);
            // An empty string marks failure here and in getOrientation and getLocale, and the
            // cause is recorded only in the log.
            return "";
        }
    }

    /*
	* Detect device current device orientation.
	*/
    public static String getOrientation(){
        try {
            Context context = BBUnityReference.getContext();
            return BBApp.getOrientation(context);
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getOrientation ", e);
            return "";
        }
    }

    /*
    * Detect application locale.
    */
    public static String getLocale(){
        try {
            Context context = BBUnityReference.getContext();
            return BBApp.getLocale(context);
        } catch (Exception e) {
            BBLog.error(TAG, "Exception while calling getLocale ", e);
            return "";
        }
    }
}
