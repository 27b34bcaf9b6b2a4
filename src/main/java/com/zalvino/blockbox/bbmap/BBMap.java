package com.zalvino.blockbox.bbmap;

import android.content.Context;
import android.view.ViewGroup;

import com.zalvino.blockbox.bbcommon.BBPixel;
import com.zalvino.blockbox.bbcommon.position.BBPosition;
import com.zalvino.blockbox.bbcommon.position.IBBDummyPositionProvider;
import com.zalvino.blockbox.bbcommon.position.IBBDummyPositionProviderListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract map that holds settings and state; subclasses apply each setting to the view through
 * the abstract setters. A null boxed field means "not set yet". Each getter stores its default in
 * the field on first read, so the field is never null afterwards. Each of the three listener lists
 * has its own lock object.
 */
public abstract class BBMap implements IBBMarkerChangedListener, IBBDummyPositionProvider {

    //--------------------------------------
    // MEMBER VARIABLES
    //--------------------------------------

    /**
     * ApplicationContext
     */
    protected Context mApplicationContext;

    /**
     * Parent view of the map
     */
    protected ViewGroup mParentView;


    /**
     * List of tile sources
     */
    protected List<String> mTileSourceList;

    /**
     * List of tile sources for high density displays
     */
    protected List<String> mTileSourceHighDensityList;

    /**
     * Max zoom level of map
     */
    protected Integer mMaxZoom;

    /**
     * Min zoom level of map
     */
    protected Integer mMinZoom;

    /**
     * Maximum extend of the map that is allowed to be displayed
     */
    protected BBMapBoundingBox mBoundingBox;

    /**
     * Shall the zoom control be displayed?
     */
    protected Boolean mZoomControlEnabled;

    /**
     * Shall the zoom buttons be displayed?
     */
    protected Boolean mZoomControlButtonsVisible;

    /**
     * Shall the pan button be displayed?
     */
    protected Boolean mPanToCurrentPositionControlEnabled;

    /**
     * Shall the map be centered to current position after zoom?
     */
    protected Boolean mPanToCurrentPositionAfterZoomEnabled;

    /**
     * Shall the compass rotation be enabled?
     */
    protected Boolean mCompassRotationEnabled;

    /**
     * Shall the zoom and pan buttons hide after a specified time?
     */
    protected Boolean mAutoHideButtonsEnabled;

    /**
     * The timeout after which the zoom and pan buttons will be hidden
     */
    protected Long mAutoHideButtonsTimeout;

    /**
     * Shall the map scale indicator be enabled?
     */
    protected Boolean mMapScaleEnabled;

    /**
     * Shall map caching be enabled?
     */
    protected Boolean mMapCachingEnabled;

    /**
     * Shall the position label be enabled?
     */
    protected Boolean mPositionLabelEnabled;

    /**
     * Shall the accuracy label be enabled?
     */
    protected Boolean mAccuracyLabelEnabled;

    /**
     * Shall the heading label be enabled?
     */
    protected Boolean mHeadingLabelEnabled;

    /**
     * Shall the zoom level label be enabled?
     */
    protected Boolean mZoomLevelLabelEnabled;

    /**
     * Shall the testwalk button be enabled?
     */
    protected Boolean mTestwalkButtonEnabled;

    /**
     * is testwalk currently active
     */
    protected Boolean mTestwalkStatus;

    /**
     * what testwalk mode shall be used
     */
    protected Integer mTestwalkMode;

    /**
     * Current position
     */
    protected BBPosition mCurrentPosition;

    /**
     * Accuracy of position
     */
    protected Double mCurrentLocationAccuracy;

    /**
     * Current heading
     */
    protected Double mCurrentHeading;

    /**
     * List that stores the dummy position provider listeners
     */
    protected List<IBBDummyPositionProviderListener> mDummyPositionProviderListenerList;

    /**
     * Object used for synchronization of the dummy position provider listener list
     */
    protected final Object mDummyPositionProviderListenerListSyncObj = new Object();

    /**
     * List that stores the testwalk status listeners
     */
    protected List<IBBTestwalkStatusListener> mTestwalkStatusListenerList;

    /**
     * Object used for synchronization of the testwalk status listener list
     */
    protected final Object mTestwalkListenerListSyncObj = new Object();

    /**
     * List that stores the listeners that will be notified when the map changes
     */
    protected List<IBBMapChangedListener> mMapChangedListenerList;

    /**
     * Object used for synchronization of the map changed listener list
     */
    protected final Object mMapChangedListenerListSyncObj = new Object();

    //--------------------------------------
    // STATIC MEMBER VARIABLES
    //--------------------------------------

