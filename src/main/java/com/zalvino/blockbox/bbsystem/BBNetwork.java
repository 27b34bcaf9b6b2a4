package com.zalvino.blockbox.bbsystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helper over the system connectivity, telephony and traffic services. All state is static,
 * so one receiver and one listener list serve the whole process.
 */
public class BBNetwork {

    protected static final String TAG = BBNetwork.class.getSimpleName();
    /**
     * Holds the context that registered the current receiver. removeNetworkListener
     * unregisters through it.
     */
    protected static         Context                mContext                         = null;
    protected static         int                    mCurrentNetworkType              = BB_NETWORK_TYPE.UNKNOWN;
    protected static         int                    mCurrentNetworkState             = BB_NETWORK_STATE.UNKNOWN;
    /**
     * Null until the first broadcast, so the first successful lookup always counts as a connected
     * change.
     */
    protected static         Boolean                mCurrentIsConnected              = null;
    protected static         List<IBBNetworkListener> mNetworkListenerList                 = null;
    protected static final   Object                 mNetworkListenerListSyncObj      = new Object();
    protected static BroadcastReceiver mReceiver                        = null;
    /**
     * Start snapshots set by startDataUsageSession. While they are zero, the session getters
     * return the same numbers as the totals.
     */
    protected static long              dataUsageSessionStartValueReceived = 0L;
    protected static long              dataUsageSessionStartValueSent     = 0L;

    /**
     * Creates the list lazily. The add, remove and notify paths all reach it while holding
     * mNetworkListenerListSyncObj.
     */
    protected static List<IBBNetworkListener> getNetworkListenerList() {
        if (mNetworkListenerList == null) {
            mNetworkListenerList = new ArrayList<>();
        }
        return mNetworkListenerList;
    }

    protected static void setNetworkListenerList( List<IBBNetworkListener> networkListenerList ) {
        mNetworkListenerList = networkListenerList;
    }

