package com.zalvino.blockbox.bbsystem.unity;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bbsystem.BBBattery;
import com.zalvino.blockbox.bbsystem.IBBBatteryListener;

/*
* BBBatteryUnity class helps get core information about battery state and level from Unity3D.
*/

public class BBBatteryUnity {
    /**
     * Log tag for this class; the simple name keeps log lines short.
     */
    protected static final String TAG = BBBatteryUnity.class.getSimpleName();

    /*
    * Add the battery listener that allows you to be notified for every
    * battery related event.
    * If you want to remove the listener you need to keep the reference
    * to the listener.
    */
    public static void addBatteryListener(IBBBatteryListener listener){
        try {
            Context context = BBUnityReference.getContext();
            // The first listener registers the battery receiver with the context current at
            // this call. Pass the same reference to removeBatteryListener to unregister it.
            BBBattery.addBatteryListener(listener, context);
        } catch (Exception e) {
            BBLog.error(TAG, "Exception while calling addBatteryListener ", e);
        }
    }

    /*
    * Remove the battery listener
    */
    public static void removeBatteryListener(IBBBatteryListener listener){
        try {
            // Removal takes no context, so it runs even when Unity cannot supply one.
            BBBattery.removeBatteryListener(listener);
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling removeBatteryListener ", e);
        }
    }

    /*
	* Detect battery state.
	*/
    public static int getBatteryState(){
        try {
            Context context = BBUnityReference.getContext();
            return BBBattery.getBatteryState(context);
        } catch (Exception e) {
            BBLog.error(TAG, "Exception while calling getBatteryState ", e);
            // State and level both return -1 on any exception instead of throwing into Unity.
            return -1;
        }
    }

    /*
    * Detect battery level.
    */
    public static int getBatteryLevel(){
        try {
            Context context = BBUnityReference.getContext();
            return BBBattery.getBatteryLevel(context);
        } catch (Exception e) {
            BBLog.error(TAG, "Exception while calling getBatteryLevel ", e);
            return -1;
        }
    }
}
