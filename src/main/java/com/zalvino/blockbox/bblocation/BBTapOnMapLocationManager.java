/*
 * Simulates a device location from positions pushed by a dummy position provider, and publishes
 * them as location and heading updates to registered listeners. The provider calls
 * onDummyPositionChanged. With interpolated walking off, the manager jumps straight to the new
 * position. With it on, a Timer task moves the position toward the target at a set speed on each
 * tick. Current location, heading and walk state are shared between the caller's thread and the
 * timer thread: the walk state is guarded by one lock and the listener list by another.
 */
package com.zalvino.blockbox.bblocation;

import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.position.BBPosition;
import com.zalvino.blockbox.bbcommon.position.BBPositionUtil;
import com.zalvino.blockbox.bbcommon.position.BBPositionWalker;
import com.zalvino.blockbox.bbcommon.position.IBBDummyPositionProvider;
import com.zalvino.blockbox.bbcommon.position.IBBDummyPositionProviderListener;
import com.zalvino.blockbox.bblocation.exception.BBMissingDummyPositionProviderException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts both as the location manager that callers use and as the listener that its provider calls
 * back with each new position.
 */
public class BBTapOnMapLocationManager implements IBBLocationManager, IBBDummyPositionProviderListener {
    protected final static String TAG = BBTapOnMapLocationManager.class.getSimpleName();
	
    //
	// v INTERPOLATED WALKING v
	//
    protected final static double INTERPOLATED_WALKING_ARRIVED_DISTANCE = .5; // meters
    
    // singleton pattern
    protected static BBTapOnMapLocationManager mInstance = null;

    
    /**
     * Holds the provider this manager is registered with; setDummyPositionProvider keeps that
     * registration in step with this field.
     */
    protected IBBDummyPositionProvider mDummyPositionProvider;
    /**
     * Boxed so that null means never set; isInterpolatedWalkingEnabled turns null into false on
     * first read.
     */
    protected Boolean mInterpolatedWalkingEnabled;
    /**
     * Speed in metres per second handed to each new walker; it stays null until the getter fills
     * in the default.
     */
    protected Float mInterpolatedWalkingSpeed;
    /**
     * Position computed by the most recent timer tick. It is passed back into the walker on the
     * next tick and snapped onto the target once it is within the arrived distance.
     */
    protected BBPosition mInterpolatedWalkingPosition;
    /**
     * Target of the walk. It is also set on a direct jump, so a non-null value marks that a
     * position has already been received and that the next one can be walked to.
     */
    protected BBPosition mNextInterpolatedWalkingPosition;
    protected BBPositionWalker mInterpolatedPositionWalker;
    /**
     * Non-null only while a walk timer is running; resumeInterpolatedWalking treats null as no
     * active walk.
     */
    protected Timer mInterpolatedPositionWalkerTimer;
    /**
     * Wall-clock milliseconds at which the current walk began; the timer task turns the elapsed
     * time into seconds for the walker.
     */
    protected long mInterpolatedPositionWalkerStartTime;
    /**
     * Guards the walker, the timer field and the walking position between onDummyPositionChanged
     * and the timer thread.
     */
    protected final Object mInterpolatedPositionWalkerSyncObj = new Object();
    
    protected List<IBBLocationListener> mLocationListenerList;
    protected BBLocation mCurrentLocation;
    protected BBHeading mCurrentHeading;
    protected BBLocationSourceStatus mCurrentStatus;
    /**
     * Guards every add, remove, clear and iteration of the listener list.
     */
    protected final Object mLocationListenerListSyncObj = new Object();
    protected boolean mLocationUpdatesStarted;
    protected boolean mHeadingUpdatesStarted;
    
    //
    // v CONSTRUCTORS v
    //
    
    protected BBTapOnMapLocationManager(IBBDummyPositionProvider dummyPositionProvider) throws BBMissingDummyPositionProviderException {
    	// Registers with the provider straight away, so constructing with a null provider fails
    	// with the missing-provider exception.
    	setDummyPositionProvider(dummyPositionProvider);
    }

    /**
     * @param dummyPositionProvider Dummy position provider
     * @return BBTapOnMapLocationManager singleton instance
     */
    public static BBTapOnMapLocationManager initTapOnMapLocationManager(IBBDummyPositionProvider dummyPositionProvider) throws BBMissingDummyPositionProviderException {
		BBLog.debug(TAG, 10, "initTapOnMapLocationManager called");
        // Only the first call builds an instance. Later calls return it unchanged and ignore their
        // provider argument until destroy resets the field.
        if (mInstance == null) {
			mInstance = new BBTapOnMapLocationManager(dummyPositionProvider);
		}
        return mInstance;
    }
    
    
    //
    // v GETTERS/SETTERS v
    //
    
