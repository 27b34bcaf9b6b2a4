/*
 * Callbacks that receive a new battery level or a battery state code.
 */
package com.zalvino.blockbox.bbsystem;

public interface IBBBatteryListener {

    void onBatteryLevelChanged( int batteryPercentage );

    void onBatteryStateChanged( int batteryState );

}
