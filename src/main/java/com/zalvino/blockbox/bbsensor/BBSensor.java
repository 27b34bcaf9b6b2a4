/*
 * Wraps one Android sensor as a SensorEventListener with lazily defaulted settings: speed SLOWEST,
 * filter 1.0 and not started. start spawns a looper thread that registers this listener with the
 * SensorManager at the chosen rate; stop unregisters it and quits that looper. Each event is
 * smoothed into mValues by lowPass and a notification is posted to the main thread, where each
 * registered IBBSensorListener gets the sensor type and values. Subclasses supply getSensorType
 * and must set the sensor manager and sensor before start. start and stop lock on this, while the
 * listener list has its own lock.
 */
package com.zalvino.blockbox.bbsensor;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.util.ArrayList;
import java.util.List;

public abstract class BBSensor implements SensorEventListener {

    protected final static String TAG = BBSensor.class.getSimpleName();

    /**
     * Names for the Surface rotation values of 0, 90, 180 and 270 degrees.
     */
    public final static int PORTRAIT = Surface.ROTATION_0;
    public final static int LANDSCAPE = Surface.ROTATION_90;
    public final static int REVERSE_PORTRAIT = Surface.ROTATION_180;
    public final static int REVERSE_LANDSCAPE = Surface.ROTATION_270;

    /**
     * Boxed so a null can mean unset, which the getter turns into SLOWEST on first use.
     */
    protected Integer mSensorSpeed;
    public int getSensorSpeed() {
        if (mSensorSpeed == null){
            mSensorSpeed = BB_SENSOR_SPEED.SLOWEST;
        }
        return mSensorSpeed;
    }
    public void setSensorSpeed(int sensorSpeed) {
        // Compared before the assignment; the getter call also fills in the default. Started at
        // SLOWEST, setting FAST stops and restarts so a new thread registers at FAST, while
        // setting the current speed again does nothing.
        final boolean speedChangedBoolean = getSensorSpeed() != sensorSpeed;
        mSensorSpeed = sensorSpeed;

        // re-register the listener so the new speed takes effect
        if( speedChangedBoolean && isStarted() ) {
            // stop clears mHandler and the started flag, which lets start launch a thread whose
            // guard passes.
            stop();
            start();
        }
    }

    protected Float mLowPassFilter;
    public float getLowPassFilter() {
        // 1.0 leaves readings unsmoothed, since prev + 1.0 * (r - prev) = r.
        if (mLowPassFilter == null) { mLowPassFilter = 1.0f; }
        return mLowPassFilter;
    }
    public void setLowPassFilter( float lowPassFilter ) { mLowPassFilter = lowPassFilter; }

    /**
     * Null until the first event; lowPass then stores that reading as is, and later events update
     * the array in place.
     */
    protected float[] mValues;
    public float[] getValues() { return this.mValues; }
    protected void setValues( float[] mValues ) { this.mValues = mValues; }

    protected Boolean mStarted;
    public boolean isStarted() {
        if (mStarted == null) {
            mStarted = false;
        }
        return mStarted;
    }
    protected void setStarted(boolean isStarted) { this.mStarted = isStarted; }

    protected Context mContext;
    protected Context getContext() { return mContext; }
    protected void setContext( Context context ) { this.mContext = context; }

    protected SensorManager mSensorManager;
    protected SensorManager getSensorManager() { return mSensorManager; }
    protected void setSensorManager( SensorManager mSensorManager ) { this.mSensorManager = mSensorManager; }

    protected Sensor mSensor;
    protected Sensor getSensor() { return mSensor; }
    protected void setSensor( Sensor mSensor ) { this.mSensor = mSensor; }

    /**
     * A lock separate from this, so adding, removing and notifying listeners do not wait on start
     * or stop.
     */
    protected final Object mSensorListenerListSyncObj = new Object();
    protected List<IBBSensorListener> mSensorListenerList;
    protected List<IBBSensorListener> getSensorListenerList() {
        if( mSensorListenerList == null ) {
            BBLog.debug( TAG, 5, "instantiating sensorListenerList" );
            mSensorListenerList = new ArrayList<IBBSensorListener>();
        }
        return this.mSensorListenerList;
    }
    protected void setSensorListenerList( List<IBBSensorListener> mSensorListenerList ) { this.mSensorListenerList = mSensorListenerList; }

    protected Display mDefaultDisplay;

    protected Point mDisplaySize;

    public abstract int getSensorType();

    // Handler on the running sensor thread's looper, kept so stop can quit that looper
    protected Handler mHandler;

