/*
 * Battery state codes; BBSystem turns them into Plugged, Unplugged or Unknown labels.
 */
package com.zalvino.blockbox.bbsystem;

public class BB_BATTERY_STATE {
    public static final int UNKNOWN   = -1;
    public static final int UNPLUGGED = 0;
    public static final int PLUGGED   = 1;
}
