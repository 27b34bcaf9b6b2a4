/*
 * Activity that publishes itself in the static Instance on creation, then launches
 * BBNativePhotoCameraActivity for a result, passing the requested photo settings and, optionally,
 * an overlay's file and placement as Intent extras. When the result returns, it turns it into an
 * error code, an error message and an output path, hands them to the delegate's onPhotoTaken, and
 * finishes. Instance is only usable after onCreate has run. The delegate must be set before the
 * result arrives, or the result is dropped.
 */
package com.zalvino.blockbox.bbcamera.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BBNativePhotoCamera extends Activity {

	/**
	 * Set in onCreate and cleared by reset, it gives outside callers a handle for calling the Open
	 * methods.
	 */
	public static BBNativePhotoCamera Instance;

	protected IBBNativePhotoCameraDelegate mNativePhotoCameraDelegate;

	public IBBNativePhotoCameraDelegate getNativePhotoCameraDelegate() {
		return mNativePhotoCameraDelegate;
	}

	public void setNativePhotoCameraDelegate(
			IBBNativePhotoCameraDelegate nativePhotoCameraDelegate) {
		this.mNativePhotoCameraDelegate = nativePhotoCameraDelegate;
	}

	/**
	 * Request code used for both launches; onActivityResult acts only on results that carry it.
	 */
	static final int REQUEST_PHOTO_CAPTURE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Instance = this;
	}

	/**
	 * Returns at once; the outcome reaches the delegate later through onActivityResult.
	 */
	public void OpenNativePhotoCamera(String outputFilePath,
			int requestPhotoWidth, int requestPhotoHeight,
			boolean useBackFacingCamera, boolean showSwitchCameraButton) {

		Intent photoCameraIntent = new Intent(this, BBNativePhotoCameraActivity.class);

		photoCameraIntent.putExtra("outputFilePath", outputFilePath);
		photoCameraIntent.putExtra("requestPhotoWidth", requestPhotoWidth);
		photoCameraIntent.putExtra("requestPhotoHeight", requestPhotoHeight);
		photoCameraIntent.putExtra("useBackFacingCamera", useBackFacingCamera);
		photoCameraIntent.putExtra("showSwitchCameraButton",
				showSwitchCameraButton);

		startActivityForResult(photoCameraIntent, REQUEST_PHOTO_CAPTURE);
	}

	/**
	 * Sends the same five extras as OpenNativePhotoCamera, plus the overlay file and its rectangle
	 * as top, left, width and height.
	 */
	public void OpenNativePhotoCameraWithOverlay(String outputFilePath,
			int requestPhotoWidth, int requestPhotoHeight,
			boolean useBackFacingCamera, boolean showSwitchCameraButton,
			String overlayFilePath, int overlayTop, int overlayLeft,
			int overlayWidth, int overlayHeight) {

		Intent photoCameraIntent = new Intent(this, BBNativePhotoCameraActivity.class);

		photoCameraIntent.putExtra("outputFilePath", outputFilePath);
		photoCameraIntent.putExtra("requestPhotoWidth", requestPhotoWidth);
		photoCameraIntent.putExtra("requestPhotoHeight", requestPhotoHeight);
		photoCameraIntent.putExtra("useBackFacingCamera", useBackFacingCamera);
		photoCameraIntent.putExtra("showSwitchCameraButton",
				showSwitchCameraButton);
		photoCameraIntent.putExtra("overlayFilePath", overlayFilePath);
		photoCameraIntent.putExtra("overlayTop", overlayTop);
		photoCameraIntent.putExtra("overlayLeft", overlayLeft);
		photoCameraIntent.putExtra("overlayWidth", overlayWidth);
		photoCameraIntent.putExtra("overlayHeight", overlayHeight);

		startActivityForResult(photoCameraIntent, REQUEST_PHOTO_CAPTURE);
	}

	/**
	 * Drops both references, so Instance stays null until the next onCreate; System.gc only
	 * requests a collection.
	 */
	public void reset() {
		mNativePhotoCameraDelegate = null;
		Instance = null;
		System.gc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PHOTO_CAPTURE) {
			int errorCode = 0;
			String errorMessage = null;
			String outputFilePath = null;

			// On failure, a missing data Intent or missing extras fall back to
			// ERROR_CODE_PHOTOCAMERAERROR and a message naming the raw code, e.g. a cancel with no
			// data gives "Received result code from activity = 0"; outputFilePath stays null.
			if (resultCode != RESULT_OK) {
				// A cancelled activity may return no data
				if (data != null && data.hasExtra("errorCode"))
					errorCode = data.getIntExtra("errorCode", BBNativePhotoCameraActivity.ERROR_CODE_PHOTOCAMERAERROR);
				else
					errorCode = BBNativePhotoCameraActivity.ERROR_CODE_PHOTOCAMERAERROR;

				if (data != null && data.hasExtra("errorMessage"))
					errorMessage = data.getStringExtra("errorMessage");
				else
					errorMessage = "Received result code from activity = "
							+ resultCode;
			} else {
				// On RESULT_OK, an absent errorCode extra still yields
				// ERROR_CODE_PHOTOCAMERAERROR, while an absent message becomes an empty string
				// rather than null.
				if (data.hasExtra("errorCode"))
					errorCode = data.getIntExtra("errorCode", BBNativePhotoCameraActivity.ERROR_CODE_PHOTOCAMERAERROR);
				else
					errorCode = BBNativePhotoCameraActivity.ERROR_CODE_PHOTOCAMERAERROR;

				if (data.hasExtra("errorMessage"))
					errorMessage = data.getStringExtra("errorMessage");
				else
					errorMessage = "";

				if (data.hasExtra("outputFilePath"))
					outputFilePath = data.getStringExtra("outputFilePath");
			}

			// With no delegate set, the result is discarded.
			if (mNativePhotoCameraDelegate != null)
				mNativePhotoCameraDelegate.onPhotoTaken(outputFilePath,
						errorCode, errorMessage);
		}
		// Runs for any request code, so this activity ends after one result.
		this.finish();
	}
}
