/*
 * Shows a full-screen camera screen built entirely in code, from asset images, reads capture
 * settings and an optional overlay image from the launching intent, and hands them to a BBCamera.
 * onResume attaches the camera preview to the preview frame and onPause releases the camera, while
 * mIsPausing, set between the two, makes capture taps do nothing while the activity is paused. A
 * successful capture arrives through onPictureTaken, and camera failures arrive through
 * onPictureTakenFailure or are caught inline. The success, cancel, capture-failure and
 * preview-failure paths set RESULT_OK with errorCode, errorMessage and outputFilePath extras and
 * then finish, so the caller tells outcomes apart by errorCode, not by the result code.
 */
package com.zalvino.blockbox.bbcamera.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalvino.blockbox.bbcamera.BBCamera;
import com.zalvino.blockbox.bbcamera.IBBCameraCallback;
import com.zalvino.blockbox.bbcamera.exceptions.BBCameraException;
import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Full-screen camera activity with photo capturing capabilities. The result (error code, error message
 * and output file path) is returned to the caller as extras of the result intent.
 */
public class BBNativePhotoCameraActivity extends Activity implements IBBCameraCallback
{
    protected static final String TAG = BBNativePhotoCameraActivity.class.getSimpleName();

    /**
     * Paths are relative to the APK assets folder and are read by getBitmapFromAsset when the
     * views are built in initContentView.
     */
    protected static final String BG_FOOTER_PATH = "BBPhotoCamera/NativePhotoCamera/Image/bg_footer.png";

    protected static final String BTN_CANCEL_NORMAL_PATH = "BBPhotoCamera/NativePhotoCamera/Image/btn_cancel_normal.png";
    protected static final String BTN_CANCEL_HIGHLIGHTED_PATH = "BBPhotoCamera/NativePhotoCamera/Image/btn_cancel_highlighted.png";

    protected static final String BTN_SWITCH_CAMERA_NORMAL_PATH = "BBPhotoCamera/NativePhotoCamera/Image/btn_switch_camera_normal.png";
    protected static final String BTN_SWITCH_CAMERA_HIGHLIGHTED_PATH = "BBPhotoCamera/NativePhotoCamera/Image/btn_switch_camera_highlighted.png";

    protected static final String BTN_TAKE_PICTURE_NORMAL_PATH = "BBPhotoCamera/NativePhotoCamera/Image/btn_takepicture_normal.png";
    protected static final String BTN_TAKE_PICTURE_HIGHLIGHTED_PATH  = "BBPhotoCamera/NativePhotoCamera/Image/btn_takepicture_highlighted.png";

    /**
     * These values go into the "errorCode" extra of the result intent; onPictureTaken sends 0 for
     * success.
     */
    public static final int ERROR_CODE_PHOTOCAMERAERROR = -400;
    public static final int ERROR_CODE_NOPHOTOCAMERA = -405;
    public static final int ERROR_CODE_PHOTCAMERACANCELLED = -408;

    protected RelativeLayout mRelativeLayout;
    protected FrameLayout mPreview;
    protected ImageButton mBtnTakePicture;
    protected ImageButton mBtnCancel;
    protected ImageButton mBtnSwitchCamera;
    protected ImageView mFooter;
    protected ProgressBar mLoadingIndicator;

    /**
     * True from onPause until the end of the next onResume; the take-picture handler ignores taps
     * while it is set, because the camera has been released in that window.
     */
    protected boolean mIsPausing = false;

    protected BBCamera mCamera;

    /**
     * Destination file handed to BBCamera.takePicture, built from the "outputFilePath" extra.
     */
    protected File mOutputFile;
    protected String mOutputFolderPath = "";
    protected String mOutputFileName = "";
    protected String mOutputFilePath = "";

    /**
     * Read from the "showSwitchCameraButton" extra, which defaults to true.
     */
    protected boolean mShowSwitchCameraButton;

