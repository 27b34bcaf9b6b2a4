/*
 * Lets Unity open the native photo camera activity and hand it the capture settings and a result
 * delegate. Each open call starts the activity with an intent, then checks every 500 ms on the
 * main thread until the static BBNativePhotoCamera.Instance is set. Only then does it give the
 * instance the stored delegate and forward the parameters. The delegate field is shared state that
 * is read at that later moment, and Reset clears it.
 */
package com.zalvino.blockbox.unity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalvino.blockbox.bbcamera.unity.BBNativePhotoCamera;
import com.zalvino.blockbox.bbcamera.unity.IBBNativePhotoCameraDelegate;
import com.unity3d.player.UnityPlayer;

/**
 * Class used to access the native Android Photo Camera from Unity
 *
 */
public class BBNativePhotoCameraBridge {
	
	/**
	 * Instance of the object to set the delegate of an activated photo camera
	 */
	protected IBBNativePhotoCameraDelegate mNativePhotoCameraDelegate;

	
	public IBBNativePhotoCameraDelegate getNativePhotoCameraDelegate() {
		return mNativePhotoCameraDelegate;
	}

	/**
	 * May be called after an open call, as long as it runs before the instance appears, because
	 * the delegate is read only when a check finds the instance.
	 */
	public void setNativePhotoCameraDelegate(
			IBBNativePhotoCameraDelegate nativePhotoCameraDelegate) {
		this.mNativePhotoCameraDelegate = nativePhotoCameraDelegate;
	}

	/**
	 * Opens a native Android photo camera activity to take a photo
	 */
	public void OpenNativePhotoCamera(
			String outputFilePath, 
			int requestPhotoWidth,
	        int requestPhotoHeight,
	        boolean useBackFacingCamera,
	        boolean showSwitchCameraButton) {

		// startActivity returns before the activity exists, so the camera instance cannot be
		// configured here and the settings go through the polling helper instead.
		Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), BBNativePhotoCamera.class);
		UnityPlayer.currentActivity.startActivity(intent);

		WaitAndSetNativePhotoCameraInstanceDelegate(
				outputFilePath, 
				requestPhotoWidth, 
				requestPhotoHeight, 
				useBackFacingCamera,
				showSwitchCameraButton);
	}


	/**
	 * Each check runs 500 ms later on the main looper, whatever thread Unity calls from. While the
	 * instance is null, the check logs and schedules another check with the same arguments. For
	 * example, an activity that is ready after 1.2 s is configured on the third check, at about
	 * 1.5 s.
	 */
	protected void WaitAndSetNativePhotoCameraInstanceDelegate(
			final String outputFilePath, 
			final int requestPhotoWidth,
	        final int requestPhotoHeight,
	        final boolean useBackFacingCamera,
	        final boolean showSwitchCameraButton) {

		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (BBNativePhotoCamera.Instance != null) {
					// The delegate is set before the open call so the instance already holds it
					// when the camera opens.
					BBNativePhotoCamera.Instance.setNativePhotoCameraDelegate(getNativePhotoCameraDelegate());

					BBNativePhotoCamera.Instance.OpenNativePhotoCamera(
							outputFilePath, 
							requestPhotoWidth, 
							requestPhotoHeight, 
							useBackFacingCamera,
							showSwitchCameraButton);
				}
				else {
					Log.d("BBNativePhotoCameraBridge", "BBNativePhotoCamera.Instance not set yet, trying again");
					WaitAndSetNativePhotoCameraInstanceDelegate(
							outputFilePath, 
							requestPhotoWidth, 
							requestPhotoHeight, 
							useBackFacingCamera,
							showSwitchCameraButton);
				}
			}
		}, 500);
	}
	

	/**
	 * Opens a native Android photo camera activity to take a photo with a camera overlay
	 */
	public void OpenNativePhotoCameraWithOverlay(
			String outputFilePath, 
			int requestPhotoWidth,
	        int requestPhotoHeight,
	        boolean useBackFacingCamera,
	        boolean showSwitchCameraButton,
			String overlayFilePath,
			int overlayTop,
			int overlayLeft,
			int overlayWidth,
			int overlayHeight) {

		// This follows the same launch-then-poll flow as the plain open, with the overlay path and
		// its top, left, width and height passed through unchanged.
		Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), BBNativePhotoCamera.class);
		UnityPlayer.currentActivity.startActivity(intent);

		WaitAndSetNativePhotoCameraInstanceDelegateWithOverlay(
				outputFilePath, 
				requestPhotoWidth, 
				requestPhotoHeight, 
				useBackFacingCamera,
				showSwitchCameraButton,
				overlayFilePath,
				overlayTop,
				overlayLeft,
				overlayWidth,
				overlayHeight);
	}


	/**
	 * Mirrors the plain polling helper and also forwards the five overlay arguments, so changes to
	 * the delay or call order belong in both helpers.
	 */
	protected void WaitAndSetNativePhotoCameraInstanceDelegateWithOverlay(
			final String outputFilePath, 
			final int requestPhotoWidth,
	        final int requestPhotoHeight,
	        final boolean useBackFacingCamera,
	        final boolean showSwitchCameraButton,
			final String overlayFilePath,
			final int overlayTop,
			final int overlayLeft,
			final int overlayWidth,
			final int overlayHeight) {

		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (BBNativePhotoCamera.Instance != null) {
					BBNativePhotoCamera.Instance.setNativePhotoCameraDelegate(getNativePhotoCameraDelegate());

					BBNativePhotoCamera.Instance.OpenNativePhotoCameraWithOverlay(
							outputFilePath, 
							requestPhotoWidth, 
							requestPhotoHeight, 
							useBackFacingCamera,
							showSwitchCameraButton,
							overlayFilePath,
							overlayTop,
							overlayLeft,
							overlayWidth,
							overlayHeight);
				}
				else {
					Log.d("BBNativePhotoCameraBridge", "BBNativePhotoCamera.Instance not set yet, trying again");
					WaitAndSetNativePhotoCameraInstanceDelegateWithOverlay(
							outputFilePath, 
							requestPhotoWidth, 
							requestPhotoHeight, 
							useBackFacingCamera,
							showSwitchCameraButton,
							overlayFilePath,
							overlayTop,
							overlayLeft,
							overlayWidth,
							overlayHeight);
				}
			}
		}, 500);
	}
	
	
	
	/**
	 * Resets this singleton
	 */
	public void Reset() {
		// The delegate is cleared only when an instance exists; with no instance, Reset does
		// nothing and the stored delegate is kept for the next open.
		if (BBNativePhotoCamera.Instance != null) {
			BBNativePhotoCamera.Instance.reset();

			mNativePhotoCameraDelegate = null;
		}
	}

}
