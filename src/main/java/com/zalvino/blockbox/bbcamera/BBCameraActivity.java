/*
 * Full-screen camera screen that takes one picture and returns its path to the caller as the
 * activity result. onCreate reads intent extras for the output file, camera settings, button
 * images and visibility, then wires the buttons to the shared BBCamera. onResume builds the
 * preview and onPause releases the camera, so each resume builds the preview again. BBCamera
 * reports the picture through the IBBCameraCallback methods, which finish with RESULT_OK and
 * "outputPicturePath". Every failure finishes with RESULT_CANCELED and an "error" extra.
 */
package com.zalvino.blockbox.bbcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalvino.blockbox.R;
import com.zalvino.blockbox.bbcamera.exceptions.BBCameraException;
import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BBCameraActivity extends Activity implements IBBCameraCallback {
	protected static final String TAG = BBCameraActivity.class.getSimpleName();

	protected RelativeLayout mCameraActivityLayout;
	protected FrameLayout mPreview;
	protected ImageButton mTakePictureButton;
	protected ImageButton mCancelButton;
	protected ImageButton mSwitchCameraButton;
	protected ImageButton mZoomInButton;
	protected ImageButton mZoomOutButton;
	protected ImageView mFooter;
	protected ProgressBar mProgressBar;

	/**
	 * True from onPause until onResume completes; picture requests are ignored while it is set.
	 */
	protected boolean mIsPausing = false;

	protected BBCamera mCamera;
	
	protected File mOutputFile;
	
	/**
	 * Volatile because the zoom worker threads read these flags while the UI thread clears them.
	 */
	protected volatile boolean mZoomInStarted;
	protected volatile boolean mZoomOutStarted;
	
	protected boolean mShowZoomButtons;
	protected boolean mShowSwitchCameraButton;
	
    @SuppressLint("SimpleDateFormat")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
    	// requestWindowFeature must run before setContentView, so this precedes initContentView().
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mIsPausing = false;

		initContentView();
		
        // Activity elements
		mCameraActivityLayout = (RelativeLayout) findViewById(R.id.bbcamera_activity_layout);
        mPreview = (FrameLayout) findViewById(R.id.bbcamera_activity_preview);
        mTakePictureButton = (ImageButton) findViewById(R.id.bbcamera_activity_button_take_picture);
        mCancelButton = (ImageButton) findViewById(R.id.bbcamera_activity_button_cancel);
        mSwitchCameraButton = (ImageButton) findViewById(R.id.bbcamera_activity_button_switch_camera);
        mZoomInButton = (ImageButton) findViewById(R.id.bbcamera_activity_button_zoom_in);
        mZoomOutButton = (ImageButton) findViewById(R.id.bbcamera_activity_button_zoom_out);
        mFooter = (ImageView) findViewById(R.id.bbcamera_activity_footer);
        mProgressBar = (ProgressBar) findViewById(R.id.bbcamera_activity_progress_bar);
        
        // Read activity inputs
        Intent input = getIntent();
        
        // Absent or empty output paths fall back to a generated file in the app's files directory.
        String outputFilePath = input.getStringExtra("outputFilePath");
    	boolean useBackFacingCamera = input.getBooleanExtra("useBackFacingCamera", true);
    	int targetOutputPictureWidth = input.getIntExtra("targetOutputPictureWidth", 0);
    	int targetOutputPictureHeight = input.getIntExtra("targetOutputPictureHeight", 0);
    	boolean useAutoFocus = input.getBooleanExtra("useAutoFocus", true);
    	
    	// -1 means no image was supplied, and the layout's own drawable is kept.
    	int footerImageResource = input.getIntExtra("footerImageResource", -1);
    	int takePictureButtonImageResource = input.getIntExtra("takePictureButtonImageResource", -1);
    	int cancelButtonImageResource = input.getIntExtra("cancelButtonImageResource", -1);
    	int switchCameraButtonImageResource = input.getIntExtra("switchCameraButtonImageResource", -1);
    	int zoomInButtonImageResource = input.getIntExtra("zoomInButtonImageResource", -1);
    	int zoomOutButtonImageResource = input.getIntExtra("zoomOutButtonImageResource", -1);
    	
    	mShowZoomButtons = input.getBooleanExtra("showZoomButtons", true);
    	mShowSwitchCameraButton = input.getBooleanExtra("showSwitchCameraButton", true);
    	
    	if (outputFilePath == null || outputFilePath.equals("")) {
    		// If output file is not defined...
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    		// Name is "bbcamera" plus a 14-digit yyyyMMddHHmmss timestamp, with no extension.
    		String outputFileName = "bbcamera" + sdf.format(new Date());
    		mOutputFile = new File(getFilesDir(), outputFileName);
        } else {
        	// If output file is defined...
        	mOutputFile = new File(outputFilePath);
        }
        
        if (footerImageResource != -1) {
        	mFooter.setImageResource(footerImageResource);
        }
        
        if (takePictureButtonImageResource != -1) {
        	mTakePictureButton.setImageResource(takePictureButtonImageResource);
        }
        
        if (cancelButtonImageResource != -1) {
        	mCancelButton.setImageResource(cancelButtonImageResource);
        }
        
        if (switchCameraButtonImageResource != -1) {
        	mSwitchCameraButton.setImageResource(switchCameraButtonImageResource);
        }

        if (zoomInButtonImageResource != -1) {
        	mZoomInButton.setImageResource(zoomInButtonImageResource);
        }

        if (zoomOutButtonImageResource != -1) {
        	mZoomOutButton.setImageResource(zoomOutButtonImageResource);
        }

        if (mShowSwitchCameraButton) {
        	mSwitchCameraButton.setVisibility(View.VISIBLE);
        } else {
        	// INVISIBLE keeps the button's space in the layout.
        	mSwitchCameraButton.setVisibility(View.INVISIBLE);
        }

        mCamera = BBCamera.initCamera(this);
        // A rejected setting is only logged; the activity carries on with the camera's current
        // settings.
        try {
        	mCamera.setUseBackFacingCamera(useBackFacingCamera);
        	mCamera.setTargetOutputPictureWidth(targetOutputPictureWidth);
        	mCamera.setTargetOutputPictureHeight(targetOutputPictureHeight);
        	mCamera.setUseAutoFocus(useAutoFocus);
        } catch (BBCameraException e) {
			BBLog.error(TAG, "error while setting camera settings" , e);
        }
		
        mTakePictureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
        		if (!mIsPausing) {
        			// The progress bar stays visible until a result callback finishes the activity
        			// or onResume hides it.
        			mProgressBar.setVisibility(View.VISIBLE);
        			try {
						mCamera.takePicture(BBCameraActivity.this, mOutputFile);
					} catch (BBCameraException e) {
						BBLog.error(TAG, "Error while taking picture", e);
						Intent output = new Intent();
						output.putExtra("error", "Error while taking picture: " + e.getMessage());
						setResult(RESULT_CANCELED, output);
						finish();
					}
        		}
            }
        });
        
        mCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				// Returns the incoming intent itself as result data, so the caller gets its own
				// extras back.
				setResult(RESULT_CANCELED, getIntent());
				finish();
            }
        });

        mSwitchCameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (mCamera != null) {
	    			try {
						mCamera.setUseBackFacingCamera(!mCamera.isUseBackFacingCamera());
						// The other camera may differ in zoom support and range, so the buttons
						// are refreshed.
						updateZoomButtons();
					} catch (BBCameraException e) {
						BBLog.error(TAG, "Error while switching camera", e);
						Intent output = new Intent();
						output.putExtra("error", "Error while switching camera: " + e.getMessage());
						setResult(RESULT_CANCELED, output);
						finish();
					}
            	}
            }
        });

        mZoomInButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
        		switch(event.getAction()) {
        		case MotionEvent.ACTION_DOWN:
        			// Zoom runs while the finger is down: the flag starts a worker thread that
        			// loops until UP or CANCEL clears it.
        			mZoomInStarted = true;
        			startZoomIn();
        			break;
        		case MotionEvent.ACTION_UP:
        		case MotionEvent.ACTION_CANCEL:
        			mZoomInStarted = false;
        			// Buttons are only refreshed on release, so their enabled state reflects the
        			// zoom reached.
        			updateZoomButtons();
        			break;
        		default:
        			break;
        		}
				// Consuming ACTION_DOWN is needed for the listener to receive the later UP or
				// CANCEL.
				return true;
			}
        });

        mZoomOutButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
        		switch(event.getAction()) {
        		case MotionEvent.ACTION_DOWN:
        			mZoomOutStarted = true;
        			startZoomOut();
        			break;
        		case MotionEvent.ACTION_UP:
        		case MotionEvent.ACTION_CANCEL:
        			mZoomOutStarted = false;
        			updateZoomButtons();
        			break;
        		default:
        			break;
        		}
				return true;
			}
        });
    }
	
	/**
	 * Layout must contain every view id looked up in onCreate.
	 */
	protected void initContentView() {
		setContentView(R.layout.bbcamera_activity);
	}

    @Override
    protected void onResume() {
        super.onResume();
		// Hides a spinner left from an earlier picture request.
		mProgressBar.setVisibility(View.INVISIBLE);
		if (mCamera != null && mPreview != null) {
	        try {
				// Rebuilt on every resume because onPause releases the camera.
				mCamera.createCameraPreview(mPreview);
				updateZoomButtons();
			} catch (BBCameraException e) {
				BBLog.error(TAG, "Error while creating camera preview", e);
				Intent output = new Intent();
				output.putExtra("error", "Error while creating camera preview: " + e.getMessage());
				setResult(RESULT_CANCELED, output);
				finish();
			} catch (BBContextNotProvidedException e) {
				BBLog.error(TAG, "Error while creating camera preview", e);
				Intent output = new Intent();
				output.putExtra("error", "Error while creating camera preview: " + e.getMessage());
				setResult(RESULT_CANCELED, output);
				finish();
			}
		}
		mIsPausing = false;
    }
	
    @Override
    protected void onPause() {
		mIsPausing = true;
		// Clearing the flags ends any zoom thread's loop once the camera is released.
		mZoomInStarted = false;
		mZoomOutStarted = false;
		if (mCamera != null) {
			mCamera.releaseCamera();
		}
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	unbindDrawables(mCameraActivityLayout);
    	System.gc();
    }
    
    /**
     * Depth-first: children are visited before removeAllViews(), which would otherwise leave
     * getChildCount() at 0.
     */
    private void unbindDrawables(View view) {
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
     * Each pass raises zoom by one unit until getMaxZoom(). At the maximum the loop keeps running
     * without stepping until the flag clears.
     */
    protected void startZoomIn() {
        new Thread(new Runnable() {
            public void run() {
    			while (mZoomInStarted) {
	    			try {
	    				if (mCamera != null) {
			    			if (mCamera.isZoomSupported()) {
								if (mCamera.getZoom() != mCamera.getMaxZoom()) {
									mCamera.setZoom(mCamera.getZoom() + 1);
				    			}
			    			}
	    				}
					} catch (BBCameraException e) {
						BBLog.error(TAG, "Error while zooming in", e);
					}
    			}
            }
          }).start();
    }
    
    /**
     * Mirrors startZoomIn, lowering zoom by one unit per pass until it reaches 0.
     */
    protected void startZoomOut() {
        new Thread(new Runnable() {
            public void run() {
    			while (mZoomOutStarted) {
	    			try {
	    				if (mCamera != null) {
			    			if (mCamera.isZoomSupported()) {
								if (mCamera.getZoom() > 0) {
									mCamera.setZoom(mCamera.getZoom() - 1);
				    			}
			    			}
	    				}
					} catch (BBCameraException e) {
						BBLog.error(TAG, "Error while zooming out", e);
					}
		    	}
            }
          }).start();
    }

    /**
     * Shows both zoom buttons only when the camera supports zoom and the caller allowed them. For
     * example, with maximum 30 and zoom 30, zoom-in is disabled and zoom-out enabled; at zoom 0
     * only zoom-out is disabled.
     */
    protected void updateZoomButtons() {
		if (mCamera != null) {
			try {
				if (mCamera.isZoomSupported() && mShowZoomButtons) {
					mZoomInButton.setVisibility(View.VISIBLE);
					mZoomOutButton.setVisibility(View.VISIBLE);
					if (mCamera.getZoom() < mCamera.getMaxZoom()) {
						mZoomInButton.setEnabled(true);
					} else {
						mZoomInButton.setEnabled(false);
	    			}
					if (mCamera.getZoom() > 0) {
						mZoomOutButton.setEnabled(true);
	    			} else {
						mZoomOutButton.setEnabled(false);
	    			}
				} else {
					mZoomInButton.setVisibility(View.INVISIBLE);
					mZoomOutButton.setVisibility(View.INVISIBLE);
				}
			} catch (BBCameraException e) {
				BBLog.error(TAG, "Error while setting zoom buttons", e);
			}
		}
    }

	@Override
	public void onPictureTaken(File outputPicture) {
		Intent output = new Intent();
		output.putExtra("outputPicturePath", outputPicture.getAbsolutePath());
		setResult(RESULT_OK, output);
		finish();
	}

	@Override
	public void onPictureTakenFailure(Exception e) {
		BBLog.error(TAG, "Error while taking picture", e);
		Intent output = new Intent();
		output.putExtra("error", "Error while taking picture: " + e.getMessage());
		setResult(RESULT_CANCELED, output);
		finish();
	}

}
