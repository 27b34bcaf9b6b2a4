package com.zalvino.blockbox.bbmap;

/**
 * Constants for the different testwalk modes.
 */
public class BB_TESTWALK_MODE {
    /**
     * Testwalk is currently not active
     */
    public static final int UNKNOWN = 0;

    /**
     * Testwalk mode without interpolation of position. Position changes are rather jumpy.
     */
    public static final int NORMAL = 1;

    /**
     * Testwalk mode with interpolation of position.
     */
    public static final int INTERPOLATED = 2;
}