    /**
     * log tag
     */
    protected static final String TAG = BBMap.class.getSimpleName();

    //--------------------------------------
    // GETTERS AND SETTERS
    //--------------------------------------

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public void setApplicationContext(final Context applicationContext) {
        this.mApplicationContext = applicationContext;
    }

    public ViewGroup getParentView() {
        return mParentView;
    }

    public List<String> getTileSourceList() {
        return mTileSourceList;
    }

    public List<String> getTileSourceHighDensityList() {
        return mTileSourceHighDensityList;
    }

    public int getMaxZoom() {
        // set default settings
        if (mMaxZoom == null) {
            // Unset bounds give a zoom range of 15 to 18. The abstract setters are not called
            // here, so only this field holds the default.
            mMaxZoom = 18;
        }

        return mMaxZoom;
    }

    public abstract void setMaxZoom(int maxZoom);

    public int getMinZoom() {
        // set default settings
        if (mMinZoom == null) {
            mMinZoom = 15;
        }

        return mMinZoom;
    }

    public abstract void setMinZoom(int minZoom);

    public abstract int getCurrentZoomLevel();

    public BBMapBoundingBox getBoundingBox() {
        return mBoundingBox;
    }

    public abstract void setBoundingBox(BBMapBoundingBox bb);

    public boolean isZoomControlEnabled() {
        // set default settings
        if (mZoomControlEnabled == null) {
            mZoomControlEnabled = false;
        }

        return mZoomControlEnabled;
    }

    public abstract void setZoomControlEnabled(boolean zoomControlEnabled);

    public boolean isZoomControlButtonsVisible() {
        // set default settings
        if (mZoomControlButtonsVisible == null) {
            mZoomControlButtonsVisible = false;
        }

        return mZoomControlButtonsVisible;
    }

    public abstract void setZoomControlButtonsVisible(boolean zoomControlButtonsVisible);

    public boolean isPanToCurrentPositionControlEnabled() {
        // set default settings
        if (mPanToCurrentPositionControlEnabled == null) {
            mPanToCurrentPositionControlEnabled = false;
        }

        return mPanToCurrentPositionControlEnabled;
    }

    public abstract void setPanToCurrentPositionControlEnabled(boolean panControlEnabled);

    public boolean isPanToCurrentPositionAfterZoomEnabled() {
        // set default settings
        if (mPanToCurrentPositionAfterZoomEnabled == null) {
            mPanToCurrentPositionAfterZoomEnabled = false;
        }

        return mPanToCurrentPositionAfterZoomEnabled;
    }

    public abstract void setPanToCurrentPositionAfterZoomEnabled(boolean panToCurrentPositionAfterZoomEnabled);

    public boolean isCompassRotationEnabled() {
        // set default settings
        if (mCompassRotationEnabled == null) {
            mCompassRotationEnabled = false;
        }

        return mCompassRotationEnabled;
    }

    public abstract void setCompassRotationEnabled(boolean compassRotationEnabled);

    public boolean isAutoHideButtonsEnabled() {
        // set default settings
        if (mAutoHideButtonsEnabled == null) {
            mAutoHideButtonsEnabled = false;
        }

        return mAutoHideButtonsEnabled;
    }

    public abstract void setAutoHideButtonsEnabled(boolean autoHideButtonsEnabled);

    public long getAutoHideButtonsTimeout() {
        // set default settings
        if (mAutoHideButtonsTimeout == null) {
            // The timeout defaults to 5000 when none has been set.
            mAutoHideButtonsTimeout = 5000L;
        }

        return mAutoHideButtonsTimeout;
    }

    public abstract void setAutoHideButtonsTimeout(long autoHideButtonsTimeout);

    public boolean isMapScaleEnabled() {
        // set default settings
        if (mMapScaleEnabled == null) {
            mMapScaleEnabled = false;
        }

        return mMapScaleEnabled;
    }

    public abstract void setMapScaleEnabled(boolean mapScaleEnabled);

    public boolean isMapCachingEnabled() {
        // set default settings
        if (mMapCachingEnabled == null) {
            // Caching is the only flag here that defaults to true. This class has no setter for
            // it, so the field keeps this default unless a subclass assigns it.
            mMapCachingEnabled = true;
        }

        return mMapCachingEnabled;
    }

    public boolean isPositionLabelEnabled() {
        // set default settings
        if (mPositionLabelEnabled == null) {
            mPositionLabelEnabled = false;
        }

        return mPositionLabelEnabled;
    }

    public abstract void setPositionLabelEnabled(boolean positionLabelEnabled);

    public boolean isAccuracyLabelEnabled() {
        // set default settings
        if (mAccuracyLabelEnabled == null) {
            mAccuracyLabelEnabled = false;
        }

        return mAccuracyLabelEnabled;
    }

