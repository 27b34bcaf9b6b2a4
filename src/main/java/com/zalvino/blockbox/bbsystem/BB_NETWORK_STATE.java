/*
 * Codes from BBNetwork.getNetworkState; -1 means no active network was found.
 */
package com.zalvino.blockbox.bbsystem;

public class BB_NETWORK_STATE {
    public static final int UNKNOWN     = -1;
    public static final int CONNECTED   = 0;
    public static final int DISCONNECTED= 1;
}
