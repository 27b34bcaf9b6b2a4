/*
 * Bridges Unity to BBNetwork for connectivity state, network type, Wi-Fi, carrier name, byte
 * counters and listener registration. Every method except removeNetworkListener reads the current
 * Context from BBUnityReference and passes it along with any arguments; removeNetworkListener
 * sends only the listener. Exceptions are caught in each method, logged under TAG, and mapped to a
 * fallback: false, 0, an empty string, or the UNKNOWN constant of BB_NETWORK_STATE or
 * BB_NETWORK_TYPE. The void methods only log, so a Unity caller gets no sign that registration or
 * a session start failed.
 */
package com.zalvino.blockbox.bbsystem.unity;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bbsystem.BBNetwork;
import com.zalvino.blockbox.bbsystem.BB_NETWORK_STATE;
import com.zalvino.blockbox.bbsystem.BB_NETWORK_TYPE;
import com.zalvino.blockbox.bbsystem.IBBNetworkListener;

/*
* BBNetworkUnity class helps get core information about services state, network state and network bandwidth usage from Unity3D.
*/

public class BBNetworkUnity {
    protected static final String TAG = BBNetworkUnity.class.getSimpleName();

    /*
    * Add the network listener
    */
    public static void addNetworkListener(IBBNetworkListener listener){
        try {
            Context context = BBUnityReference.getContext();
            // Both the listener and the Context taken at this moment go to BBNetwork. Removal
            // later passes only the listener, so keep the same object in order to remove it.
            BBNetwork.addNetworkListener(listener, context);
        } catch (Exception e) {
            BBLog.error(TAG, "Exception while calling addNetworkListener ", e);
        }
    }

    /*
    * Remove the network listener
    */
    public static void removeNetworkListener(IBBNetworkListener listener){
        try {
            BBNetwork.removeNetworkListener(listener);
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling removeNetworkListener ", e);
        }
    }

    /*
	* Is application connected with network.
	*/
    public static boolean isConnected(){
        try {
            Context context = BBUnityReference.getContext();
            return BBNetwork.isConnected(context);
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling isConnected ", e);
            // Returns false on failure, the same answer as being offline.
            return false;
        }
    }

    /*
	* Detect device network states.
	*/
    public static int getNetworkState(){
        try {
            Context context = BBUnityReference.getContext();
            return BBNetwork.getNetworkState(context);
        } catch (Exception e) {
            BBLog.error(TAG, "Exception while calling getNetworkState ", e);
            // The return type is int, so UNKNOWN is read as an int constant from BB_NETWORK_STATE;
            // getNetworkType follows the same pattern with BB_NETWORK_TYPE.
            return BB_NETWORK_STATE.UNKNOWN;
        }
    }

    /*
	* Detect current network type.
	*/
    public static int getNetworkType(){
        try {
            Context context = BBUnityReference.getContext();
            return BBNetwork.getNetworkType(context);
        } catch (Exception e) {
            BBLog.error(TAG, "Exception while calling getNetworkType ", e);
            return BB_NETWORK_TYPE.UNKNOWN;
        }
    }

    /*
	* Detect if Wi-Fi is enabled.
	*/
    public static boolean isWifiEnabled(){
        try {
            Context context = BBUnityReference.getContext();
            return BBNetwork.isWifiEnabled(context);
        } catch (Exception e){
            BBLog.error(TAG, "Exception while calling isWifiEnabled ", e);
            return false;
        }
    }

    /*
	* Detect carrier provider name.
	*/
    public static String getCarrier(){
        try {
            Context context = BBUnityReference.getContext();
            return BBNetwork.getCarrier(context);
        } catch (Exception e) {
            BBLog.error(TAG, "Exception while calling getCarrier ", e);
            // An empty carrier name is the failure value.
            return "";
        }
    }

    /*
	* Detects total number of bytes received.
	*/
    public static long getDataUsageTotalReceived(){
        try {
            Context context = BBUnityReference.getContext();
            return BBNetwork.getDataUsageTotalReceived(context);
        } catch (Exception e) {
            BBLog.error(TAG, "Exception while calling getDataUsageTotalReceived ", e);
            // Byte counters fall back to 0 on failure, here and in the three counters below. Zero
            // is also a valid reading, so only the log shows that a failure happened.
            return 0;
        }
    }

    /*
	* Detects total number of bytes sent.
	*/
    public static long getDataUsageTotalSent(){
        try {
            Context context = BBUnityReference.getContext();
            return BBNetwork.getDataUsageTotalSent(context);
        } catch (Exception e) {
            BBLog.error(TAG, "Exception while calling getDataUsageTotalSent ", e);
            return 0;
        }
    }

    /*
	* Starts data usage session.
	*/
    public static void startDataUsageSession(){
        try {
            Context context = BBUnityReference.getContext();
            // The Context is looked up again on every call. A session started here and later read
            // by the session getters may therefore see different Context objects if
            // BBUnityReference changes in between.
            BBNetwork.startDataUsageSession(context);
        } catch (Exception e) {
            BBLog.error(TAG, "Exception while calling startDataUsageSession ", e);
        }
    }

    /*
    * Detects number of bytes received in the current data usage session.
    */
    public static long getDataUsageSessionReceived(){
        try {
            Context context = BBUnityReference.getContext();
            // Calling this before startDataUsageSession is not guarded here, so that case is left
            // to BBNetwork.
            return BBNetwork.getDataUsageSessionReceived(context);
        } catch (Exception e) {
            BBLog.error(TAG, "Exception while calling getDataUsageSessionReceived ", e);
            return 0;
        }
    }

    /*
    * Detects number of bytes sent in the current data usage session.
    */
    public static long getDataUsageSessionSent(){
        try {
            Context context = BBUnityReference.getContext();
            return BBNetwork.getDataUsageSessionSent(context);
        } catch (Exception e) {
            BBLog.error(TAG, "Exception while calling getDataUsageSessionSent ", e);
            return 0;
        }
    }
}