	public IBBDummyPositionProvider getDummyPositionProvider() {
		return mDummyPositionProvider;
	}
	public void setDummyPositionProvider(IBBDummyPositionProvider dummyPositionProvider) throws BBMissingDummyPositionProviderException {
		if (mDummyPositionProvider != null) {
			// Detaches from the previous provider before replacing it, so the previous provider
			// stops calling back.
			mDummyPositionProvider.removeDummyPositionProviderListener(this);
		}
		this.mDummyPositionProvider = dummyPositionProvider;
		if (mDummyPositionProvider != null) {
			
			// Removing before adding keeps a single registration when the same provider is set
			// again.
			mDummyPositionProvider.removeDummyPositionProviderListener(this);
			mDummyPositionProvider.addDummyPositionProviderListener(this);
		}
		else {
		    // By this point the old provider has already been detached and the field holds null.
		    String msg = "Missing dummy provider for Tap On Map location manager";
		    BBLog.error(TAG, msg);
		    throw new BBMissingDummyPositionProviderException(msg);
		}
	}
	public boolean isInterpolatedWalkingEnabled() {
		if (mInterpolatedWalkingEnabled == null) {
			mInterpolatedWalkingEnabled = false;
		}
		return mInterpolatedWalkingEnabled;
	}
	/**
	 * @param interpolatedWalkingEnabled
	 * Enabling this will make the location always start walking from 
	 * previous position to current position at a defined speed (see setInterpolatedWalkingSpeed)
	 */
	public void setInterpolatedWalkingEnabled(boolean interpolatedWalkingEnabled) {
		this.mInterpolatedWalkingEnabled = interpolatedWalkingEnabled;
	}
	public float getInterpolatedWalkingSpeed() {
		if (mInterpolatedWalkingSpeed == null) {
			// Dividing by 3.6 converts km/h to m/s, so the default is 10 km/h, about 2.78 m/s.
			mInterpolatedWalkingSpeed = (float) 10.0/3.6f;
		}
		return mInterpolatedWalkingSpeed;
	}
	public void setInterpolatedWalkingSpeed(float interpolatedWalkingSpeed) {
		this.mInterpolatedWalkingSpeed = interpolatedWalkingSpeed;
	}
    protected BBPosition getInterpolatedWalkingPosition() {
        return mInterpolatedWalkingPosition;
    }
    protected void setInterpolatedWalkingPosition(BBPosition interpolatedWalkingPosition) {
        this.mInterpolatedWalkingPosition = interpolatedWalkingPosition;
    }
    public BBPosition getNextInterpolatedWalkingPosition() {
        return mNextInterpolatedWalkingPosition;
    }
    protected void setNextInterpolatedWalkingPosition(BBPosition nextInterpolatedWalkingPosition) {
        this.mNextInterpolatedWalkingPosition = nextInterpolatedWalkingPosition;
    }
    protected BBPositionWalker getInterpolatedPositionWalker() {
        return mInterpolatedPositionWalker;
    }
    protected void setInterpolatedPositionWalker(BBPositionWalker interpolatedPositionWalker) {
        this.mInterpolatedPositionWalker = interpolatedPositionWalker;
    }
    protected Timer getInterpolatedPositionWalkerTimer() {
        return mInterpolatedPositionWalkerTimer;
    }
    protected void setInterpolatedPositionWalkerTimer(Timer interpolatedPositionWalkerTimer) {
        this.mInterpolatedPositionWalkerTimer = interpolatedPositionWalkerTimer;
    }
    protected long getInterpolatedPositionWalkerStartTime() {
        return mInterpolatedPositionWalkerStartTime;
    }
    protected void setInterpolatedPositionWalkerStartTime(long interpolatedPositionWalkerStartTime) {
        this.mInterpolatedPositionWalkerStartTime = interpolatedPositionWalkerStartTime;
    }
    protected List<IBBLocationListener> getLocationListenerList() {
        // Created lazily. Every call in this class reaches it while holding the listener lock, so
        // only one list is ever made.
        if (mLocationListenerList == null) {
            BBLog.debug(TAG, 5, "instantiating locationListenerList");
            mLocationListenerList = new ArrayList<IBBLocationListener>();
        }
    	return mLocationListenerList;
    }
    protected void setLocationListenerList(List<IBBLocationListener> locationListenerList) {
        this.mLocationListenerList = locationListenerList;
    }
    @Override
    public BBLocation getCurrentLocation() {
        return mCurrentLocation;
    }
    protected void setCurrentLocation(BBLocation currentLocation) {
        this.mCurrentLocation = currentLocation;
    }
    @Override
    public BBHeading getCurrentHeading() {
        return mCurrentHeading;
    }
    protected void setCurrentHeading(BBHeading currentHeading) {
        this.mCurrentHeading = currentHeading;
    }
    @Override
    public BBLocationSourceStatus getCurrentStatus() {
        if (mCurrentStatus == null) {
            BBLog.debug(TAG, 5, "instantiating currentStatus");
            // On first read, defaults to AVAILABLE for the tap-on-map source.
            mCurrentStatus = BBLocationSourceStatus.initLocationSourceStatus(BB_LOCATION_SOURCE_STATUS.AVAILABLE, BB_LOCATION_SOURCE.BB_TAP_ON_MAP_LOCATION_SOURCE);
        }    	
    	return mCurrentStatus;
    }
    protected void setCurrentStatus(BBLocationSourceStatus currentStatus) {
        this.mCurrentStatus = currentStatus;
    }
    protected boolean isLocationUpdatesStarted() {
		return mLocationUpdatesStarted;
	}
	protected void setLocationUpdatesStarted(boolean locationUpdatesStarted) {
		this.mLocationUpdatesStarted = locationUpdatesStarted;
	}
	public boolean isHeadingUpdatesStarted() {
		return mHeadingUpdatesStarted;
	}
	public void setHeadingUpdatesStarted(boolean headingUpdatesStarted) {
		this.mHeadingUpdatesStarted = headingUpdatesStarted;
	}
	
