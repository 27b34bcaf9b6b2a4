/*
 * Collects one snapshot of device, app, memory, battery and network readings into a map of string
 * keys to string values, and can flatten that map into one line of text. Numeric and boolean
 * readings become text through String.valueOf, while battery state, network state and network type
 * codes become fixed labels. Each reading is a separate call, so the values come from slightly
 * different moments. The session data-usage entries rely on BBNetwork.startDataUsageSession having
 * been called earlier to set their baseline.
 */
package com.zalvino.blockbox.bbsystem;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;

import java.util.HashMap;
import java.util.Map;

public class BBSystem {

    protected static final String TAG = BBSystem.class.getSimpleName();

    public static Map<String,String> getFullSystemState( Context context ) {
        // A null context is rejected here before any reading is taken, so no partial map is ever
        // built.
        if ( context == null )
            throw new BBContextNotProvidedException();

        // A HashMap keeps no insertion order, so the grouping below is not kept in the result.
        Map<String,String> systemState = new HashMap<String,String>();

        //------- Device -------
        systemState.put( "model",               BBDevice.getModel() );
        systemState.put( "osVersion",           BBDevice.getOSVersion() );
        systemState.put( "defaultLocale",       BBDevice.getDefaultLocale() );
        systemState.put( "screenWidth",         String.valueOf( BBDevice.getScreenWidth( context ) ) );
        systemState.put( "screenHeight",        String.valueOf( BBDevice.getScreenHeight( context ) ) );
        systemState.put( "screenDensity",       String.valueOf( BBDevice.getScreenDensity( context ) ) );
        systemState.put( "numberOfCameras",     String.valueOf( BBDevice.getNumberOfCameras() ) );
        systemState.put( "hasFrontFacingCamera",String.valueOf( BBDevice.hasFrontFacingCamera() ) );
        systemState.put( "hasBackFacingCamera", String.valueOf( BBDevice.hasBackFacingCamera() ) );

        //------- App -------
        systemState.put( "appVersion",          BBApp.getVersion( context ) );
        systemState.put( "orientation",         BBApp.getOrientation( context ) );
        systemState.put( "locale",              BBApp.getLocale( context ) );

        //------- Memory -------
        systemState.put( "totalMemory",         String.valueOf( BBMemory.getTotalMemory() ) );
        systemState.put( "freeMemory",          String.valueOf( BBMemory.getFreeMemory() ) );
        systemState.put( "usedMemory",          String.valueOf( BBMemory.getUsedMemory() ) );
        systemState.put( "usedMemoryPercentage",String.valueOf( BBMemory.getUsedMemoryPercentage() ) );
        systemState.put( "freeMemoryPercentage",String.valueOf( BBMemory.getFreeMemoryPercentage() ) );
        systemState.put( "availableProcessors", String.valueOf( BBMemory.getAvailableProcessors() ) );

        //------- Battery -------
        int batteryState = BBBattery.getBatteryState( context );
        // Starts as Unknown, so a code matching none of the three constants still gets a label.
        String batteryStateString = "Unknown";
        if ( batteryState == BB_BATTERY_STATE.PLUGGED )
            batteryStateString = "Plugged";
        else if ( batteryState == BB_BATTERY_STATE.UNPLUGGED )
            batteryStateString = "Unplugged";
        else if ( batteryState == BB_BATTERY_STATE.UNKNOWN )
            batteryStateString = "Unknown";
        systemState.put( "batteryState",        batteryStateString );
        systemState.put( "batteryLevel",        String.valueOf( BBBattery.getBatteryLevel( context ) ) );


        //------- Network -------
        systemState.put( "networkIsConnected",  String.valueOf( BBNetwork.isConnected( context ) ) );

        // Queried apart from isConnected above; each call reads the active network info again, so
        // a change between the calls can make the two entries disagree.
        int networkState = BBNetwork.getNetworkState( context );
        String networkStateString = "Unknown";
        if ( networkState == BB_NETWORK_STATE.CONNECTED )
            networkStateString = "Connected";
        else if ( networkState == BB_NETWORK_STATE.DISCONNECTED )
            networkStateString = "Disconnected";
        else if ( networkState == BB_NETWORK_STATE.UNKNOWN )
            networkStateString = "Unknown";
        systemState.put( "networkState",        networkStateString );

        // For example, an active Wi-Fi network gives code 0, which maps to WIFI; no active network
        // gives -1, which maps to Unknown.
        int networkType = BBNetwork.getNetworkType( context );
        String networkTypeString = "Unknown";
        if ( networkType == BB_NETWORK_TYPE.MOBILE )
            networkTypeString = "Mobile";
        else if ( networkType == BB_NETWORK_TYPE.WIFI )
            networkTypeString = "WIFI";
        else if ( networkType == BB_NETWORK_TYPE.UNKNOWN )
            networkTypeString = "Unknown";
        systemState.put( "networkType",         networkTypeString );

        systemState.put( "carrier",             BBNetwork.getCarrier( context ) );
        // Totals are bytes counted for this app's uid, or -1 when the platform does not support
        // per-uid counts.
        systemState.put( "dataUsageTotalReceived",  String.valueOf( BBNetwork.getDataUsageTotalReceived( context ) ) );
        systemState.put( "dataUsageTotalSent",  String.valueOf( BBNetwork.getDataUsageTotalSent( context ) ) );
        // Session values are the current total minus the baseline from the last
        // startDataUsageSession; with no session started the baseline is still 0, so they equal
        // the totals.
        systemState.put( "dataUsageSessionReceived",    String.valueOf( BBNetwork.getDataUsageSessionReceived( context ) ) );
        systemState.put( "dataUsageSessionSent",    String.valueOf( BBNetwork.getDataUsageSessionSent( context ) ) );

        return systemState;
    }

    public static String getFullSystemStateString( Context context ) {
        if ( context == null )
            throw new BBContextNotProvidedException();

        Map<String,String> systemState = getFullSystemState( context );
        StringBuilder stateStr = new StringBuilder();
        // Each entry becomes key, colon, value and a trailing semicolon and space, e.g. "model: X;
        // ", in HashMap iteration order.
        for (Map.Entry<String, String> entry : systemState.entrySet()) {
            stateStr.append(entry.getKey() + ": " + entry.getValue() + "; ");
        }
        return stateStr.toString();
    }

}
