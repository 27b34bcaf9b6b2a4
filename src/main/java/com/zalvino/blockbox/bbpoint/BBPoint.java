/*
 * Base map point holding type, id, name, description, position, heading and an extra-info list,
 * with getters that store a default when a field is unset. Three per-player-type flag maps
 * (triggerable, triggered, activated) each keep a cached boolean for the current-player key 0,
 * which the setters update alongside the map. Each setter of position, heading or a flag map, and
 * playerInProximity, calls the matching IBBPointListener method on every registered listener while
 * holding mPointListenerListSyncObj, so adding and removing listeners waits until a notification
 * round ends.
 */
package com.zalvino.blockbox.bbpoint;

import android.annotation.SuppressLint;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.position.BBPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BBPoint {
	protected static final String TAG = BBPoint.class.getSimpleName();
	protected Integer mType;
	protected String mId;
	protected String mName;
	protected String mDescription;
	protected BBPosition mPosition;
	protected Double mHeading;

	/**
	 * Stored and returned exactly as given and never defaulted, so getExtraInfo may return null.
	 */
	protected List mExtraInfo;

	// player type 0 denotes the current player
	protected Map<Integer, Boolean> mTriggerableFor;
	/**
	 * Cache of the map's entry for key 0; it only changes through the setters below, so edits made
	 * directly on the map returned by getTriggerableFor leave both it and the listeners untouched.
	 */
	protected boolean mTriggerableForCurrentPlayer;
	protected Map<Integer, Boolean> mTriggeredFor;
	protected boolean mTriggeredForCurrentPlayer;
	protected Map<Integer, Boolean> mActivatedFor;
	protected boolean mActivatedForCurrentPlayer;

	protected List<IBBPointListener> mPointListenerList;
	/**
	 * Lock for the listener list during add, remove and notification; final so every thread
	 * synchronizes on the same object.
	 */
	protected final Object mPointListenerListSyncObj = new Object();

	protected BBPoint() {
	}

	protected BBPoint(Integer type, String id) {
		mType = type;
		mId = id;
	}

	public static BBPoint initPoint() {
		BBLog.debug(TAG, 10, "initPoint called");
		return new BBPoint(null, null);
	}

	public static BBPoint initPoint(int type, String id) {
		BBLog.debug(TAG, 10, "initPoint called");
		return new BBPoint(type, id);
	}

	public int getType() {
		// The default is stored, so after one read mType is -1 rather than null, and toString
		// shows -1.
		if (mType == null) mType = BB_POINT_TYPE.UNKNOWN;
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public String getId() {
		// An unset id reads as "-1" and is kept, so later toString output shows it too.
		if (mId == null) mId = "-1";
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getName() {
		if (mName == null) mName = "";
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getDescription() {
		if (mDescription == null) mDescription = "";
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public BBPosition getPosition() {
		// Default position is 0.0, 0.0, and the same object is returned on later calls.
		if (mPosition == null) mPosition = BBPosition.initPosition(0.0, 0.0);
		return mPosition;
	}

	public void setPosition(BBPosition position) {
		BBLog.debug(TAG, 10, "setPosition called");		
		// position.toString() runs before the assignment, so position must be non-null; a null
		// argument fails before anything changes.
		BBLog.info(TAG, 10, "position of " + toString() + " changed to " + position.toString());
		mPosition = position;
		synchronized(mPointListenerListSyncObj) {
			// A callback that adds or removes a listener on this point changes the ArrayList being
			// iterated, which can make this loop throw ConcurrentModificationException; the lock
			// is reentrant, so it does not prevent that.
			for (IBBPointListener listener : getPointListenerList()) {
				listener.onPositionChanged(this);
			}
		}
	}

	public double getHeading() {
		if (mHeading == null)
			mHeading = 0d;
		return mHeading;
	}
	
	public void setHeading(double heading) {
		mHeading = heading;
		BBLog.debug(TAG, 10, "setHeading called");
		BBLog.info(TAG, 10, "heading of " + heading);
		synchronized(mPointListenerListSyncObj) {
			for (IBBPointListener listener : getPointListenerList()) {
				listener.onHeadingChanged(this);
			}
		}
	}

	public List getExtraInfo() {
		return mExtraInfo;
	}

	public void setExtraInfo(List extraInfo) {
		mExtraInfo = extraInfo;
	}

	@SuppressLint("UseSparseArrays")
	public Map<Integer, Boolean> getTriggerableFor() {
		if (mTriggerableFor == null) {
			mTriggerableFor = new HashMap<Integer, Boolean>();
		}
		return mTriggerableFor;
	}

	/**
	 * Returns null when the type has no entry, so callers can tell unset from false; e.g. after
	 * setTriggerableFor(3, false) it gives false, and for type 4 null.
	 */
	public Boolean isTriggerableFor(int playerType) {
		Map<Integer, Boolean> triggerableFor = getTriggerableFor();
		if (triggerableFor.containsKey(playerType))
			return triggerableFor.get(playerType);
		else
			return null;
	}

	public boolean isTriggerableForCurrentPlayer() {
		return mTriggerableForCurrentPlayer;
	}

	public void setTriggerableFor(Map<Integer, Boolean> triggerableFor) {
		BBLog.debug(TAG, 10, "setTriggerableFor called");
		mTriggerableFor = triggerableFor;
		// If the new map has no key 0, the cached current-player flag keeps its previous value.
		// The map must be non-null.
		if (mTriggerableFor.containsKey(BB_POINT_TYPE.CURRENT_PLAYER))
			mTriggerableForCurrentPlayer = mTriggerableFor
					.get(BB_POINT_TYPE.CURRENT_PLAYER);
		synchronized(mPointListenerListSyncObj) {
			for (IBBPointListener listener : getPointListenerList()) {
				listener.onTriggerableForChanged(this);
			}
		}
	}

	public void setTriggerableFor(int playerType, boolean triggerableFor) {
		BBLog.debug(TAG, 10, "setTriggerableFor called");
		Map<Integer, Boolean> triggerableForMap = getTriggerableFor();
		triggerableForMap.put(playerType, triggerableFor);
		// Only key 0 (CURRENT_PLAYER) touches the cache; other types change just the map, yet
		// listeners are notified either way.
		if (playerType == BB_POINT_TYPE.CURRENT_PLAYER) 
			mTriggerableForCurrentPlayer = triggerableFor;
		synchronized(mPointListenerListSyncObj) {
			for (IBBPointListener listener : getPointListenerList()) {
				listener.onTriggerableForChanged(this);
			}
		}
	}

	@SuppressLint("UseSparseArrays")
	public Map<Integer, Boolean> getTriggeredFor() {
		if (mTriggeredFor == null) {
			mTriggeredFor = new HashMap<Integer, Boolean>();
		}
		return mTriggeredFor;
	}

	public Boolean isTriggeredFor(int playerType) {
		Map<Integer, Boolean> triggeredFor = getTriggeredFor();
		if (triggeredFor.containsKey(playerType))
			return triggeredFor.get(playerType);
		else
			return null;
	}

	public boolean isTriggeredForCurrentPlayer() {
		return mTriggeredForCurrentPlayer;
	}

	public void setTriggeredFor(Map<Integer, Boolean> triggeredFor) {
		BBLog.debug(TAG, 10, "setTriggeredFor called");
		mTriggeredFor = triggeredFor;
		// Same rule as for triggerable: key 0 refreshes the cached flag, otherwise the cache stays
		// as it was.
		if (mTriggeredFor.containsKey(BB_POINT_TYPE.CURRENT_PLAYER))
			mTriggeredForCurrentPlayer = mTriggeredFor
					.get(BB_POINT_TYPE.CURRENT_PLAYER);
		synchronized(mPointListenerListSyncObj) {
			for (IBBPointListener listener : getPointListenerList()) {
				listener.onTriggeredForChanged(this);
			}
		}
	}

	public void setTriggeredFor(int playerType, boolean triggeredFor) {
		BBLog.debug(TAG, 10, "setTriggeredFor called");
		Map<Integer, Boolean> triggeredForMap = getTriggeredFor();
		triggeredForMap.put(playerType, triggeredFor);
		if (playerType == BB_POINT_TYPE.CURRENT_PLAYER) 
			mTriggeredForCurrentPlayer = triggeredFor;
		synchronized(mPointListenerListSyncObj) {
			for (IBBPointListener listener : getPointListenerList()) {
				listener.onTriggeredForChanged(this);
			}
		}
	}

	@SuppressLint("UseSparseArrays")
	public Map<Integer, Boolean> getActivatedFor() {
		if (mActivatedFor == null) {
			mActivatedFor = new HashMap<Integer, Boolean>();
		}
		return mActivatedFor;
	}

	public Boolean isActivatedFor(int playerType) {
		Map<Integer, Boolean> activedFor = getActivatedFor();
		if (activedFor.containsKey(playerType))
			return activedFor.get(playerType);
		else
			return null;
	}

	public boolean isActivatedForCurrentPlayer() {
		return mActivatedForCurrentPlayer;
	}

	public void setActivatedFor(Map<Integer, Boolean> activatedFor) {
		BBLog.debug(TAG, 10, "setActivatedFor called");
		mActivatedFor = activatedFor;
		if (mActivatedFor.containsKey(BB_POINT_TYPE.CURRENT_PLAYER))
			mActivatedForCurrentPlayer = mActivatedFor
					.get(BB_POINT_TYPE.CURRENT_PLAYER);
		synchronized(mPointListenerListSyncObj) {
			for (IBBPointListener listener : getPointListenerList()) {
				listener.onActivatedForChanged(this);
			}
		}
	}

	public void setActivatedFor(Integer playerType, boolean activatedFor) {
		BBLog.debug(TAG, 10, "setActivatedFor called");
		Map<Integer, Boolean> activatedForMap = getActivatedFor();
		activatedForMap.put(playerType, activatedFor);
		// playerType is boxed here, so a null type is first stored in the map and then fails at
		// intValue before listeners run.
		if (playerType.intValue()==BB_POINT_TYPE.CURRENT_PLAYER) mActivatedForCurrentPlayer = activatedFor;
		synchronized(mPointListenerListSyncObj) {
			for (IBBPointListener listener : getPointListenerList()) {
				listener.onActivatedForChanged(this);
			}
		}
	}

	public List<IBBPointListener> getPointListenerList() {
		// Returned live; the notify, add and remove paths in this class all use it inside
		// mPointListenerListSyncObj.
		if (mPointListenerList == null) {
			BBLog.debug(TAG, 5, "instantiating pointListenerList");
			mPointListenerList = new ArrayList<IBBPointListener>();
		}
		return mPointListenerList;
	}

	protected void setPointListenerList(List<IBBPointListener> pointListenerList) {
		mPointListenerList = pointListenerList;
	}

	public void addPointListener(IBBPointListener listener) {
		BBLog.debug(TAG, 10, "addPointListener called");
		synchronized(mPointListenerListSyncObj) {
			BBLog.info(TAG, 3, "adding point listener");
			List<IBBPointListener> listenerList = getPointListenerList();
			listenerList.add(listener);
		}
	}

	public void removePointListener(IBBPointListener listener) {
		BBLog.debug(TAG, 10, "removePointListener called");
		synchronized(mPointListenerListSyncObj) {
			BBLog.info(TAG, 3, "removing point listener");
			List<IBBPointListener> listenerList = getPointListenerList();
			listenerList.remove(listener);
		}
	}

	/**
	 * Proximity is not computed here; the caller decides it and passes the player, which each
	 * listener receives along with this point.
	 */
	public void playerInProximity(BBPlayer player) {
		BBLog.debug(TAG, 10, "playerInProximity called");
		synchronized(mPointListenerListSyncObj) {
			for (IBBPointListener listener : getPointListenerList()) {
				listener.onProximity(this, player);
			}
		}
	}

	@Override
	public String toString() {
		// Reads the raw fields, so unset values print as null instead of the getter defaults, e.g.
		// "point null (null - type :null)" for initPoint().
		return "point " + mId + " (" + mName + " - type :" + mType + ")";
	}
}