	// returns the location source code of this manager
    @Override
    public int getLocationSource() {
    	return BB_LOCATION_SOURCE.BB_TAP_ON_MAP_LOCATION_SOURCE;
    }
	

    
    //
    // v PUBLIC METHODS v
    //
    
    @Override
    public void addLocationListener(IBBLocationListener listener) {
        BBLog.debug(TAG, 10, "addLocationListener called");
        synchronized (mLocationListenerListSyncObj) {
        	BBLog.debug(TAG, 3, "adding location listener");
            List<IBBLocationListener> listenerList = getLocationListenerList();
            listenerList.add(listener);
        }
    }
    
    @Override
    public void removeLocationListener(IBBLocationListener listener) {
        BBLog.debug(TAG, 10, "removeLocationListener called");
        synchronized (mLocationListenerListSyncObj) {
			BBLog.debug(TAG, 3, "removing location listener");
            List<IBBLocationListener> listenerList = getLocationListenerList();
            listenerList.remove(listener);
        }
    }
    
    @Override
    public void startUpdatingLocation() {
        BBLog.debug(TAG, 10, "startUpdatingLocation called");
		BBLog.info(TAG, 3, "starting location/heading updates");
        // The flag is set before resuming because a resumed walk's task publishes only while a
        // flag is on, and stops itself when both flags are off.
        mLocationUpdatesStarted = true;
        resumeInterpolatedWalking();
    }
    
    @Override
    public void stopUpdatingLocation() {
        BBLog.debug(TAG, 10, "stopUpdatingLocation called");
		BBLog.info(TAG, 3, "starting location/heading updates");
        mLocationUpdatesStarted = false;
    }
    
    @Override
    public void startUpdatingHeading() {
        BBLog.debug(TAG, 10, "startUpdatingHeading called");
        BBLog.info(TAG, 3, "starting location/heading updates");
        mHeadingUpdatesStarted = true;
        resumeInterpolatedWalking();
    }

    /**
     * Restarts a walk that ended before reaching its target, for example because both kinds of
     * update were stopped mid-walk. Example: if the walk was paused 40 m short of the target, the
     * next start call replays the target through onDummyPositionChanged, which builds a new walker
     * from the current location. Nothing happens if walking is disabled, there is no target or
     * location, a timer is still running, or less than 0.5 m remains.
     */
    private void resumeInterpolatedWalking() {
        BBPosition target = getNextInterpolatedWalkingPosition();
        if (isInterpolatedWalkingEnabled() && target != null && getCurrentLocation() != null
            && getInterpolatedPositionWalkerTimer() == null
            && BBPositionUtil.getDistanceBetweenPositions(getCurrentLocation().getPosition(), target) >= INTERPOLATED_WALKING_ARRIVED_DISTANCE) {
            onDummyPositionChanged(target);
        }
    }
    
