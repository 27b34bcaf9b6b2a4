/*
 * Detects which points lie within a radius of the current player, notifies registered listeners,
 * and throttles repeat notifications per point. checkPointProximity walks the given points and
 * collects the ones in range into the returned set. For each point in range it calls
 * point.playerInProximity and every listener only when that point has no stored event time or its
 * last one is older than the minimum time delta, and then it records the new time in a map keyed
 * by point. A point's stored time is dropped only when the point stops being triggerable, is the
 * player itself, or lies beyond radius plus distance delta. The listener list and the event-time
 * map share one lock, and unset settings fall back lazily to defaults.
 */
package com.zalvino.blockbox.bbpoint.proximity;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.position.BBPositionUtil;
import com.zalvino.blockbox.bbpoint.BBPlayer;
import com.zalvino.blockbox.bbpoint.BBPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BBPointProximityUtil {

    protected static final String TAG = BBPointProximityUtil.class.getSimpleName();

    /**
     * Nullable setting: null means the getter supplies its default on first read.
     */
    protected Integer mPointProximityRadius;
    protected Integer mMinDistanceDelta;
    protected Integer mMinTimeDelta;
    /**
     * Time of the last notification fired for each point, used to suppress repeats within the
     * minimum time delta.
     */
    protected Map<BBPoint, Date> mProximityPoints;
    /**
     * Created on first use; add, remove and iteration all hold mPointProximityListenerListSyncObj.
     */
    List<IBBPointProximityListener> mPointProximityListenerList;
    /**
     * Single lock for both the listener list and the event-time map during notification.
     */
    protected final Object mPointProximityListenerListSyncObj = new Object();


    protected BBPointProximityUtil(Integer pointProximityRadius, Integer minDistanceDelta, Integer minTimeDelta) {
        mPointProximityRadius = pointProximityRadius;
        mMinDistanceDelta = minDistanceDelta;
        mMinTimeDelta = minTimeDelta;
    }

    /**
     * All three settings stay null, so every getter falls back to its default.
     */
    public static BBPointProximityUtil initPointProximityUtil() {
        return new BBPointProximityUtil(null, null, null);
    }

    public static BBPointProximityUtil initPointProximityUtil(int pointProximityRadius) {
        return new BBPointProximityUtil(pointProximityRadius, null, null);
    }

    public static BBPointProximityUtil initPointProximityUtil(int pointProximityRadius, int minDistanceDelta, int minTimeDelta) {
        return new BBPointProximityUtil(pointProximityRadius, minDistanceDelta, minTimeDelta);
    }

    public int getPointProximityRadius() {
        // The default is stored, so later reads return the same 60 without checking again.
        if (mPointProximityRadius == null) mPointProximityRadius = 60;
        return mPointProximityRadius;
    }

    public void setPointProximityRadius(int pointProximityRadius) {
        mPointProximityRadius = pointProximityRadius;
    }

    public int getMinDistanceDelta() {
        // Widens the exit boundary beyond the radius: with radius 60 and delta 30, a point's event
        // time is kept until it is farther than 90.
        if (mMinDistanceDelta == null) mMinDistanceDelta = 30;
        return mMinDistanceDelta;
    }

    public void setMinDistanceDelta(int minDistanceDelta) {
        mMinDistanceDelta = minDistanceDelta;
    }

    public int getMinTimeDelta() {
        // 60 * 1000 = 60000, compared against Date.getTime differences, so the unit is
        // milliseconds.
        if (mMinTimeDelta == null) mMinTimeDelta = 60 * 1000;
        return mMinTimeDelta;
    }

    public void setMinTimeDelta(int minTimeDelta) {
        mMinTimeDelta = minTimeDelta;
    }

    protected List<IBBPointProximityListener> getPointProximityListenerList() {
        if (mPointProximityListenerList == null) {
            BBLog.debug(TAG, 5, "instantiating pointProximityListenerList");
            mPointProximityListenerList = new ArrayList<IBBPointProximityListener>();
        }
        return mPointProximityListenerList;
    }

    protected void setPointProximityListenerList(List<IBBPointProximityListener> pointProximityListenerList) {
        mPointProximityListenerList = pointProximityListenerList;
    }

    protected Map<BBPoint, Date> getProximityPoints() {
        if (mProximityPoints == null) mProximityPoints = new HashMap<BBPoint, Date>();
        return mProximityPoints;
    }

    protected void setProximityPoints(Map<BBPoint, Date> proximityPoints) {
        mProximityPoints = proximityPoints;
    }

    public void addPointProximityListener(IBBPointProximityListener listener) {
        BBLog.debug(TAG, 10, "addPointProximityListener called");
        // Holding the lock keeps the list from changing while checkPointProximity iterates it.
        synchronized (mPointProximityListenerListSyncObj) {
            BBLog.debug(TAG, 3, "adding point proximity listener");
            List<IBBPointProximityListener> listenerList = getPointProximityListenerList();
            listenerList.add(listener);
        }
    }

    public void removePointProximityListener(IBBPointProximityListener listener) {
        BBLog.debug(TAG, 10, "removePointProximityListener called");
        synchronized (mPointProximityListenerListSyncObj) {
            BBLog.debug(TAG, 3, "removing point proximity listener");
            List<IBBPointProximityListener> listenerList = getPointProximityListenerList();
            listenerList.remove(listener);
        }
    }

    /**
     * Clears and refills reuse when it is given, so a caller that passes its previous result loses
     * those contents; otherwise it returns a new set. Points are tested in iteration order, and
     * the radius is re-read for each point.
     */
    public Set<BBPoint> checkPointProximity(BBPlayer currentPlayer, Set<BBPoint> points, Set<BBPoint> reuse) {
        Set<BBPoint> newProximityPoints = (reuse != null) ? reuse : new HashSet<BBPoint>();
        newProximityPoints.clear();
        for (BBPoint point : points) {
            // A point counts only if it is triggerable, within the radius, and not the player's
            // own object (compared by reference).
            if (point.isTriggerableForCurrentPlayer() && BBPositionUtil.isPositionWithinXXmOfPosition(getPointProximityRadius(), currentPlayer.getPosition(), point.getPosition()) && point != currentPlayer) {
                newProximityPoints.add(point);
                synchronized (mPointProximityListenerListSyncObj) {
                    Date previousEvent = getProximityPoints().get(point);
                    Date now = new Date();
                    // Fires on the first sighting or when strictly more than the delta has passed:
                    // with the last event at t and a delta of 60000, t+60000 stays silent and
                    // t+60001 fires.
                    if (previousEvent == null || (now.getTime() - previousEvent.getTime()) > getMinTimeDelta()) {
                        BBLog.info(TAG, 5, "current player is in proximity of point: " + point.toString());
                        // Called before the listeners, so the activated and triggered flags they
                        // receive reflect any change this call makes.
                        point.playerInProximity(currentPlayer);
                        List<IBBPointProximityListener> listenerList = getPointProximityListenerList();
                        for (IBBPointProximityListener listener : listenerList) {
                            listener.onPointProximity(currentPlayer, point, point.isActivatedForCurrentPlayer(), point.isTriggeredForCurrentPlayer());
                        }
                        // Stored only after every listener returns; if a listener throws, no time
                        // is recorded and the next check fires again.
                        getProximityPoints().put(point, now);
                    }
                }
            } else if (!point.isTriggerableForCurrentPlayer() || !BBPositionUtil.isPositionWithinXXmOfPosition(getPointProximityRadius() + getMinDistanceDelta(), currentPlayer.getPosition(), point.getPosition()) || point == currentPlayer) {
                getProximityPoints().remove(point);
            }
        }
        return newProximityPoints;
    }
}