    public abstract void setAccuracyLabelEnabled(boolean accuracyLabelEnabled);

    public boolean isHeadingLabelEnabled() {
        // set default settings
        if (mHeadingLabelEnabled == null) {
            mHeadingLabelEnabled = false;
        }

        return mHeadingLabelEnabled;
    }

    public abstract void setHeadingLabelEnabled(boolean headingLabelEnabled);

    public boolean isZoomLevelLabelEnabled() {
        // set default settings
        if (mZoomLevelLabelEnabled == null) {
            mZoomLevelLabelEnabled = false;
        }

        return mZoomLevelLabelEnabled;
    }

    public abstract void setZoomLevelLabelEnabled(boolean zoomLevelLabelEnabled);

    public boolean isTestwalkButtonEnabled() {
        // set default settings
        if (mTestwalkButtonEnabled == null) {
            mTestwalkButtonEnabled = false;
        }

        return mTestwalkButtonEnabled;
    }

    public abstract void setTestwalkButtonEnabled(boolean testwalkButton);

    public boolean getTestwalkStatus() {
        // set default settings
        if (mTestwalkStatus == null) {
            mTestwalkStatus = false;
        }

        return mTestwalkStatus;
    }

    public abstract void setTestwalkStatus(boolean testwalkStatus);

    public int getTestwalkMode() {
        // set default settings
        if (mTestwalkMode == null) {
            // The mode defaults to 1 when none has been set.
            mTestwalkMode = BB_TESTWALK_MODE.NORMAL;
        }

        return mTestwalkMode;
    }

    /**
     * Unlike the other settings, this setter is concrete and only stores the value; no subclass
     * hook runs.
     */
    public void setTestwalkMode(int testwalkMode) {
        this.mTestwalkMode = testwalkMode;
    }

    /**
     * The value is computed on first read and then kept, so a bounding box set afterwards does not
     * move it; only setCurrentPosition replaces it. With a box of west 10, east 20, south 40,
     * north 50, the first argument becomes 10 + (20 - 10) / 2.0 = 15 and the second 40 + (50 - 40)
     * / 2.0 = 45.
     */
    public BBPosition getCurrentPosition() {
        // set default settings
        if (mCurrentPosition == null) {
            // if bounding box has been set, use center of bounding box
            if (getBoundingBox() != null) {
                // place current position in the middle of the map (the formula using
                // getBoundingBox().getEast() & friends is very error-prone because at the international date line,
                // -180/+180 values can occur)
                mCurrentPosition = BBPosition.initPosition(
                        getBoundingBox().getWest() + (getBoundingBox().getEast() - getBoundingBox().getWest()) / 2.0,
                        getBoundingBox().getSouth() + (getBoundingBox().getNorth() - getBoundingBox().getSouth()) / 2.0
                );
            }
            // if not, use zero position
            else {
                mCurrentPosition = BBPosition.initPosition();
            }
        }

        return mCurrentPosition;
    }

    public abstract void setCurrentPosition(BBPosition bbPosition);

    public double getCurrentLocationAccuracy() {
        // set default settings
        if (mCurrentLocationAccuracy == null) {
            // set default location accuracy to -1 (invalid accuracy)
            mCurrentLocationAccuracy = -1d;
        }

        return mCurrentLocationAccuracy;
    }

    public abstract void setCurrentLocationAccuracy(double currentLocationAccuracy);

    public double getCurrentHeading() {
        // set default settings
        if (mCurrentHeading == null) {
            mCurrentHeading = 0d;
        }

        return mCurrentHeading;
    }

    public abstract void setCurrentHeading(double currentHeading);

    /**
     * The list is created on first access. The add and remove methods call this only while holding
     * mDummyPositionProviderListenerListSyncObj, and code that iterates the list should hold the
     * same lock.
     */
    protected List<IBBDummyPositionProviderListener> getDummyPositionProviderListenerList() {
        // set default list
        if (mDummyPositionProviderListenerList == null) {
            mDummyPositionProviderListenerList = new ArrayList<>();
        }

        return mDummyPositionProviderListenerList;
    }

    /**
     * Replaces the whole list under the lock. Passing null makes the next getter call start a new
     * empty list.
     */
    protected void setDummyPositionProviderListenerList(final List<IBBDummyPositionProviderListener> dummyPositionProviderListenerList) {
        synchronized (mDummyPositionProviderListenerListSyncObj) {
            this.mDummyPositionProviderListenerList = dummyPositionProviderListenerList;
        }
    }

