/*
 * Records each fix that comes from the GPS provider together with the local Date it arrived.
 * BBTimeUnity polls foundLocation and foundDate from another thread and compares the fix's own
 * time with that arrival time.
 */
package com.zalvino.blockbox.bbtime;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.util.Date;

public class BBTimeGpsLocationListener implements LocationListener {
	protected static final String TAG = BBTimeGpsLocationListener.class.getSimpleName();
	public Location foundLocation = null;
	public Date foundDate = null;

	@Override
	public void onLocationChanged(Location location) {
        // Fixes from any other provider are ignored, so only satellite time is kept. The provider,
        // enable and status callbacks below only log.
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
        	foundDate = new Date();
        	foundLocation = location;
    		BBLog.debug(TAG, 10, "location changed");
        }
	}

	@Override
	public void onProviderDisabled(String provider) {
		BBLog.debug(TAG, 10, "location manager provider disabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		BBLog.debug(TAG, 10, "location manager provider enabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		BBLog.debug(TAG, 10, "location manager status changed");
	}

}
