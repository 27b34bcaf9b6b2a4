/*
 * Abstract Android application class that, when created, stores the application context in a
 * static field and passes it to the logging, time, language and Unity-reference helpers before
 * starting a network data-usage session. Subclasses supply the HockeyApp and Flurry tokens. The
 * HockeyApp token is copied into a public static field, and the Flurry token, when present, turns
 * on Flurry with debug logging. startFlurrySession and stopFlurrySession forward the given
 * activity to Flurry's session calls.
 */
package com.zalvino.blockbox.bbmaincontroller;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bblanguage.BBLanguage;
import com.zalvino.blockbox.bbsystem.BBNetwork;
import com.zalvino.blockbox.bbtime.BBTime;

public abstract class BBApplicationBase extends Application {
    private static final String TAG = BBApplicationBase.class.getSimpleName();

    /**
     * Static so getAppContext works without an instance; it stays null until onCreate runs, so
     * earlier callers get null.
     */
    protected static Context mContext;

    /**
     * Filled from getHockeyAppToken during onCreate; null before that.
     */
    public static String HockeyAppToken;

    //--------------------------------------
    // CONSTRUCTION, INITIALIZATION, DESTRUCTION
    //--------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        BBLog.debug(TAG, 10, "oncreate called");

        // global set after application created
        mContext = this.getApplicationContext();
        // Runs only after mContext is assigned, since getAppContext just returns that field.
        BBLog.setContext(getAppContext());
        BBTime.setContext(getAppContext());
        BBLanguage.setContext(getAppContext());
        BBUnityReference.setContext(getAppContext());
        try {
            // A missing context is logged rather than rethrown, so startup continues without a
            // data-usage session.
            BBNetwork.startDataUsageSession(getAppContext());
        } catch (BBContextNotProvidedException e) {
            BBLog.error(TAG, "context was not provided");
        }


        // Hockeyapp token init
        HockeyAppToken = getHockeyAppToken();

        // Flurry init
        if(getFlurryAppToken() != null && getFlurryAppToken().length() > 0) {
            FlurryAgent.setLogEnabled(true);
            FlurryAgent.setLogLevel(Log.DEBUG);
            FlurryAgent.init(this, getFlurryAppToken());
        }
    }

    //--------------------------------------
    // PUBLIC METHODS
    //--------------------------------------

    public void startFlurrySession(Activity currentActivity) {
        // Same non-empty token check as onCreate, so without a token no session is started.
        if(getFlurryAppToken() != null && !getFlurryAppToken().equals("")) {
            FlurryAgent.onStartSession(currentActivity, getFlurryAppToken());
        }
    }

    public void stopFlurrySession(Activity currentActivity) {
        // Ends the session unconditionally, even when no token is set and startFlurrySession
        // started nothing.
        FlurryAgent.onEndSession(currentActivity);
    }

    //--------------------------------------
    // GETTERS AND SETTERS
    //--------------------------------------

    public static Context getAppContext() {
        BBLog.debug(TAG, 10, "getAppContext called");
        return mContext;
    }

    //--------------------------------------
    // ABSTRACT METHODS
    //--------------------------------------

    public abstract String getHockeyAppToken();

    public abstract String getFlurryAppToken();

}
