/*
 * Shows a full-screen camera preview with a footer of record, stop, cancel and switch-camera
 * buttons, and records one MPEG-4 clip into a folder and file name passed as intent extras.
 * onCreate builds the views in code, reads the options and wires the buttons. onResume opens a
 * camera through initCameraInstance, and StartCameraPreview needs both an open camera and a
 * created surface, so it is requested from surfaceCreated, surfaceChanged and initCameraInstance
 * and only runs once both exist. The record click prepares a MediaRecorder on the unlocked camera;
 * the stop click, the duration limit or a recorder error end in doCallback or doErrorCallback,
 * which release recorder then camera, set a result bundle (errorCode, errorMessage,
 * outputFilePath) and finish. The mIsLoading, mIsPausing and mIsRecording flags gate every button
 * handler.
 */
package com.zalvino.blockbox.bbvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.StateSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Implements SurfaceHolder.Callback so the preview surface's lifecycle decides when the camera
 * preview may start; onCreate registers it on mPreview's holder.
 */
public class BBNativeVideoRecorderActivity extends Activity implements SurfaceHolder.Callback {

	private static final String TAG = BBNativeVideoRecorderActivity.class.getSimpleName();

	/**
	 * Asset paths read through getBitmapFromAsset when onCreate builds the footer and the
	 * pressed/normal images of each button.
	 */
	protected static final String BG_FOOTER_PATH = "BBVideo/NativeVideoRecorder/Image/bg_footer.png";
	protected static final String BTN_CANCEL_NORMAL_PATH = "BBVideo/NativeVideoRecorder/Image/btn_cancel_normal.png";
	protected static final String BTN_CANCEL_HIGHLIGHTED_PATH = "BBVideo/NativeVideoRecorder/Image/btn_cancel_highlighted.png";
	protected static final String BTN_SWITCH_CAMERA_NORMAL_PATH = "BBVideo/NativeVideoRecorder/Image/btn_switch_camera_normal.png";
	protected static final String BTN_SWITCH_CAMERA_HIGHLIGHTED_PATH = "BBVideo/NativeVideoRecorder/Image/btn_switch_camera_highlighted.png";
	protected static final String BTN_RECORD_NORMAL_PATH = "BBVideo/NativeVideoRecorder/Image/btn_record_normal.png";
	protected static final String BTN_RECORD_HIGHLIGHTED_PATH = "BBVideo/NativeVideoRecorder/Image/btn_record_highlighted.png";
	protected static final String BTN_STOP_NORMAL_PATH = "BBVideo/NativeVideoRecorder/Image/btn_stop_normal.png";
	protected static final String BTN_STOP_HIGHLIGHTED_PATH = "BBVideo/NativeVideoRecorder/Image/btn_stop_highlighted.png";

	/**
	 * Values placed in the result's errorCode extra; doCallback puts 0 there for success.
	 */
	public static final int ERROR_CODE_VIDEORECORDERERROR = -300;
	public static final int ERROR_CODE_NOVIDEOCAMERA = -301;
	public static final int ERROR_CODE_VIDEORECORDINGCANCELLED = -302;

	protected RelativeLayout mRelativeLayout;
	protected SurfaceView mPreview;
	protected ImageButton mBtnRecord;
	protected ImageButton mBtnStop;
	protected ImageButton mBtnCancel;
	protected ImageButton mBtnSwitchCamera;
	protected ProgressBar mLoadingIndicator;

	//Options
	protected String mOutputFolderPath = "";
	protected String mOutputFileName = "";
	protected String mOutputFilePath = "";
	/**
	 * Seconds; prepareVideoRecorder multiplies by 1000 for setMaxDuration, so 15.5 becomes 15500
	 * ms.
	 */
	protected double mMaxVideoDuration;
	/**
	 * Requested video dimensions, used by the size pickers and by profile selection, where they
	 * are swapped when the current orientation differs from the display's natural one.
	 */
	protected int mRequestVideoWidth;
	protected int mRequestVideoHeight;
	protected boolean mHighQuality;

	protected Camera mCamera;
	protected SurfaceHolder mHolder;
	protected Camera.Size mPreviewSize;
	protected Camera.Size mPictureSize;
	protected Camera.Size mVideoSize;
	/**
	 * Camera index chosen by initCameraInstance and read again by setCameraDisplayOrientation to
	 * look up facing and sensor orientation.
	 */
	protected int mCameraId = 0;
	/**
	 * Last rotation applied to the preview, in degrees 0, 90, 180 or 270; prepareVideoRecorder
	 * reuses it as the recorder's orientation hint.
	 */
	protected int mDisplayOrientation = 0;
	protected MediaRecorder mMediaRecorder = null;
	/**
	 * Lock that serializes releaseMediaRecorder, which is reached from clicks, lifecycle callbacks
	 * and both recorder listeners.
	 */
	protected final Object mMediaRecorderSyncObj = new Object();

	/**
	 * mIsLoading is true from initCameraInstance until StartCameraPreview finishes; mIsPausing
	 * spans onPause to onResume; mIsRecording spans startRecording to stopRecording.
	 */
	protected boolean mIsLoading = false;
	protected boolean mIsPausing = false;
	protected boolean mIsRecording = false;
	protected boolean mUseFrontFacingCamera = false;
	/**
	 * Both flags decide whether StartCameraPreview runs; surfaceChanged and releaseCamera clear
	 * mIsShowingPreview so the preview can be started again.
	 */
	protected boolean mIsShowingPreview = false;
	protected boolean mIsSurfaceCreated = false;
	/**
	 * The 800 defaults are replaced by the display size in onCreate and by the surface size in
	 * surfaceChanged, then handed to getBestPreviewSize.
	 */
	protected int mSurfaceWidth = 800;
	protected int mSurfaceHeight = 800;
	/**
	 * Wall-clock time of the record click, used to refuse a stop within the first 1000 ms.
	 */
	protected long mStartRecordingTime;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		Log.d(TAG, "Creating view");