    /**
     * Throws BBContextNotProvidedException on a null context. A receiver is created and registered
     * only when this add makes the list size exactly one and no receiver exists, so later
     * listeners share it. Adding the same listener twice notifies it twice.
     */
    public static void addNetworkListener( IBBNetworkListener listener, Context context ) {
        if ( context == null )
            throw new BBContextNotProvidedException();
        synchronized ( mNetworkListenerListSyncObj ) {
            List<IBBNetworkListener> listenerList = getNetworkListenerList();
            listenerList.add( listener );

            if ( listenerList.size() == 1 ) {
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
                if ( mReceiver == null ) {
                    mReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive( final Context context, final Intent intent ) {
                            // Snapshot before refreshing, so each of the three values is compared
                            // on its own.
                            Boolean previousIsConnected = mCurrentIsConnected;
                            int previousNetworkType = mCurrentNetworkType;
                            int previousNetworkState = mCurrentNetworkState;

                            // Each lookup has its own try. A failure leaves that value at its
                            // previous reading and does not block the other two.
                            try {
                                mCurrentIsConnected = BBNetwork.isConnected( context );
                            } catch ( BBContextNotProvidedException e ) {
                                BBLog.error( TAG, "Context was not provided by broadcast" );
                            }
                            try {
                                mCurrentNetworkType = BBNetwork.getNetworkType( context );
                            } catch ( BBContextNotProvidedException e ) {
                                BBLog.error( TAG, "Context was not provided by broadcast" );
                            }
                            try {
                                mCurrentNetworkState = BBNetwork.getNetworkState( context );
                            } catch ( BBContextNotProvidedException e ) {
                                BBLog.error( TAG, "Context was not provided by broadcast" );
                            }

                            // current is connected has changed
                            if ( previousIsConnected != mCurrentIsConnected ) {
                                // Callbacks run inside the lock, so add and remove calls on other
                                // threads wait until notification ends.
                                synchronized ( mNetworkListenerListSyncObj ) {
                                    List<IBBNetworkListener> listenerList = getNetworkListenerList();
                                    for ( IBBNetworkListener listener : new ArrayList<>( listenerList ) ) {
                                        listener.onConnectedChanged( mCurrentIsConnected );
                                    }
                                }
                            }

                            // current network type has changed
                            if ( previousNetworkType != mCurrentNetworkType ) {
                                synchronized ( mNetworkListenerListSyncObj ) {
                                    List<IBBNetworkListener> listenerList = getNetworkListenerList();
                                    for ( IBBNetworkListener listener : new ArrayList<>( listenerList ) ) {
                                        listener.onNetworkTypeChanged( mCurrentNetworkType );
                                    }
                                }
                            }

                            // current network state has changed
                            if ( previousNetworkState != mCurrentNetworkState ) {
                                synchronized ( mNetworkListenerListSyncObj ) {
                                    List<IBBNetworkListener> listenerList = getNetworkListenerList();
                                    for ( IBBNetworkListener listener : new ArrayList<>( listenerList ) ) {
                                        listener.onNetworkStateChanged( mCurrentNetworkState );
                                    }
                                }
                            }
                        }
                    };
                    // Unregistration later goes through mContext, which is the context that
                    // registered the receiver.
                    mContext = context;
                    context.registerReceiver( mReceiver, intentFilter );
                }
            }
        }
    }

    /**
     * Removes one occurrence. When the list becomes empty, the receiver is unregistered and
     * cleared, so the next add registers a fresh one. If unregistering throws, the error is logged
     * and mReceiver stays set.
     */
    public static void removeNetworkListener( IBBNetworkListener listener ) {
        synchronized ( mNetworkListenerListSyncObj ) {
            List<IBBNetworkListener> listenerList = getNetworkListenerList();
            listenerList.remove( listener );
            if ( listenerList.size() == 0 ) {
                if ( mContext != null ) {
                    try {
                        mContext.unregisterReceiver( mReceiver );
                        mReceiver = null;
                    } catch ( Exception e ) {
                        BBLog.error( TAG, "Unable to unregister network broadcast receiver: " + e.getMessage(), e );
                    }
                }
            }
        }
    }

    /**
     * <pre>
     * checks the network connectivity<br/>
     * <br/>
     * <b>Permissions</b>:
     *   android.permission.ACCESS_NETWORK_STATE
     * </pre>
     *
     * @param context to use to access the system connectivity manager
     * @return true if connected, false otherwise
     */
    public static boolean isConnected( Context context ) {
        if ( context == null )
            throw new BBContextNotProvidedException();

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as not connected here. getNetworkState reports UNKNOWN for the
        // same case.
        if ( networkInfo != null ) {
            boolean isConnected = networkInfo.isConnected();
            if ( isConnected )
                return true;
            return false;
        } else {
            return false;
        }
    }

    /**
     * <pre>
     * returns the network state - connected/disconnected/unknown<br/>
     * see {@link BB_NETWORK_STATE}
     * <br/>
     * <b>Permissions</b>:
     *   android.permission.ACCESS_NETWORK_STATE
     * </pre>
     *
     * @param context to use to access the system connectivity manager
     * @return connected/disconnected/unknown
     */
    public static int getNetworkState( Context context ) {
        if ( context == null )
            throw new BBContextNotProvidedException();

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        android.net.NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if ( networkInfo != null ) {
            NetworkInfo.State             state                = networkInfo.getState();
            // Only CONNECTED maps to CONNECTED. Intermediate states such as CONNECTING or
            // DISCONNECTING report DISCONNECTED.
            if ( state == NetworkInfo.State.CONNECTED ) {
                return BB_NETWORK_STATE.CONNECTED;
            } else {
                return BB_NETWORK_STATE.DISCONNECTED;
            }
        } else {
            return BB_NETWORK_STATE.UNKNOWN;
        }
    }

    /**
     * <pre>
     * returns the network type - wifi, mobile<br/>
     * see {@link BB_NETWORK_TYPE}
     * <br/>
     * <b>Permissions</b>:
     *   android.permission.ACCESS_NETWORK_STATE
     * </pre>
     *
     * @param context to use to access the system connectivity manager
     * @return connectivity type
     */
    public static int getNetworkType( Context context ) {
        if ( context == null )
            throw new BBContextNotProvidedException();

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        android.net.NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if ( networkInfo != null ) {
            int networkType = networkInfo.getType();
            // ConnectivityManager has TYPE_MOBILE 0 and TYPE_WIFI 1, while BB_NETWORK_TYPE has
            // WIFI 0 and MOBILE 1, so raw types must go through this mapping. Other types such as
            // ethernet become UNKNOWN.
            if ( networkType == ConnectivityManager.TYPE_MOBILE ) {
                return BB_NETWORK_TYPE.MOBILE;
            } else if ( networkType == ConnectivityManager.TYPE_WIFI ) {
                return BB_NETWORK_TYPE.WIFI;
            } else {
                return BB_NETWORK_TYPE.UNKNOWN;
            }
        } else {
            return BB_NETWORK_TYPE.UNKNOWN;
        }
    }

    // android.permission.ACCESS_WIFI_STATE
    public static boolean isWifiEnabled( Context context ) {
        // Requires a non-null context. This method has no BBContextNotProvidedException check.
        WifiManager wifiManager = (WifiManager) context.getSystemService( Context.WIFI_SERVICE );
        return wifiManager.isWifiEnabled();
    }

    public static String getCarrier( Context context ) {
        if ( context == null )
            throw new BBContextNotProvidedException();

        TelephonyManager tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
        return tm.getNetworkOperatorName();
    }

    /**
     * <pre>
     * returns the total number of bytes received by the application since the last device boot<br/>
     * </pre>
     *
     * @param context to use to get the application name
     * @return the number of bytes received
     */
    public static long getDataUsageTotalReceived( Context context ) {
        if ( context == null )
            throw new BBContextNotProvidedException();

        // If the package lookup fails, the uid stays 0 and the counter is read for uid 0.
        int appUid = 0;
        try {
            appUid = context.getPackageManager().getApplicationInfo( context.getPackageName(), 0 ).uid;
        } catch ( PackageManager.NameNotFoundException e ) {
            BBLog.error( TAG, "package name not found", e );
        }
        long value = TrafficStats.getUidRxBytes( appUid );
        // TrafficStats reports UNSUPPORTED where per-uid statistics are missing. The method
        // returns -1 in that case.
        if ( value == TrafficStats.UNSUPPORTED ) {
            value = -1;
        }
        return value;
    }

    /**
     * <pre>
     * returns the total number of bytes sent by the application since the last device boot<br/>
     * </pre>
     *
     * @param context to use to get the application name
     * @return the number of bytes sent
     */
    public static long getDataUsageTotalSent( Context context ) {
        if ( context == null )
            throw new BBContextNotProvidedException();

        int appUid = 0;
        // As in getDataUsageTotalReceived, a failed lookup leaves the uid at 0.
        try {
            appUid = context.getPackageManager().getApplicationInfo( context.getPackageName(), 0 ).uid;
        } catch ( PackageManager.NameNotFoundException e ) {
            BBLog.error( TAG, "package name not found", e );
        }
        long value = TrafficStats.getUidTxBytes( appUid );
        if ( value == TrafficStats.UNSUPPORTED ) {
            value = -1;
        }
        return value;
    }

    /**
     * starts monitoring data usage session.<br/>
     * providing a new start session will reset the start value
     *
     */
    public static void startDataUsageSession( Context context ) {
        if ( context == null )
            throw new BBContextNotProvidedException();

        // Overwrites any earlier start values, so only one session exists at a time.
        dataUsageSessionStartValueReceived = getDataUsageTotalReceived( context );
        dataUsageSessionStartValueSent = getDataUsageTotalSent( context );
    }

    /**
     * <pre>
     * data session usage - bytes received<br/>
     * only the latest start session is kept<br/>
     * </pre>
     *
     * @param context to use to get the application name
     * @return the bytes received since the last start of a session
     */
    public static long getDataUsageSessionReceived( Context context ) {
        if ( context == null )
            throw new BBContextNotProvidedException();

        long dataUsageSessionEndValueReceived = getDataUsageTotalReceived( context );
        // Example: a start of 1000 and a current 1500 give 500. Without a started session the
        // start is 0 and the result equals the total, including -1 when unsupported.
        return dataUsageSessionEndValueReceived - dataUsageSessionStartValueReceived;
    }

    /**
     * <pre>
     * data session usage - bytes sent<br/>
     * only the latest start session is kept<br/>
     * </pre>
     *
     * @param context to use to get the application name
     * @return the bytes sent since the last start of a session
     */
    public static long getDataUsageSessionSent( Context context ) {
        if ( context == null )
            throw new BBContextNotProvidedException();

        long dataUsageSessionEndValueSent = getDataUsageTotalSent( context );
        // Same arithmetic as the received counter, applied to sent bytes.
        return dataUsageSessionEndValueSent - dataUsageSessionStartValueSent;
    }
}