    @Override
    public void stopUpdatingHeading() {
        BBLog.debug(TAG, 10, "stopUpdatingHeading called");
		BBLog.info(TAG, 3, "starting location/heading updates");
        mHeadingUpdatesStarted = false;
    }
    
    
    @Override
    public String toString() {
        return "Tap On Map Location Manager";
    }
    
    @Override
    public void destroy() {
        stopUpdatingHeading();
        stopUpdatingLocation();
        // Cancels the timer so that no task keeps publishing to listeners after teardown.
        if (getInterpolatedPositionWalkerTimer() != null) {
            getInterpolatedPositionWalkerTimer().cancel();
            setInterpolatedPositionWalkerTimer(null);
        }
        synchronized (mLocationListenerListSyncObj) {
            List<IBBLocationListener> listenerList = getLocationListenerList();
            listenerList.clear();
            listenerList = null;
        }
        // Detaches from the provider so that no further positions arrive.
        if (mDummyPositionProvider != null) {
            mDummyPositionProvider.removeDummyPositionProviderListener(this);
            mDummyPositionProvider = null;
        }
        // Clearing the singleton lets the next initTapOnMapLocationManager build a fresh manager.
        mInstance = null;
    }
    
    @Override
    public void onDummyPositionChanged(BBPosition position) {
		
		// v without interpolated walking, jump directly to the new position v
		if (!isInterpolatedWalkingEnabled() 
            || getNextInterpolatedWalkingPosition() == null) {

            // The bearing from the previous location to the new one becomes the heading; with no
            // previous location it stays 0.
            double bearing = 0;
            if (getCurrentLocation() != null) {
                BBPosition oldPosition = getCurrentLocation().getPosition();
                bearing = BBPositionUtil.getBearingFromPositionToPosition(oldPosition, position);
            }
            
            setCurrentLocation(BBLocation.initLocation(position, 0, 0, 0, 0, new Date().getTime(), BB_LOCATION_SOURCE.BB_TAP_ON_MAP_LOCATION_SOURCE));
            // Recording the target on the jump path means that, with walking enabled, the first
            // position is jumped to and every later one is walked to. Example: a tap at A jumps to
            // A and stores A; a tap at B then walks from A to B.
            setNextInterpolatedWalkingPosition(position);

            // True and magnetic heading both receive the same computed bearing.
            setCurrentHeading(BBHeading.initHeading(bearing, bearing, 0, new Date().getTime(), BB_LOCATION_SOURCE.BB_TAP_ON_MAP_LOCATION_SOURCE));
            
            // Each listener gets the location only while location updates are started, and the
            // heading only while heading updates are started; with both off, nothing is sent.
            synchronized (mLocationListenerListSyncObj) {
                List<IBBLocationListener> listenerList = getLocationListenerList();
                for (IBBLocationListener listener : listenerList) {
                    if (mLocationUpdatesStarted) {
                        listener.onLocationChanged(getCurrentLocation());
                    }
                    if (mHeadingUpdatesStarted) {
                        listener.onHeadingChanged(getCurrentHeading());
                    }
                }       
            }
        }
		// v if enabled, interpolate user walking path to new position v
		else {
		    
		    synchronized (mInterpolatedPositionWalkerSyncObj) {
		    	
		        // A new position during a walk cancels the running timer so that only one walk
		        // runs. The new walk starts from wherever the last tick left the current location.
		        if (getInterpolatedPositionWalkerTimer() != null) {
		            getInterpolatedPositionWalkerTimer().cancel();
		            setInterpolatedPositionWalkerTimer(null);
                }
		        
		        setNextInterpolatedWalkingPosition(position);

		        // With no current location yet, the path starts at the target itself, so the walk
		        // has zero length and the first tick ends it.
		        BBPosition currentPosition = position;
		            
		        if (getCurrentLocation() != null) {
		            currentPosition = getCurrentLocation().getPosition();
		        }
		        BBPosition[] path = {currentPosition.clone(), position.clone()};
		            
		        BBPositionWalker positionWalker = BBPositionWalker.initBBPositionWalker(path, false, true);
		        positionWalker.setSpeedMeterPerSecond(getInterpolatedWalkingSpeed());
		                      
		        setInterpolatedPositionWalker(positionWalker);
		        // Each walk restarts its clock here; the task measures elapsed seconds from this
		        // value.
		        setInterpolatedPositionWalkerStartTime(System.currentTimeMillis());
		            
		        
		        //
		        // v begin the walking timer v
		        //
		        Timer interpolatedPositionWalkerTimer = new Timer("interpolatedPositionWalkerTimer");		        
		        // The task runs on the Timer's own thread. It advances the position under the walk
		        // lock, then builds the location and heading and notifies listeners under the
		        // listener lock.
		        interpolatedPositionWalkerTimer.scheduleAtFixedRate(new TimerTask() {
		                
		            @Override
		            public void run() {
		                            
		                synchronized (mInterpolatedPositionWalkerSyncObj) {
		                    
		                    // calculation of next user position...
		                    float stateTime = (System.currentTimeMillis()-getInterpolatedPositionWalkerStartTime())/1000f;      
		                    // The elapsed time since the walk started, for example 1500 ms giving
		                    // 1.5, is passed to the walker along with the previous walking
		                    // position to get the new one.
		                    setInterpolatedWalkingPosition(getInterpolatedPositionWalker().calcPosition(stateTime, getInterpolatedWalkingPosition()));
		                    // Snaps onto the target once within 0.5 m, so the last update lands
		                    // exactly on it and the stop test below succeeds.
		                    if (BBPositionUtil.getDistanceBetweenPositions(getInterpolatedWalkingPosition(), getNextInterpolatedWalkingPosition()) < INTERPOLATED_WALKING_ARRIVED_DISTANCE) {
		                        setInterpolatedWalkingPosition(getNextInterpolatedWalkingPosition());
		                    }
		                    
		                    // destroying timer if user has stopped moving or reached the destination
                            if ((BBPositionUtil.getDistanceBetweenPositions(getInterpolatedWalkingPosition(), getNextInterpolatedWalkingPosition()) < INTERPOLATED_WALKING_ARRIVED_DISTANCE
                                || (!mLocationUpdatesStarted && !mHeadingUpdatesStarted)
                                || !isInterpolatedWalkingEnabled())
                                && getInterpolatedPositionWalkerTimer() != null
                            ) {
                                // Stops when the target is reached, when neither kind of update is
                                // started, or when walking has been disabled. Cancelling only
                                // prevents later ticks, so this tick still publishes its position.
                                getInterpolatedPositionWalkerTimer().cancel();
                                setInterpolatedPositionWalkerTimer(null);
		                    }
		                }
		                    
		                // The bearing runs from the location published on the previous tick to the
		                // new walking position, so the heading follows the direction of the walk.
		                double bearing = 0;
		                if (getCurrentLocation() != null) {
                            BBPosition oldPosition = getCurrentLocation().getPosition();
                            bearing = BBPositionUtil.getBearingFromPositionToPosition(oldPosition, getInterpolatedWalkingPosition());
                        }
		                            
		                setCurrentLocation(BBLocation.initLocation(getInterpolatedWalkingPosition().clone(), 0, 0, 0, 0, new Date().getTime(), BB_LOCATION_SOURCE.BB_TAP_ON_MAP_LOCATION_SOURCE));
		            
		                setCurrentHeading(BBHeading.initHeading(bearing, bearing, 0, new Date().getTime(), BB_LOCATION_SOURCE.BB_TAP_ON_MAP_LOCATION_SOURCE));
		                    
		                // Uses the same gating as the direct jump: location and heading each go
		                // out only while their kind of update is started.
		                synchronized (mLocationListenerListSyncObj) {
		                    List<IBBLocationListener> listenerList = getLocationListenerList();
		                    for (IBBLocationListener listener : listenerList) {
		                        if (mLocationUpdatesStarted) {
		                            listener.onLocationChanged(getCurrentLocation());
		                        }
		                        if (mHeadingUpdatesStarted) {
		                            listener.onHeadingChanged(getCurrentHeading());
		                        }
		                    }       
		                }
		            }
		                
		            // first timer is at 100ms, then every 250ms
		        }, 100, 250);
		        
		     // The timer is stored inside the walk lock, so the task's locked section, which reads
		     // this field to cancel itself, cannot run before the field is set.
		     setInterpolatedPositionWalkerTimer(interpolatedPositionWalkerTimer);
		     
		    }
		    
		}
		// ^ if enabled, interpolate user walking path to new position ^		
    }
    
}