		// density converts dp to pixels, e.g. at density 2.0 the 96 dp footer becomes (int)(192 +
		// 0.5) = 192 px; the button width splits the screen less 32 dp into thirds, so 1080 px at
		// density 3 gives (1080 - 96) / 3 = 328 px.
		float scale = getResources().getDisplayMetrics().density;

		// Compute button width
		int maxButtonWidth = (int) ((getResources().getDisplayMetrics().widthPixels - 32 * scale) / 3);

		// Create main layout
		mRelativeLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mRelativeLayout.setLayoutParams(relativeLayoutParams);

		// Create camera preview layout
		FrameLayout contPreview = new FrameLayout(this);
		RelativeLayout.LayoutParams contPreviewParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		contPreviewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mRelativeLayout.addView(contPreview, contPreviewParams);

		// Create camera preview
		mPreview = new SurfaceView(this);
		FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		contPreview.addView(mPreview, previewParams);

		// Create footer
		ImageView footer = new ImageView(this);
		BitmapDrawable bmdFooter = new BitmapDrawable(getBitmapFromAsset(this, BG_FOOTER_PATH));
		footer.setBackgroundDrawable(bmdFooter);
		footer.setScaleType(ImageView.ScaleType.FIT_XY);
		footer.setAdjustViewBounds(true);
		// The buttons refer to the footer by this id in their ALIGN_TOP rules, so it must be set
		// before their layout params are built.
		int footerId = 1;
		footer.setId(footerId);
		RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (96 * scale + 0.5f));
		footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		footerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mRelativeLayout.addView(footer, footerParams);

		// Add record button
		StateListDrawable btnRecordStateList = new StateListDrawable();
		BitmapDrawable btnRecordHighlighted = new BitmapDrawable(getBitmapFromAsset(this, BTN_RECORD_HIGHLIGHTED_PATH));
		BitmapDrawable btnRecordNormal = new BitmapDrawable(getBitmapFromAsset(this, BTN_RECORD_NORMAL_PATH));
		// StateListDrawable uses the first state that matches, and WILD_CARD matches everything,
		// so the pressed entry must come first or the highlighted image would never show.
		btnRecordStateList.addState(new int[] {android.R.attr.state_pressed}, btnRecordHighlighted);
		btnRecordStateList.addState(StateSet.WILD_CARD, btnRecordNormal);
		mBtnRecord = new ImageButton(this);
		mBtnRecord.setImageDrawable(btnRecordStateList);
		// A null background leaves only the state image visible, without the platform's default
		// button frame.
		mBtnRecord.setBackgroundDrawable(null);
		mBtnRecord.setScaleType(ImageView.ScaleType.FIT_CENTER);
		RelativeLayout.LayoutParams btnRecordParams = new RelativeLayout.LayoutParams(
				maxButtonWidth,
				(int) (70 * scale + 0.5f));
		// Record and stop share the same spot at the centre of the footer; the click handlers keep
		// exactly one of them visible.
		btnRecordParams.addRule(RelativeLayout.ALIGN_TOP, footer.getId());
		btnRecordParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		btnRecordParams.setMargins(0,  (int) (8 * scale + 0.5f), 0, 0);
		mRelativeLayout.addView(mBtnRecord, btnRecordParams);

		// Add stop button
		StateListDrawable btnStopStateList = new StateListDrawable();
		BitmapDrawable btnStopHighlighted = new BitmapDrawable(getBitmapFromAsset(this, BTN_STOP_HIGHLIGHTED_PATH));
		BitmapDrawable btnStopNormal = new BitmapDrawable(getBitmapFromAsset(this, BTN_STOP_NORMAL_PATH));
		btnStopStateList.addState(new int[] {android.R.attr.state_pressed}, btnStopHighlighted);
		btnStopStateList.addState(StateSet.WILD_CARD, btnStopNormal);
		mBtnStop = new ImageButton(this);
		mBtnStop.setImageDrawable(btnStopStateList);
		mBtnStop.setBackgroundDrawable(null);
		mBtnStop.setScaleType(ImageView.ScaleType.FIT_CENTER);
		RelativeLayout.LayoutParams btnStopParams = new RelativeLayout.LayoutParams(
				maxButtonWidth,
				(int) (70 * scale + 0.5f));
		btnStopParams.addRule(RelativeLayout.ALIGN_TOP, footer.getId());
		btnStopParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		btnStopParams.setMargins(0,  (int) (8 * scale + 0.5f), 0, 0);
		mRelativeLayout.addView(mBtnStop, btnStopParams);
		// Hidden until a recording starts.
		mBtnStop.setVisibility(View.INVISIBLE);

		// Add cancel button
		StateListDrawable btnCancelStateList = new StateListDrawable();
		BitmapDrawable btnCancelHighlighted = new BitmapDrawable(getBitmapFromAsset(this, BTN_CANCEL_HIGHLIGHTED_PATH));
		BitmapDrawable btnCancelNormal = new BitmapDrawable(getBitmapFromAsset(this, BTN_CANCEL_NORMAL_PATH));
		btnCancelStateList.addState(new int[] {android.R.attr.state_pressed}, btnCancelHighlighted);
		btnCancelStateList.addState(StateSet.WILD_CARD, btnCancelNormal);
		mBtnCancel = new ImageButton(this);
		mBtnCancel.setImageDrawable(btnCancelStateList);
		mBtnCancel.setBackgroundDrawable(null);
		mBtnCancel.setScaleType(ImageView.ScaleType.FIT_CENTER);
		RelativeLayout.LayoutParams btnCancelParams = new RelativeLayout.LayoutParams(
				maxButtonWidth,
				(int) (52 * scale + 0.5f));
		btnCancelParams.addRule(RelativeLayout.ALIGN_TOP, footer.getId());
		btnCancelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Cancel sits at the left and switch camera at the right, both 52 dp tall with a 14 dp top
		// margin, against 70 dp and 8 dp for the centre buttons.
		btnCancelParams.setMargins((int) (10 * scale + 0.5f), (int) (14 * scale + 0.5f), 0, 0);
		mRelativeLayout.addView(mBtnCancel, btnCancelParams);

		// Add switch camera button
		StateListDrawable btnSwitchCameraStateList = new StateListDrawable();
		BitmapDrawable btnSwitchCameraHighlighted = new BitmapDrawable(getBitmapFromAsset(this, BTN_SWITCH_CAMERA_HIGHLIGHTED_PATH));
		BitmapDrawable btnSwitchCameraNormal = new BitmapDrawable(getBitmapFromAsset(this, BTN_SWITCH_CAMERA_NORMAL_PATH));
		btnSwitchCameraStateList.addState(new int[] {android.R.attr.state_pressed}, btnSwitchCameraHighlighted);
		btnSwitchCameraStateList.addState(StateSet.WILD_CARD, btnSwitchCameraNormal);
		mBtnSwitchCamera = new ImageButton(this);
		mBtnSwitchCamera.setImageDrawable(btnSwitchCameraStateList);
		mBtnSwitchCamera.setBackgroundDrawable(null);
		mBtnSwitchCamera.setScaleType(ImageView.ScaleType.FIT_CENTER);
		RelativeLayout.LayoutParams btnSwitchCameraParams = new RelativeLayout.LayoutParams(
				maxButtonWidth,
				(int) (52 * scale + 0.5f));
		btnSwitchCameraParams.addRule(RelativeLayout.ALIGN_TOP, footer.getId());
		btnSwitchCameraParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnSwitchCameraParams.setMargins(0, (int) (14 * scale + 0.5f), (int) (10 * scale + 0.5f), 0);
		mRelativeLayout.addView(mBtnSwitchCamera, btnSwitchCameraParams);

		// Add loading indicator
		mLoadingIndicator = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams loadingIndicatorLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		loadingIndicatorLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mRelativeLayout.addView(mLoadingIndicator, loadingIndicatorLayoutParams);
		// Shown by initCameraInstance while a camera is opened and hidden again by
		// StartCameraPreview.
		mLoadingIndicator.setVisibility(View.INVISIBLE);

		// Add main layout to main view
		setContentView(mRelativeLayout, relativeLayoutParams);

		// Seeds the surface size with the full display before the first surfaceChanged reports the
		// real size.
		Display display = getWindowManager().getDefaultDisplay();
		mSurfaceWidth = display.getWidth();
		mSurfaceHeight = display.getHeight();

		Log.d(TAG, "Finished creating view");

		// Without a camera the activity finishes with ERROR_CODE_NOVIDEOCAMERA, and the return
		// skips reading options and wiring listeners.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			doErrorCallback(ERROR_CODE_NOVIDEOCAMERA, "Device does not have camera");
			return;
		}

		// Get options
		Bundle extras = getIntent().getExtras();
		// Keys set by the launching code; absent numeric keys read as 0 and absent booleans as
		// false under Bundle's defaults.
		mOutputFolderPath = extras.getString("outputFolderPath");
		mOutputFileName = extras.getString("outputFileName");
		mMaxVideoDuration = extras.getDouble("maxVideoDuration");
		mRequestVideoWidth = extras.getInt("requestVideoWidth");
		mRequestVideoHeight = extras.getInt("requestVideoHeight");
		mHighQuality = extras.getBoolean("highQuality");

		// Set up listeners
		mHolder = mPreview.getHolder();
		mHolder.addCallback(this);
		// Push-buffer surfaces were required for camera preview on early Android versions; later
		// versions ignore this setting.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Record is refused while a camera is loading, while pausing or while already recording.
		mBtnRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mIsLoading) {
					Log.d(TAG, "Unable to start recording: camera is still loading");
					return;
				}

				if (mIsPausing) {
					Log.d(TAG, "Unable to start recording:Activity is pausing");
					return;
				}

				if (mIsRecording) {
					Log.d(TAG, "Unable to start recording: Already recording");
					return;
				}

				Log.d(TAG, "Start recording");
				// Stamped before startRecording so the stop handler's one-second check counts from
				// the click.
				mStartRecordingTime = System.currentTimeMillis();
				startRecording();
				mBtnRecord.setVisibility(View.INVISIBLE);
				mBtnStop.setVisibility(View.VISIBLE);
				// Cancel and switch camera stay disabled while recording.
				mBtnCancel.setEnabled(false);
				mBtnSwitchCamera.setEnabled(false);
			}
		});

		mBtnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mIsLoading) {
					Log.d(TAG, "Unable to stop recording: camera is still loading");
					return;
				}

				if (mIsPausing) {
					Log.d(TAG, "Unable to stop recording: Activity is pausing");
					return;
				}

				if (!mIsRecording) {
					Log.d(TAG, "Unable to stop recording: Not recording");
					return;
				}

				// E.g. start at 10000 ms and a stop click at 10600 ms: 10600 < 11000, so the click
				// is ignored and must be repeated.
				if (System.currentTimeMillis() < mStartRecordingTime + 1000) {
					Log.d(TAG, "Unable to stop recording: At least 1 second of recording needed");
					return;
				}

				Log.d(TAG, "Stop recording");
				// stopRecording ends in doCallback or doErrorCallback, both of which finish the
				// activity.
				stopRecording();
				mBtnRecord.setVisibility(View.VISIBLE);
				mBtnStop.setVisibility(View.INVISIBLE);
				mBtnCancel.setEnabled(false);
				mBtnSwitchCamera.setEnabled(false);
			}
		});

		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mIsLoading) {
					Log.d(TAG, "Unable to cancel: camera is still loading");
					return;
				}

				if (mIsPausing) {
					Log.d(TAG, "Unable to cancel: Activity is pausing");
					return;
				}

				Log.d(TAG, "Cancelling camera");
				// Cancel is accepted even while recording; doErrorCallback releases recorder and
				// camera first, and the result carries mOutputFilePath, which is set once a
				// recording has been prepared.
				doErrorCallback(ERROR_CODE_VIDEORECORDINGCANCELLED, "Cancelled");
			}
		});

		mBtnSwitchCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mIsLoading) {
					Log.d(TAG, "Unable to switch camera: camera is still loading");
					return;
				}

				if (mIsPausing) {
					Log.d(TAG, "Unable to switch camera: Activity is pausing");
					return;
				}

				if (mIsRecording) {
					Log.d(TAG, "Unable to switch camera: Already recording");
					return;
				}

				Log.d(TAG, "Switching camera");
				// The flag must flip before initCameraInstance, which reads it to pick the camera,
				// releases the old one and requests a preview itself; StartCameraPreview returns
				// early if a preview is already running.
				mUseFrontFacingCamera = !mUseFrontFacingCamera;
				initCameraInstance();
				surfaceCreated(mHolder);
			}
		});
	}

	/**
	 * The camera is reopened on each resume because onPause releases it; an open failure is
	 * reported through doErrorCallback, which finishes the activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mIsPausing = false;

		try {
			initCameraInstance();
		} catch (Exception ex) {
			String errorMessage = "Error while initializing camera instance: " + ex.getMessage();
			Log.e(TAG, errorMessage);
			doErrorCallback(ERROR_CODE_VIDEORECORDERERROR, errorMessage);
		}
	}

	@Override
	protected void onPause() {
		// Set first so clicks arriving during teardown are rejected; the recorder is released
		// before the camera because releaseMediaRecorder relocks mCamera, which must still be
		// open.
		mIsPausing = true;

		// Stop recorder and release camera
		releaseMediaRecorder();
		releaseCamera();

		// Call super
		super.onPause();
	}

	/**
	 * Breaks drawable callbacks and drops view and camera references after super; any exception
	 * during cleanup is only logged.
	 */
	@Override
	protected void onDestroy() {
		// Call super
		super.onDestroy();

		// Clean up activity
		try {
			// Unbind drawables
			if (mRelativeLayout != null) {
				// Recursively clears background callbacks and removes children before the root
				// itself is emptied.
				unbindDrawables(mRelativeLayout);
				mRelativeLayout.removeAllViews();
			}

			// Clear controls
			mRelativeLayout = null;
			mPreview = null;
			mBtnRecord = null;
			mBtnStop = null;
			mBtnCancel = null;
			mBtnSwitchCamera = null;
			mLoadingIndicator = null;

			// Clear out camera
			mOutputFolderPath = null;
			mOutputFileName = null;
			mOutputFilePath = null;
			mCamera = null;
			mPreviewSize = null;
			mPictureSize = null;
			mVideoSize = null;
			mMediaRecorder = null;

			// Clear content view
			setContentView(new LinearLayout(this));
		} catch (Exception ex) {
			Log.e(TAG, "Error while cleaning up activity", ex);
		}

		// release mem
		System.gc();
	}

	/**
	 * Back is ignored, so the screen is left through cancel, stop or an error, each of which sets
	 * a result bundle.
	 */
	@Override
	public void onBackPressed() {
		// back button is ignored
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true marks the back key as handled so the default behaviour does not run;
		// other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back button is ignored
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Also called directly by the switch-camera handler after reopening a camera.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		mIsSurfaceCreated = true;
		StartCameraPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		//ignored
	}

	/**
	 * Restarts the preview at the new surface size: the old preview is stopped, mIsShowingPreview
	 * is cleared so StartCameraPreview will not skip, and the size is stored for
	 * getBestPreviewSize.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mHolder.getSurface() == null) {
			String errorMessage = "Error while starting camera preview: no holder surface";
			Log.e(TAG, errorMessage);
			doErrorCallback(ERROR_CODE_VIDEORECORDERERROR, errorMessage);
			return;
		}

		try {
			// Any exception here, including one from a camera that failed to open, is caught and
			// only logged.
			mCamera.stopPreview();
		} catch (Exception ex) {
			//ignore: tried to stop a non-existent preview
			Log.e(TAG, "Error while stopping camera preview", ex);
		}
		mIsShowingPreview = false;
		mSurfaceWidth = w;
		mSurfaceHeight = h;

		StartCameraPreview();
	}

	/**
	 * Success result: errorCode 0 and the recorded file's path; recorder and camera are freed
	 * before finish rather than waiting for onPause.
	 */
	protected void doCallback() {
		Log.d(TAG, "Doing callback");
		releaseMediaRecorder();
		releaseCamera();

		Bundle callbackData = new Bundle();
		callbackData.putInt("errorCode", 0);
		callbackData.putString("errorMessage", "Success");
		callbackData.putString("outputFilePath", mOutputFilePath);
		Intent intent = new Intent();
		intent.putExtras(callbackData);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Same bundle shape as doCallback and also RESULT_OK, so the caller tells success from failure
	 * by errorCode alone.
	 */
	protected void doErrorCallback(int errorCode, String errorMessage) {
		Log.d(TAG, "Doing error callback: " + errorCode + ": " + errorMessage);
		releaseMediaRecorder();
		releaseCamera();

		Bundle callbackData = new Bundle();
		callbackData.putInt("errorCode", errorCode);
		callbackData.putString("errorMessage", errorMessage);
		callbackData.putString("outputFilePath", mOutputFilePath);
		Intent intent = new Intent();
		intent.putExtras(callbackData);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Exceptions from preparing or starting the recorder reset mIsRecording and end the activity
	 * with ERROR_CODE_VIDEORECORDERERROR; when prepareVideoRecorder returns false it has already
	 * reported its own error.
	 */
	protected void startRecording() {
		Log.d(TAG, "Start recording");
		try {
			if (!mIsRecording) {
				mIsRecording = true;
				if (prepareVideoRecorder()) {
					mMediaRecorder.start();
				}
			} else {
				Log.d(TAG, "Unable to start recording because already recording");
			}
		} catch (Exception ex) {
			String errorMessage = "Error while starting recording: " + ex.getMessage();
			Log.e(TAG, errorMessage);
			mIsRecording = false;
			doErrorCallback(ERROR_CODE_VIDEORECORDERERROR, errorMessage);
		}
	}

	/**
	 * Reached from the stop button and from the max-duration info listener; a stop error is
	 * collected, the recorder is released in both cases, and then one of the two callbacks ends
	 * the activity.
	 */
	protected void stopRecording() {
		Log.d(TAG, "Stop recording");
		try {
			if (mIsRecording) {
				if (mMediaRecorder != null) {
					String errorMessage = null;
					try {
						mMediaRecorder.stop();
					} catch (IllegalStateException ex) {
						errorMessage = "Error while stopping recording: IllegalStateException: " + ex.getMessage();
						Log.e(TAG, errorMessage);
					} catch (Exception ex) {
						errorMessage = "Error while stopping recording: " + ex.getMessage();
						Log.e(TAG, errorMessage);
					}
					// After a successful stop, releaseMediaRecorder's own stop throws
					// IllegalStateException, which it logs and ignores before resetting, releasing
					// and relocking the camera.
					releaseMediaRecorder();
					mIsRecording = false;
					if (errorMessage != null) {
						doErrorCallback(ERROR_CODE_VIDEORECORDERERROR, errorMessage);
					} else {
						doCallback();
					}
				} else {
					Log.e(TAG, "Unable to stop recording because media recorder not set");
				}
			} else {
				Log.d(TAG, "Unable to stop recording because not recording");
			}
		} catch (Exception ex) {
			String errorMessage = "Error while stopping recording: " + ex.getMessage();
			Log.e(TAG, errorMessage);
			doErrorCallback(ERROR_CODE_VIDEORECORDERERROR, errorMessage);
		}
	}

	/**
	 * Queries the DATA column of a content URI and returns the first row's value; the cursor is
	 * closed in finally whether or not the read succeeds.
	 */
	protected String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns null when the asset cannot be opened, and decodeStream also returns null for data it
	 * cannot decode.
	 */
	protected Bitmap getBitmapFromAsset(Context context, String filePath) {
		AssetManager assetManager = context.getAssets();

		InputStream istr;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open(filePath);
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {}
		return bitmap;
	}

	/**
	 * Creates the folder when absent and returns null if that fails; the file itself is created
	 * later by MediaRecorder.
	 */
	protected File getOutputMediaFile(String outputFolderPath, String outputFileName) {
		File mediaStorageDir = new File(outputFolderPath);
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			Log.e(TAG, "failed to create output directory");
			return null;
		}

		// endsWith is case-sensitive: "clip" becomes "clip.mp4", while "clip.MP4" becomes
		// "clip.MP4.mp4".
		if (!outputFileName.endsWith(".mp4")) {
			outputFileName += ".mp4";
		}

		return new File(mediaStorageDir.getPath() + File.separator + outputFileName);
	}

	/**
	 * Releases any open camera, opens the one matching mUseFrontFacingCamera, falls back as
	 * needed, then requests a preview.
	 */
	protected void initCameraInstance() {
		mIsLoading = true;
		Log.d(TAG, "Initializing camera instance");

		if (mLoadingIndicator != null) {
			mLoadingIndicator.setVisibility(View.VISIBLE);
		}

		try {
			releaseCamera();
		} catch (Exception ex) {
			Log.e(TAG, "Error while releasing camera", ex);
		}
		mCamera = null;

		try {
			int numberOfCameras = Camera.getNumberOfCameras();
			// The loop keeps the last matching index, e.g. with cameras [back, front, back] and
			// back wanted, mCameraId ends as 2.
			mCameraId = -1;
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if ((!mUseFrontFacingCamera && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
						|| (mUseFrontFacingCamera && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT))
				{
					mCameraId = i;
				}
			}

			// If nothing matches but cameras exist, index 0 is opened; e.g. asking for front on a
			// back-only device opens the back camera while mUseFrontFacingCamera stays true, which
			// still affects the orientation hint and the profile choice.
			if (mCameraId == -1 && numberOfCameras > 0) {
				mCameraId = 0;
			}

			mCamera = Camera.open(mCameraId);
		} catch (Exception ex) {
			//ignored
			Log.e(TAG, "error while initializing camera instance", ex);
		}

		if (mCamera == null) {
			try {
				// Camera.open() with no argument opens the first back-facing camera and returns
				// null when there is none.
				mCamera = Camera.open();
			} catch (Exception ex) {
				//ignored
				Log.e(TAG, "error while initializing default camera instance", ex);
			}
		}

		Log.d(TAG, "Camera initialized: " + (mCamera != null));

		// Starts the preview only if the surface already exists; otherwise surfaceCreated starts
		// it later.
		StartCameraPreview();
	}

	/**
	 * Needs a created surface and no running preview; it then sets display orientation, attaches
	 * the holder and chooses preview and picture sizes before starting.
	 */
	protected void StartCameraPreview() {
		if (!mIsSurfaceCreated) {
			Log.d(TAG, "Unable to start camera preview because surface not yet created");
			return;
		}

		if (mIsShowingPreview) {
			Log.d(TAG, "Unable to start camera preview because already showing preview");
			return;
		}

		Log.d(TAG, "Starting camera preview");
		try {
			setCameraDisplayOrientation();
			mCamera.setPreviewDisplay(mHolder);

			// Update parameters
			Camera.Parameters parameters = mCamera.getParameters();
			// Preview size is matched to the surface and picture and video sizes to the requested
			// dimensions; mVideoSize is only logged, as the recorder takes its size from a
			// CamcorderProfile.
			mPreviewSize = getBestPreviewSize(mSurfaceWidth, mSurfaceHeight, parameters);
			mPictureSize = getSmallestPictureSize(mRequestVideoWidth, mRequestVideoHeight, parameters);
			mVideoSize = getSmallestVideoSize(mRequestVideoWidth, mRequestVideoHeight, parameters);

			Log.d(TAG, "Preview size = " + mPreviewSize.width + "," + mPreviewSize.height);
			Log.d(TAG, "Picture size = " + mPictureSize.width + "," + mPictureSize.height);
			Log.d(TAG, "Video size = " + mVideoSize.width + "," + mVideoSize.height);

			if (mPreviewSize != null) {
				parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
			}
			if (mPictureSize != null) {
				parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
			}
			mCamera.setParameters(parameters);
			mCamera.startPreview();

			mIsLoading = false;
			mIsShowingPreview = true;

			if (mLoadingIndicator != null) {
				mLoadingIndicator.setVisibility(View.INVISIBLE);
			}
		} catch (Exception ex) {
			String errorMessage = "Error while starting camera preview: " + ex.getMessage();
			Log.e(TAG, errorMessage);
			doErrorCallback(ERROR_CODE_VIDEORECORDERERROR, errorMessage);
		}

		mIsLoading = false;
		mIsShowingPreview = true;

		if (mLoadingIndicator != null) {
			mLoadingIndicator.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Stops the preview, clears the callback, detaches the display, then releases; if any step
	 * throws, mCamera keeps its reference and mIsShowingPreview is unchanged.
	 */
	protected void releaseCamera() {
		if (mCamera != null) {
			Log.d(TAG, "Releasing camera");
			try {
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				mCamera.setPreviewDisplay(null);
				mCamera.release();
				mCamera = null;
				mIsShowingPreview = false;
			} catch (Exception ex) {
				//ignored
				Log.e(TAG, "exception while releasing camera", ex);
			}
		}
	}

	/**
	 * Builds the recorder in MediaRecorder's required order: camera, sources, output format,
	 * encoders and sizes, output file, preview display, then prepare; reordering these calls
	 * throws IllegalStateException.
	 */
	protected boolean prepareVideoRecorder() {
		Log.d(TAG, "Preparing video recorder");

		releaseMediaRecorder();
		mMediaRecorder = new MediaRecorder();
		// Returns the fresh recorder to its idle state before configuration.
		mMediaRecorder.reset();

		// Any recorder error ends the activity with ERROR_CODE_VIDEORECORDERERROR; only
		// MEDIA_RECORDER_ERROR_UNKNOWN gets a descriptive label.
		mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			public void onError(MediaRecorder mr, int errorCode, int extra) {
				String errorString = "";
				if (errorCode == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
					errorString = "Unspecified media recorder error";
				} else {
					errorString = "Unknown";
				}

				String errorMessage = "MediaRecorder onError: what =  " + errorCode + " (" + errorString + "), extra = " + extra;
				Log.e(TAG, errorMessage);
				doErrorCallback(ERROR_CODE_VIDEORECORDERERROR, errorMessage);
			}
		});

		// Turns the setMaxDuration limit into a normal stop, so a clip that reaches the limit
		// returns a success result.
		mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			public void onInfo(MediaRecorder mr, int responseCode, int extra) {
				if (responseCode == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					Log.d(TAG, "Max duration reached");
					stopRecording();
				}
			}
		});

		mCamera.getParameters();

		try {
			// The preview is stopped and detached before unlocking so the recorder can take over
			// the camera; failures here are ignored.
			mCamera.stopPreview();
		} catch (Exception ex) {
			//ignored
		}
		try {
			mCamera.setPreviewDisplay(null);
		} catch (Exception ex) {
			//ignored
		}

		// unlock hands the camera to MediaRecorder; releaseMediaRecorder locks it again.
		mCamera.unlock();
		mMediaRecorder.setCamera(mCamera);

		// E.g. a front camera with display orientation 270 gets a hint of (270 + 180) % 360 = 90.
		int orientationHint = mDisplayOrientation;
		if (mUseFrontFacingCamera) {
			orientationHint = (orientationHint + 180) % 360;
		}

		mMediaRecorder.setOrientationHint(orientationHint);
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		CamcorderProfile profile;
		// A profile the device lacks is replaced by QUALITY_HIGH, so each variable holds a usable
		// profile.
		CamcorderProfile profileHigh = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		CamcorderProfile profile1080 = CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P) ? CamcorderProfile.get(CamcorderProfile.QUALITY_1080P) : profileHigh;
		CamcorderProfile profile720 = CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P) ? CamcorderProfile.get(CamcorderProfile.QUALITY_720P) : profileHigh;
		CamcorderProfile profile480 = CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P) ? CamcorderProfile.get(CamcorderProfile.QUALITY_480P) : profileHigh;
		CamcorderProfile profileCif = CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF) ? CamcorderProfile.get(CamcorderProfile.QUALITY_CIF) : profileHigh;
		CamcorderProfile profileLow = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
		profile = profileLow;
		int width = mRequestVideoWidth;
		int height = mRequestVideoHeight;

		Display display = getWindowManager().getDefaultDisplay();
		boolean isLandscapeDefault = isLandscapeDefault(display);

		// Swaps when the current orientation differs from the natural one, e.g. a request of
		// 640x480 on a portrait-natural device held in landscape becomes width 480, height 640.
		if ((isLandscapeDefault && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				|| (!isLandscapeDefault && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
		{
			width = mRequestVideoHeight;
			height = mRequestVideoWidth;
		}

		// Checks run from large to small and each passing check overwrites, so the result is the
		// smallest profile covering width x height, or QUALITY_LOW if none does; e.g. 480x640
		// needs height 640, so 720P (1280x720) wins while 480P (720x480) fails; a front camera
		// skips all but the low profile.
		if (profileHigh.videoFrameWidth >= width && profileHigh.videoFrameHeight >= height && !mUseFrontFacingCamera) {
			profile = profileHigh;
		}
		if (profile1080.videoFrameWidth >= width && profile1080.videoFrameHeight >= height && !mUseFrontFacingCamera) {
			profile = profile1080;
		}
		if (profile720.videoFrameWidth >= width && profile720.videoFrameHeight >= height && !mUseFrontFacingCamera) {
			profile = profile720;
		}
		if (profile480.videoFrameWidth >= width && profile480.videoFrameHeight >= height && !mUseFrontFacingCamera) {
			profile = profile480;
		}
		if (profileCif.videoFrameWidth >= width && profileCif.videoFrameHeight >= height && !mUseFrontFacingCamera) {
			profile = profileCif;
		}
		if (profileLow.videoFrameWidth >= width && profileLow.videoFrameHeight >= height) {
			profile = profileLow;
		}

		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		// Milliseconds, e.g. 30.0 becomes 30000; under MediaRecorder's contract zero or a negative
		// value disables the limit.
		mMediaRecorder.setMaxDuration((int) (mMaxVideoDuration * 1000.0));

		// Every video and audio encoding setting is copied from the chosen profile.
		mMediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
		mMediaRecorder.setVideoEncoder(profile.videoCodec);
		mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
		mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);

		mMediaRecorder.setAudioEncoder(profile.audioCodec);
		mMediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
		mMediaRecorder.setAudioChannels(profile.audioChannels);
		mMediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
		mMediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);

		// The output path is resolved here; on failure the recorder is released, the error
		// callback runs and false tells startRecording not to call start.
		File outputFile = getOutputMediaFile(mOutputFolderPath, mOutputFileName);
		mOutputFilePath = outputFile != null ? outputFile.getAbsolutePath() : null;
		if (mOutputFilePath == null) {
			String errorMessage = "Error while preparing video recorder: Unable to create output file";
			Log.e(TAG, errorMessage);
			releaseMediaRecorder();
			doErrorCallback(ERROR_CODE_VIDEORECORDERERROR, errorMessage);
			return false;
		}
		mMediaRecorder.setOutputFile(mOutputFilePath);

		// The recorder is given the preview surface so the preview continues while recording.
		mMediaRecorder.setPreviewDisplay(mHolder.getSurface());

		// prepare failures take the same path as a missing output file: release, error callback,
		// false.
		try {
			mMediaRecorder.prepare();
		} catch (IllegalStateException ex) {
			String errorMessage = "Error while preparing video recorder: IllegalStateException: " + ex.getMessage();
			Log.e(TAG, errorMessage);
			releaseMediaRecorder();
			doErrorCallback(ERROR_CODE_VIDEORECORDERERROR, errorMessage);
			return false;
		} catch (IOException ex) {
			String errorMessage = "Error while preparing video recorder: IOException: " + ex.getMessage();
			Log.e(TAG, errorMessage);
			releaseMediaRecorder();
			doErrorCallback(ERROR_CODE_VIDEORECORDERERROR, errorMessage);
			return false;
		}

		Log.d(TAG, "Video recorder prepared");
		return true;
	}

	/**
	 * Stops the recorder, ignoring IllegalStateException, then resets, releases and relocks the
	 * camera; any other exception is logged and the synchronized block still exits.
	 */
	protected void releaseMediaRecorder() {
		synchronized (mMediaRecorderSyncObj) {
			try {
				Log.d(TAG, "Releasing video recorder");
				if (mMediaRecorder != null) {
					try {
						mMediaRecorder.stop();
					} catch (IllegalStateException ex) {
						Log.d(TAG, "Error while releasing media recorder, unable to stop: IllegalStateException (recorder might already been stopped, this message can be ignored)");
					}
					mMediaRecorder.reset();
					mMediaRecorder.release();
					mMediaRecorder = null;
					mCamera.lock();
					Log.d(TAG, "Video recorder released");
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error while releasing media recorder", ex);
			}
		}
	}

	/**
	 * For a back camera with sensor orientation 90 and display rotation 0 the result is (90 - 0 +
	 * 360) % 360 = 90; for a front camera with sensor 270 at rotation 90 it is (270 + 90) % 360 =
	 * 0, then (360 - 0) % 360 = 0, which undoes the mirror.
	 */
	protected void setCameraDisplayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		int degrees = 0;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;  // compensate the mirror
		} else {  // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}

		mDisplayOrientation = result;
		if (mCamera != null) {
			mCamera.setDisplayOrientation(result);
		}
	}

	/**
	 * Skips sizes larger than the preferred video preview size, tracks in result the smallest size
	 * covering width x height and in resultBest the largest; e.g. for a 1280x720 surface and
	 * [1920x1080, 1280x720, 640x480], result becomes 1280x720 and resultBest stays 1920x1080.
	 */
	protected Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
		Camera.Size result = null;
		Camera.Size resultBest = null;
		Camera.Size s = null;
		int newArea = 0;
		int resultArea = 0;
		int resultBestArea = 0;

		Camera.Size preferredVideoPreviewSize = parameters.getPreferredPreviewSizeForVideo();

		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			boolean use = true;
			// When the camera reports no preferred preview size for video, every supported size is
			// considered.
			if (preferredVideoPreviewSize != null && (size.width > preferredVideoPreviewSize.width || size.height > preferredVideoPreviewSize.height)) {
				use = false;
			}
			if (use) {
				if (result == null) {
					result = size;
					resultBest = size;
				} else {
					s = size;
					resultArea = result.width * result.height;
					resultBestArea = resultBest.width * resultBest.height;
					newArea = s.width * s.height;

					if ((s.width >= width && s.height >= height) && newArea < resultArea) {
						result = s;
					}
					if (newArea > resultBestArea) {
						resultBest = s;
					}
				}
			}
		}
		// The first considered size seeds result even if it does not cover the target, so result
		// is checked against the requested video size and resultBest is returned when it falls
		// short.
		if (result.width >= mRequestVideoWidth && result.height >= mRequestVideoHeight) {
			return result;
		}
		return resultBest;
	}

	/**
	 * Same selection as getBestPreviewSize over the supported picture sizes, without the
	 * preferred-size filter.
	 */
	protected Camera.Size getSmallestPictureSize(int width, int height, Camera.Parameters parameters) {
		Camera.Size result = null;
		Camera.Size resultBest = null;
		Camera.Size s = null;
		int newArea = 0;
		int resultArea = 0;
		int resultBestArea = 0;

		for (Camera.Size size : parameters.getSupportedPictureSizes()) {
			if (result == null) {
				result = size;
				resultBest = size;
			} else {
				s = size;
				resultArea = result.width * result.height;
				resultBestArea = resultBest.width * resultBest.height;
				newArea = s.width * s.height;

				if ((s.width >= width && s.height >= height) && newArea < resultArea) {
					result = s;
				}
				if (newArea > resultBestArea) {
					resultBest = s;
				}
			}
		}
		if (result.width >= mRequestVideoWidth && result.height >= mRequestVideoHeight) {
			return result;
		}
		return resultBest;
	}

	protected Camera.Size getSmallestVideoSize(int width, int height, Camera.Parameters parameters) {
		Camera.Size result = null;
		Camera.Size resultBest = null;
		Camera.Size s = null;
		int newArea = 0;
		int resultArea = 0;
		int resultBestArea = 0;

		List<Camera.Size> supportedVideoSizes = parameters.getSupportedVideoSizes();
		// getSupportedVideoSizes returns null when the camera has no separate video sizes, so the
		// preview sizes are used.
		if (supportedVideoSizes == null) {
			supportedVideoSizes = parameters.getSupportedPreviewSizes();
		}

		for (Camera.Size size : supportedVideoSizes) {
			if (result == null) {
				result = size;
				resultBest = size;
			} else {
				s = size;
				resultArea = result.width * result.height;
				resultBestArea = resultBest.width * resultBest.height;
				newArea = s.width * s.height;

				if ((s.width >= width && s.height >= height) && newArea < resultArea) {
					result = s;
				}
				if (newArea > resultBestArea) {
					resultBest = s;
				}
			}
		}
		if (result.width >= mRequestVideoWidth && result.height >= mRequestVideoHeight) {
			return result;
		}
		return resultBest;
	}

	/**
	 * Depth-first: clears each background's callback, recurses into children, then removes them
	 * from their parent.
	 */
	protected void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Infers the natural orientation from the current size and rotation; e.g. rotation 0 at
	 * 1280x800 returns true, while rotation 90 at 1920x1080 returns false because width is not
	 * less than height.
	 */
	protected static boolean isLandscapeDefault(Display display) {
		int width = display.getWidth();
		int height = display.getHeight();

		switch (display.getRotation()) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				// natural orientation is landscape
				if (width > height) {
					return true;
				}
				break;
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				// natural orientation is landscape
				if (width < height) {
					return true;
				}
				break;
		}

		return false;
	}
}
