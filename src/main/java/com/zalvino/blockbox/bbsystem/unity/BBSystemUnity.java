package com.zalvino.blockbox.bbsystem.unity;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bbsystem.BBSystem;

import java.util.Map;

/*
* BBSystemUnity class helps get information about full system state from Unity3D.
*/

public class BBSystemUnity {
    /**
     * Log tag for this class; the simple name keeps log lines short.
     */
    protected static final String TAG = BBSystemUnity.class.getSimpleName();

    /*
    * Get all system data in a single map in one Java call.
    */
    public static Map<String, String> getFullSystemState(){
        try {
            Context context = BBUnityReference.getContext();
            // Unlike the other wrappers, failure here returns null rather than an empty value, so
            // callers must check for null before reading the map.
            return BBSystem.getFullSystemState(context);
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getFullSystemState ", e);
            return null;
        }
    }

    /*
    * Get all system data in a single string.
    */
    public static String getFullSystemStateString(){
        try {
            Context context = BBUnityReference.getContext();
            // Failure returns an empty string, not null, so this can be read without a null check.
            return BBSystem.getFullSystemStateString(context);
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling getFullSystemState ", e);
            return "";
        }
    }
}