    /**
     * The overlay path and geometry come from intent extras; they are applied to the camera only
     * when the overlay file exists and decodes to a bitmap.
     */
    protected File mOverlayFile;
    protected String mOverlayFilePath;
    protected int mOverlayTop;
    protected int mOverlayLeft;
    protected int mOverlayWidth;
    protected int mOverlayHeight;

    /**
     * Sets up the window, builds the views, reads the intent extras, configures the camera and
     * wires the three buttons; the preview itself is only attached later in onResume.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps the display awake for as long as this activity's window is visible, so the preview
        // does not time out while the user frames a shot.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // requestWindowFeature must run before setContentView, which initContentView calls, so
        // these window calls have to come before the views are built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mIsPausing = false;

        // Must run before any button field is used below, since initContentView is what creates
        // mBtnSwitchCamera, mBtnTakePicture and mBtnCancel.
        initContentView();

        Intent input = getIntent();

        // get parameters from intent

        mOutputFilePath = input.getExtras().getString("outputFilePath");

        // Defaults when an extra is absent: back-facing camera, width and height 0, autofocus off.
        boolean useBackFacingCamera = input.getBooleanExtra("useBackFacingCamera", true);

        int targetOutputPictureWidth = input.getIntExtra("requestPhotoWidth", 0);
        int targetOutputPictureHeight = input.getIntExtra("requestPhotoHeight", 0);

        boolean useAutoFocus = input.getBooleanExtra("useAutoFocus", false);

        mShowSwitchCameraButton = input.getBooleanExtra("showSwitchCameraButton", true);

        mOutputFile = new File(mOutputFilePath);

        // INVISIBLE hides the button but keeps its slot in the layout.
        if (mShowSwitchCameraButton)
            mBtnSwitchCamera.setVisibility(View.VISIBLE);
        else
            mBtnSwitchCamera.setVisibility(View.INVISIBLE);

        // mOverlayFilePath stays null when the extra is absent, and that null skips all overlay
        // handling below.
        if (input.hasExtra("overlayFilePath"))
        {
            mOverlayFilePath = input.getStringExtra("overlayFilePath");
        }
        else
        {
            mOverlayFilePath = null;
        }

        // Geometry defaults to 0 for each missing extra and is only passed to the camera if an
        // overlay bitmap was decoded.
        mOverlayTop = input.getIntExtra("overlayTop", 0);
        mOverlayLeft = input.getIntExtra("overlayLeft", 0);
        mOverlayWidth = input.getIntExtra("overlayWidth", 0);
        mOverlayHeight = input.getIntExtra("overlayHeight", 0);

        Bitmap overlayBitmap = null;

        if (mOverlayFilePath != null)
        {
            mOverlayFile = new File(mOverlayFilePath);

            // A missing file, or one that BitmapFactory cannot decode (decodeFile returns null),
            // leaves overlayBitmap null, so no overlay is configured.
            if (mOverlayFile.exists())
            {
                overlayBitmap = BitmapFactory.decodeFile(mOverlayFilePath);
            }
        }
        else
        {
            mOverlayFile = null;
        }

        // create the BBCamera

        mCamera = BBCamera.initCamera(this);

        // A failure here is only logged; the activity keeps running with whatever settings the
        // camera already had.
        try
        {
            mCamera.setUseBackFacingCamera(useBackFacingCamera);
            mCamera.setTargetOutputPictureWidth(targetOutputPictureWidth);
            mCamera.setTargetOutputPictureHeight(targetOutputPictureHeight);
            mCamera.setUseAutoFocus(useAutoFocus);
        }
        catch (BBCameraException e)
        {
            BBLog.error(TAG, "error while setting camera settings", e);
        }

        if (mCamera != null && overlayBitmap != null)
        {
            mCamera.setOverlayBitmap(overlayBitmap);
            mCamera.setOverlayTop(mOverlayTop);
            mCamera.setOverlayLeft(mOverlayLeft);
            mCamera.setOverlayWidth(mOverlayWidth);
            mCamera.setOverlayHeight(mOverlayHeight);
        }

        // button events

        mBtnTakePicture.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Taps while paused are dropped because onPause has released the camera and
                // onResume has not yet rebuilt the preview.
                if (! mIsPausing)
                {
                    // take picture

                    mLoadingIndicator.setVisibility(View.VISIBLE);

                    try
                    {
                        // This activity is passed as the IBBCameraCallback, so the outcome comes
                        // back through onPictureTaken or onPictureTakenFailure.
                        mCamera.takePicture(BBNativePhotoCameraActivity.this, mOutputFile);
                    }
                    catch (BBCameraException e)
                    {
                        BBLog.error(TAG, "Error while taking picture", e);

                        // output error message

                        Bundle returnData = new Bundle();
                        // Failures are still returned with RESULT_OK; the caller reads errorCode
                        // (-400 here) to detect them.
                        returnData.putInt("errorCode", ERROR_CODE_PHOTOCAMERAERROR);
                        returnData.putString("errorMessage", "Error while taking picture: " + e.getMessage());
                        returnData.putString("outputFilePath", mOutputFilePath);

                        Intent intent = new Intent();
                        intent.putExtras(returnData);

                        BBNativePhotoCameraActivity.this.setResult(RESULT_OK, intent);
                        BBNativePhotoCameraActivity.this.finish();
                    }
                }
            }
        });

        // cancel button

        mBtnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel returns code -408 with the originally requested output path, even though
                // no picture was written by this activity.
                Bundle outputParams = new Bundle();
                outputParams.putInt("errorCode", ERROR_CODE_PHOTCAMERACANCELLED);
                outputParams.putString("errorMessage", "Cancelled");
                outputParams.putString("outputFilePath", mOutputFilePath);

                Intent intent = new Intent();
                intent.putExtras(outputParams);

                BBNativePhotoCameraActivity.this.setResult(RESULT_OK, intent);
                BBNativePhotoCameraActivity.this.finish();
            }
        });

        // switch camera button

        mBtnSwitchCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles between the back-facing and front-facing camera by inverting the current
                // setting.
                if (mCamera != null)
                {
                    try
                    {
                        mCamera.setUseBackFacingCamera(! mCamera.isUseBackFacingCamera());
                    }
                    catch (BBCameraException e)
                    {
                        BBLog.error(TAG, "Error while switching camera", e);

                        Intent output = new Intent();
                        output.putExtra("error", "Error while switching camera: " + e.getMessage());

                        setResult(RESULT_CANCELED, output);
                        finish();

                        // output error message

                        Bundle returnData = new Bundle();
                        returnData.putInt("errorCode", ERROR_CODE_PHOTOCAMERAERROR);
                        returnData.putString("errorMessage", "Error while taking picture: " + e.getMessage());
                        returnData.putString("outputFilePath", mOutputFilePath);

                        Intent intent = new Intent();
                        intent.putExtras(returnData);

                        BBNativePhotoCameraActivity.this.setResult(RESULT_OK, intent);
                        BBNativePhotoCameraActivity.this.finish();
                    }
                }
            }
        });
    }

    /**
     * this method creates the user interface elements.
     */
    protected void initContentView()
    {
    	Log.d(TAG, "Creating view");

        float density = this.getResources().getDisplayMetrics().density;
        // Splits the screen width, less 32dp of padding, into three equal button slots; for
        // example 1080px at density 3.0 gives (1080 - 96) / 3 = 328px per button.
        int maxButtonWidth = (int)((this.getResources().getDisplayMetrics().widthPixels - 32 * density) / 3.0);

        // main layout

        mRelativeLayout = new RelativeLayout(this);
        // FILL_PARENT is the older name for MATCH_PARENT, so the root fills the window; these same
        // params are reused in setContentView at the end.
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mRelativeLayout.setLayoutParams(relativeLayoutParams);

        // The outer frame holds mPreview, the frame that onResume hands to createCameraPreview. It
        // is added first, so the footer, buttons and spinner added later draw on top of the
        // preview.
        FrameLayout contPreview = new FrameLayout(this);
        RelativeLayout.LayoutParams contPreviewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        contPreviewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mRelativeLayout.addView(contPreview, contPreviewParams);

        mPreview = new FrameLayout(this);
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        contPreview.addView(mPreview, previewParams);

        // footer background

        mFooter = new ImageView(this);
        // The footer image is stretched over the full-width bar with FIT_XY.
        mFooter.setBackgroundDrawable(new BitmapDrawable(this.getBitmapFromAsset(this, BG_FOOTER_PATH)));
        mFooter.setScaleType(ImageView.ScaleType.FIT_XY);
        mFooter.setAdjustViewBounds( true );
        // The fixed id lets the three buttons use ALIGN_TOP against the footer; RelativeLayout
        // rules need a view id to refer to.
        mFooter.setId(1);
        // Converts 96dp to pixels, rounding to the nearest pixel; at density 1.5 that is (int)(144
        // + 0.5) = 144px.
        RelativeLayout.LayoutParams footerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)(96 * density + 0.5f));
        footerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mRelativeLayout.addView(mFooter, footerLayoutParams);

        // take picture button

        StateListDrawable btnTakePictureStateList = new StateListDrawable();
        BitmapDrawable btnTakePictureHighlighted = new BitmapDrawable(this.getBitmapFromAsset(this, BTN_TAKE_PICTURE_HIGHLIGHTED_PATH));
        BitmapDrawable btnTakePictureNormal = new BitmapDrawable(this.getBitmapFromAsset(this, BTN_TAKE_PICTURE_NORMAL_PATH));
        btnTakePictureStateList.addState(new int[]{android.R.attr.state_pressed}, btnTakePictureHighlighted);
        btnTakePictureStateList.addState(StateSet.WILD_CARD, btnTakePictureNormal);

        mBtnTakePicture = new ImageButton(this);
        mBtnTakePicture.setImageDrawable(btnTakePictureStateList);
        mBtnTakePicture.setBackgroundDrawable(null);
        mBtnTakePicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The capture button is 70dp tall and sits 8dp below the footer's top edge, centred
        // horizontally.
        RelativeLayout.LayoutParams btnTakePictureLayoutParams = new RelativeLayout.LayoutParams(maxButtonWidth, (int)(70 * density + 0.5f));
        btnTakePictureLayoutParams.addRule(RelativeLayout.ALIGN_TOP, mFooter.getId());
        btnTakePictureLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btnTakePictureLayoutParams.setMargins(0, (int)(8 * density + 0.5f), 0, 0);
        mRelativeLayout.addView(mBtnTakePicture, btnTakePictureLayoutParams);

        // cancel button

        StateListDrawable btnCancelStateList = new StateListDrawable();
        BitmapDrawable btnCancelHighlighted = new BitmapDrawable(this.getBitmapFromAsset(this, BTN_CANCEL_HIGHLIGHTED_PATH));
        BitmapDrawable btnCancelNormal = new BitmapDrawable(this.getBitmapFromAsset(this, BTN_CANCEL_NORMAL_PATH));
        btnCancelStateList.addState(new int[]{android.R.attr.state_pressed}, btnCancelHighlighted);
        btnCancelStateList.addState(StateSet.WILD_CARD, btnCancelNormal);

        mBtnCancel = new ImageButton(this);
        mBtnCancel.setImageDrawable(btnCancelStateList);
        mBtnCancel.setBackgroundDrawable(null);
        mBtnCancel.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Cancel is 52dp tall, placed 14dp below the footer's top and 10dp in from the left; its
        // top offset is larger than the capture button's, so the shorter button sits lower.
        RelativeLayout.LayoutParams btnCancelLayoutParams = new RelativeLayout.LayoutParams(maxButtonWidth, (int)(52 * density + 0.5f));
        btnCancelLayoutParams.addRule(RelativeLayout.ALIGN_TOP, mFooter.getId());
        btnCancelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnCancelLayoutParams.setMargins((int) (10 * density + 0.5f), (int)(14 * density + 0.5f), 0, 0);
        mRelativeLayout.addView(mBtnCancel, btnCancelLayoutParams);

        // switch camera button

        StateListDrawable btnSwitchCameraStateList = new StateListDrawable();
        BitmapDrawable btnSwitchCameraHighlighted = new BitmapDrawable(this.getBitmapFromAsset(this, BTN_SWITCH_CAMERA_HIGHLIGHTED_PATH));
        BitmapDrawable btnSwitchCameraNormal = new BitmapDrawable(this.getBitmapFromAsset(this, BTN_SWITCH_CAMERA_NORMAL_PATH));
        btnSwitchCameraStateList.addState(new int[]{android.R.attr.state_pressed}, btnSwitchCameraHighlighted);
        btnSwitchCameraStateList.addState(StateSet.WILD_CARD, btnSwitchCameraNormal);

        mBtnSwitchCamera = new ImageButton(this);
        mBtnSwitchCamera.setImageDrawable(btnSwitchCameraStateList);
        mBtnSwitchCamera.setBackgroundDrawable(null);
        mBtnSwitchCamera.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Mirrors the cancel button on the right side, with the same 52dp height and 14dp/10dp
        // margins.
        RelativeLayout.LayoutParams btnSwitchCameraLayoutParams = new RelativeLayout.LayoutParams(maxButtonWidth, (int)(52 * density + 0.5f));
        btnSwitchCameraLayoutParams.addRule(RelativeLayout.ALIGN_TOP, mFooter.getId());
        btnSwitchCameraLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnSwitchCameraLayoutParams.setMargins(0, (int)(14 * density + 0.5f), (int) (10 * density + 0.5f), 0);
        mRelativeLayout.addView(mBtnSwitchCamera, btnSwitchCameraLayoutParams);

        // progress indicator

        mLoadingIndicator = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams loadingIndicatorLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loadingIndicatorLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mRelativeLayout.addView(mLoadingIndicator, loadingIndicatorLayoutParams);
        mLoadingIndicator.setVisibility(View.INVISIBLE);

        // activity content view

        setContentView(mRelativeLayout, relativeLayoutParams);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Hides any spinner left visible by a capture that was interrupted by a pause.
        mLoadingIndicator.setVisibility(View.INVISIBLE);

    	if (mCamera != null && mPreview != null)
    	{
    		try
    		{
    			// The preview is rebuilt on every resume because onPause releases the camera.
    			mCamera.createCameraPreview(mPreview);
    		}
    		catch (BBCameraException e)
    		{
                BBLog.error(TAG, "Error while creating camera preview", e);

                // output error message

                Bundle returnData = new Bundle();
                // A preview failure ends the activity at once with code -400 and the exception
                // text.
                returnData.putInt("errorCode", ERROR_CODE_PHOTOCAMERAERROR);
                returnData.putString("errorMessage", "Error while creating camera preview: " + e.getMessage());
                returnData.putString("outputFilePath", mOutputFilePath);

                Intent intent = new Intent();
                intent.putExtras(returnData);

                setResult(RESULT_OK, intent);
                finish();
    		}
    		catch (BBContextNotProvidedException e)
    		{
                BBLog.error(TAG, "Error while creating camera preview", e);

                // output error message

                Bundle returnData = new Bundle();
                returnData.putInt("errorCode", ERROR_CODE_PHOTOCAMERAERROR);
                returnData.putString("errorMessage", "Error while creating camera preview: " + e.getMessage());
                returnData.putString("outputFilePath", mOutputFilePath);

                Intent intent = new Intent();
                intent.putExtras(returnData);

                setResult(RESULT_OK, intent);
                finish();
    		}
    	}

        // Cleared only after the preview has been set up, so capture taps are accepted from here
        // on.
        mIsPausing = false;
    }

    @Override
    protected void onPause()
    {
        // Set before the camera is released so that no capture can be started against a released
        // camera.
        mIsPausing = true;

        if (mCamera != null)
            mCamera.releaseCamera();

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        try
        {
            if (mRelativeLayout != null)
            {
                // Clears the background drawables' callbacks and removes the child views, so that
                // drawables no longer hold references back to the views.
                unbindDrawables(mRelativeLayout);
                mRelativeLayout.removeAllViews();
            }

            mRelativeLayout = null;
            mPreview = null;
            mBtnTakePicture = null;
            mFooter = null;
            mBtnCancel = null;
            mBtnSwitchCamera = null;
            mLoadingIndicator = null;

            mOutputFolderPath = null;
            mOutputFileName = null;
            mOutputFilePath = null;

            mCamera = null;

            // Replaces the content with an empty layout so the window no longer holds the old view
            // tree.
            setContentView(new LinearLayout(this));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error while cleaning up activity", e);
        }

        // Only a request to the runtime; collection is not guaranteed to run.
        System.gc();
    }

    /**
     * Walks the view tree depth-first, clearing the callback of each background drawable and then
     * emptying each ViewGroup after visiting its children. Only backgrounds are touched; drawables
     * set with setImageDrawable are left as they are.
     */
    private void unbindDrawables(View view)
    {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public void onPictureTaken(File outputPicture)
    {
        // Success is reported as code 0 with "Success". The path comes from the file BBCamera
        // reports, not from the requested mOutputFilePath.
        Bundle returnData = new Bundle();
        returnData.putInt("errorCode", 0);
        returnData.putString("errorMessage", "Success");
        returnData.putString("outputFilePath", outputPicture.getAbsolutePath());

        Intent intent = new Intent();
        intent.putExtras(returnData);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onPictureTakenFailure(Exception e)
    {
        BBLog.error(TAG, "Error while taking picture", e);

        // output error message

        Bundle returnData = new Bundle();
        // Asynchronous capture failures use the same -400 code and message format as the
        // synchronous failure in the capture button handler.
        returnData.putInt("errorCode", ERROR_CODE_PHOTOCAMERAERROR);
        returnData.putString("errorMessage", "Error while taking picture: " + e.getMessage());
        returnData.putString("outputFilePath", mOutputFilePath);

        Intent intent = new Intent();
        intent.putExtras(returnData);

        setResult(RESULT_OK, intent);
        finish();
    }

    /// reads an asset and returns it as a bitmap

    protected Bitmap getBitmapFromAsset(Context context, String filePath)
    {
        // A missing asset makes open throw IOException, which is caught so the method returns
        // null; decodeStream also returns null for data it cannot decode.
        AssetManager assetManager = context.getAssets();

        InputStream istr;
        Bitmap bitmap = null;

        try
        {
            istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        }
        catch (IOException e)
        {
            // missing asset: null is returned
        }

        return bitmap;
    }

    /**
     * Creates outputFolderPath if needed and returns null only when mkdirs fails. The ".jpg" check
     * is case-sensitive: ("/photos", "shot") gives "/photos/shot.jpg", while "shot.JPG" becomes
     * "shot.JPG.jpg".
     */
    protected File getOutputMediaFile(String outputFolderPath, String outputFileName)
    {
        File mediaStorageDir = new File(outputFolderPath);

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists())
        {
            if (! mediaStorageDir.mkdirs())
            {
                Log.e(TAG, "failed to create output directory");
                return null;
            }
        }

        if (! outputFileName.endsWith(".jpg"))
            outputFileName += ".jpg";

        // Create a media file name

        return new File(mediaStorageDir.getPath() + File.separator + outputFileName);
    }
}
