package com.zalvino.blockbox.bbmap;

/**
 * Listener interface for changes of status of testwalk.
 */
public interface IBBTestwalkStatusListener {
    /**
     * The mode is a plain int. BB_TESTWALK_MODE defines the values 0, 1 and 2.
     */
    public void onTestwalkStatusChanged(boolean isTestwalkActive, int currentTestwalkMode);
}
