/*
 * Codes from BBNetwork.getNetworkType; types other than mobile or Wi-Fi become -1.
 */
package com.zalvino.blockbox.bbsystem;

public class BB_NETWORK_TYPE {
    public static final int UNKNOWN = -1;
    public static final int WIFI    = 0;
    public static final int MOBILE  = 1;
}
