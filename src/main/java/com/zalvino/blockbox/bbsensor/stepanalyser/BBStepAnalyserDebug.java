/*
 * Adds debug output to the step analyser after normal processing of each sensor event. It keeps
 * the raw y value and counts events. About every 10 seconds it turns the count into events per
 * second and logs it. If a TextView was given, it shows y and that rate.
 */
package com.zalvino.blockbox.bbsensor.stepanalyser;

import android.content.Context;
import android.hardware.SensorEvent;
import android.widget.TextView;

import com.zalvino.blockbox.bbcommon.log.BBLog;

public class BBStepAnalyserDebug extends BBStepAnalyser {
	private static final String TAG = BBStepAnalyserDebug.class.getSimpleName();
	
	public float lastValue;
	protected TextView mDebugView;
	protected long mTimeStamp;
	protected int mFrameCount;
	protected int mFrameRate;
	protected int mFrameRateInterval = 10000; // every 10 seconds
	
	
	protected BBStepAnalyserDebug(Context context, TextView debugView) {
		super(context);
		this.mDebugView = debugView;
		mTimeStamp = System.currentTimeMillis();
		mFrameCount = 0;
	}
	
	public static BBStepAnalyserDebug initStepAnalyserDebug(Context context, TextView debugView) { 
		return new BBStepAnalyserDebug(context, debugView);
	}
	
	public static BBStepAnalyserDebug initStepAnalyserDebug(Context context) { 
		return new BBStepAnalyserDebug(context, null);
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) { 
		super.onSensorChanged(event);
		
		// update debug
		this.lastValue = event.values[1];
		mFrameCount++;
		long now = System.currentTimeMillis();
		if (now > mTimeStamp + mFrameRateInterval) { 
			// Events per millisecond times 1000, truncated; e.g. 500 events in 10,020 ms gives 49.
			mFrameRate = (int)(((float)mFrameCount / (now - mTimeStamp)) * 1000);
			BBLog.debug(TAG, 10, "Framerate="+mFrameRate+" fps");
			mFrameCount = 0;
			// Restarts the measurement window together with the count reset.
			mTimeStamp = System.currentTimeMillis();
		}
		
		// update debug view
		if (mDebugView != null) { 
			// The rate shows 0 until the first interval has passed.
			mDebugView.setText("y="+lastValue+"\n"+mFrameRate+" fps");
		}
	}
}