    /**
     * Same lazy creation and locking rule as the dummy position provider list, with
     * mTestwalkListenerListSyncObj as the lock.
     */
    protected List<IBBTestwalkStatusListener> getTestwalkStatusListenerList() {
        // set default list
        if (mTestwalkStatusListenerList == null) {
            mTestwalkStatusListenerList = new ArrayList<>();
        }

        return mTestwalkStatusListenerList;
    }

    /**
     * Passing null resets to a fresh empty list on the next read.
     */
    protected void setTestwalkStatusListenerList(final List<IBBTestwalkStatusListener> testwalkStatusListenerList) {
        synchronized (mTestwalkListenerListSyncObj) {
            this.mTestwalkStatusListenerList = testwalkStatusListenerList;
        }
    }

    /**
     * Created on first access. The add and remove methods use it under
     * mMapChangedListenerListSyncObj.
     */
    protected List<IBBMapChangedListener> getMapChangedListenerList() {
        // set default list
        if (mMapChangedListenerList == null) {
            mMapChangedListenerList = new ArrayList<>();
        }

        return mMapChangedListenerList;
    }

    protected void setMapChangedListenerList(final List<IBBMapChangedListener> mapChangedListenerList) {
        synchronized (mMapChangedListenerListSyncObj) {
            this.mMapChangedListenerList = mapChangedListenerList;
        }
    }

    //--------------------------------------
    // UTILITY METHODS
    //--------------------------------------

    public void addTestwalkStatusListener(IBBTestwalkStatusListener testwalkStatusListener) {
        synchronized (mTestwalkListenerListSyncObj) {
            List<IBBTestwalkStatusListener> testwalkStatusListenerList = getTestwalkStatusListenerList();
            // With the default ArrayList, adding the same listener twice stores it twice, and each
            // remove takes out only one occurrence.
            testwalkStatusListenerList.add(testwalkStatusListener);
        }
    }

    public void removeTestwalkStatusListener(IBBTestwalkStatusListener testwalkStatusListener) {
        synchronized (mTestwalkListenerListSyncObj) {
            List<IBBTestwalkStatusListener> testwalkStatusListenerList = getTestwalkStatusListenerList();
            testwalkStatusListenerList.remove(testwalkStatusListener);
        }
    }

    public void addMapChangedListener(IBBMapChangedListener mapChangedListener) {
        synchronized (mMapChangedListenerListSyncObj) {
            List<IBBMapChangedListener> mapChangedListenerList = getMapChangedListenerList();
            // The same duplicate rule applies as for the testwalk listeners.
            mapChangedListenerList.add(mapChangedListener);
        }
    }

    public void removeMapChangedListener(IBBMapChangedListener mapChangedListener) {
        synchronized (mMapChangedListenerListSyncObj) {
            List<IBBMapChangedListener> mapChangedListenerList = getMapChangedListenerList();
            mapChangedListenerList.remove(mapChangedListener);
        }
    }

    @Override
    public void addDummyPositionProviderListener(IBBDummyPositionProviderListener dummyPositionProviderListener) {
        // use synchronization to avoid concurrent modification of collection
        synchronized (mDummyPositionProviderListenerListSyncObj) {
            List<IBBDummyPositionProviderListener> dummyPositionProviderListenerList = getDummyPositionProviderListenerList();
            // Duplicates are kept. Removing a listener that is not in the list changes nothing.
            dummyPositionProviderListenerList.add(dummyPositionProviderListener);
        }
    }

    @Override
    public void removeDummyPositionProviderListener(IBBDummyPositionProviderListener dummyPositionProviderListener) {
        // use synchronization to avoid concurrent modification of collection
        synchronized (mDummyPositionProviderListenerListSyncObj) {
            List<IBBDummyPositionProviderListener> dummyPositionProviderListenerList = getDummyPositionProviderListenerList();
            dummyPositionProviderListenerList.remove(dummyPositionProviderListener);
        }
    }

    public abstract void destroy();

    public abstract void addMarker(BBMarker marker);

    public abstract void removeMarker(BBMarker marker);

    public abstract void changeZoomLevelAndPanToPosition(int newZoomLevel, BBPosition position);

    public abstract void changeZoomLevel(int newZoomLevel);

    public abstract void zoomIn();

    public abstract void zoomOut();

    public abstract void panToPosition(BBPosition position);

    public abstract void panToPositionWithOffset(BBPosition position, int offsetX, int offsetY);

    public abstract void panWithOffset(int offsetX, int offsetY);

    public abstract void centerAndZoomToMinZoom();

    public abstract BBPixel getPixelFromPosition(BBPosition position, BBPixel pixel);

    public abstract BBPosition getPositionFromPixel(BBPixel pixel, BBPosition position);

    public abstract void tapOnMap(float x, float y);

}
