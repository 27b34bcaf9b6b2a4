/*
 * BBNetwork's receiver calls each callback only when its value differs from the previous
 * broadcast.
 */
package com.zalvino.blockbox.bbsystem;

public interface IBBNetworkListener {

    void onNetworkStateChanged( int state );

    void onNetworkTypeChanged( int type );

    void onConnectedChanged( boolean isConnected );

}