    public synchronized void start() {
        if( !isStarted() ) {
            // The flag is set before the thread runs; the thread checks it again under the lock,
            // so a stop issued in between makes the thread return without registering.
            setStarted(true);
            // sensor events are delivered on a dedicated looper thread
            Thread thread = new Thread( "sensorThread" ) {
                @Override
                public void run() {
                    // Must come before the no-argument Handler, which binds to the current
                    // thread's looper, so sensor events arrive on this thread.
                    Looper.prepare();
                    synchronized( BBSensor.this ) {
                        // Nothing to do if stopped meanwhile or another thread already registered.
                        if( !isStarted() || mHandler != null ) return;
                        mHandler = new Handler();
                        // Any code outside 0 to 3 falls back to SLOWEST, so 7 registers at 3. The
                        // codes 0 to 3 match SensorManager's SENSOR_DELAY_FASTEST, GAME, UI and
                        // NORMAL values, which is why they are passed straight to
                        // registerListener.
                        int sensorSpeed = BB_SENSOR_SPEED.SLOWEST;
                        if( getSensorSpeed() == BB_SENSOR_SPEED.FASTEST ) sensorSpeed = BB_SENSOR_SPEED.FASTEST;
                        else if( getSensorSpeed() == BB_SENSOR_SPEED.FAST ) sensorSpeed = BB_SENSOR_SPEED.FAST;
                        else if( getSensorSpeed() == BB_SENSOR_SPEED.SLOW ) sensorSpeed = BB_SENSOR_SPEED.SLOW;
                        else if( getSensorSpeed() == BB_SENSOR_SPEED.SLOWEST ) sensorSpeed = BB_SENSOR_SPEED.SLOWEST;
                        mSensorManager.registerListener( BBSensor.this, mSensor, sensorSpeed, mHandler );
                    }
                    // Blocks, delivering events, until stop quits this looper; the thread then
                    // ends.
                    Looper.loop();
                }
            };
            thread.start();
        }
    }

    /**
     * Unregistering first stops new events; clearing the flag makes any event already queued be
     * ignored; quitting the looper ends the thread; and nulling mHandler lets the next start
     * register again.
     */
    public synchronized void stop() {
        if( this.mSensorManager != null ) {
            this.mSensorManager.unregisterListener( this );
        }
        setStarted(false);
        if( mHandler != null ) {
            mHandler.getLooper().quit();
        }
        mHandler = null;
    }

    @Override
    public void onAccuracyChanged( Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged( final SensorEvent event ) {
        if( isStarted() ) {
            // Runs on the sensor thread; the runnable reads mValues when it runs on the main
            // thread, so listeners get the latest smoothed array at that moment.
            this.mValues = lowPass(readValues(event), this.mValues);

            // notify the listeners on the main thread
            Handler uiThreadHandler = new Handler( Looper.getMainLooper() );
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Holding the list lock while iterating keeps add and remove calls on other
                    // threads from changing the list during the loop.
                    synchronized (mSensorListenerListSyncObj) {
                        List<IBBSensorListener> sensorListenerList = getSensorListenerList();
                        for( IBBSensorListener sensorListener : sensorListenerList ) {
                            sensorListener.onSensorChanged( getSensorType(), mValues );
                        }
                    }
                }
            };
            uiThreadHandler.post( runnable );
        }
    }

    /**
     * The reading of one event, as a new array. Subclasses may turn the event into other values.
     */
    protected float[] readValues( SensorEvent event ) {
        // A copy so that lowPass, which writes into the previous result in place, never writes
        // into event.values; the first copy becomes mValues itself.
        return event.values.clone();
    }

    public void addSensorListener( IBBSensorListener sensorListener ) {
        BBLog.debug( TAG, 10, "addSensorListener called");
        synchronized (mSensorListenerListSyncObj) {
            BBLog.debug( TAG, 3,"adding Sensor listener" );
            List<IBBSensorListener> sensorListenerList = getSensorListenerList();
            // The list accepts duplicates, so a listener added twice is notified twice, and each
            // remove takes out one occurrence.
            sensorListenerList.add(sensorListener);
        }
    }

    public void removeSensorListener( IBBSensorListener sensorListener ) {
        BBLog.debug( TAG, 10, "removeSensorListener called" );
        synchronized (mSensorListenerListSyncObj) {
            BBLog.debug( TAG, 3,"removing Sensor listener" );
            List<IBBSensorListener> sensorListenerList = getSensorListenerList();
            sensorListenerList.remove(sensorListener);
        }
    }

    /**
     * Exponential smoothing: prev + k * (reading - prev). values is the raw reading;
     * previousValues is the previous result, which is updated in place and returned. With prev 10,
     * reading 20 and k 0.25 the result is 12.5; with k 1.0 it is 20. previousValues must be at
     * least as long as values.
     */
    protected float[] lowPass( float[] values, float[] previousValues ) {
        // The first reading has no history and is returned as is.
        if (previousValues == null) return values;
        for( int iii=0;iii<values.length;iii++ ) {
            previousValues[iii] = previousValues[iii] + getLowPassFilter() * (values[iii] - previousValues[iii]);
        }
        return previousValues;
    }

}
