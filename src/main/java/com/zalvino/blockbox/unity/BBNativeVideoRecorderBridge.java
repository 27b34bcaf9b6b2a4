/*
 * Lets Unity open the native video recorder activity with an output folder and file name, a
 * maximum duration, a requested size and a quality flag. The open call starts the activity, then
 * checks every 500 ms on the main thread until BBNativeVideoRecorder.Instance is set. It then
 * gives the instance the stored delegate and forwards the settings, and Reset clears the delegate.
 */
package com.zalvino.blockbox.unity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalvino.blockbox.bbvideo.BBNativeVideoRecorder;
import com.zalvino.blockbox.bbvideo.IBBNativeVideoRecorderDelegate;
import com.unity3d.player.UnityPlayer;

public class BBNativeVideoRecorderBridge {
	
	/**
	 * Instance of the object to set the delegate of an activated video recorder
	 */
	protected IBBNativeVideoRecorderDelegate mNativeVideoRecorderDelegate;

	
	public IBBNativeVideoRecorderDelegate getNativeVideoRecorderDelegate() {
		return mNativeVideoRecorderDelegate;
	}

	public void setNativeVideoRecorderDelegate(
			IBBNativeVideoRecorderDelegate nativeVideoRecorderDelegate) {
		this.mNativeVideoRecorderDelegate = nativeVideoRecorderDelegate;
	}

	/**
	 * Opens a native Android video recorder activity to record video
	 */
	public void OpenNativeVideoPlayer(String outputFolderPath, String outputFileName, double maxVideoDuration, int requestVideoWidth, int requestVideoHeight, boolean highQuality) {
		
		// startActivity does not create the activity synchronously, so the recorder instance is
		// configured later by the polling helper.
		Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), BBNativeVideoRecorder.class);
		UnityPlayer.currentActivity.startActivity(intent);

		WaitAndSetNativeVideoRecorderInstanceDelegate(outputFolderPath, outputFileName, maxVideoDuration, requestVideoWidth, requestVideoHeight, highQuality);
	}


	/**
	 * Each check runs on the main looper; while the instance is still null it logs and reschedules
	 * itself with the same arguments, so the recorder is configured on the first check after it
	 * appears.
	 */
	protected void WaitAndSetNativeVideoRecorderInstanceDelegate(final String outputFolderPath, final String outputFileName, final double maxVideoDuration, final int requestVideoWidth, final int requestVideoHeight, final boolean highQuality) {

		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (BBNativeVideoRecorder.Instance != null) {
					// The delegate is read here rather than when Open was called, so one set in
					// between is still used.
					BBNativeVideoRecorder.Instance.setNativeVideoRecorderDelegate(getNativeVideoRecorderDelegate());
					BBNativeVideoRecorder.Instance.OpenNativeVideoPlayer(outputFolderPath, outputFileName, maxVideoDuration, requestVideoWidth, requestVideoHeight, highQuality);
				}
				else {
					Log.d("BBNativeVideoRecorderBridge", "BBNativeVideoRecorder.Instance not set yet, trying again");
					WaitAndSetNativeVideoRecorderInstanceDelegate(outputFolderPath, outputFileName, maxVideoDuration, requestVideoWidth, requestVideoHeight, highQuality);
				}
			}
		}, 500);
	}
	

	
	/**
	 * Resets this singleton
	 */
	public void Reset() {
		if (BBNativeVideoRecorder.Instance != null) {
			BBNativeVideoRecorder.Instance.reset();
			
			mNativeVideoRecorderDelegate = null;
		}
	}

}
