/*
 * Wraps the legacy android.hardware.Camera API to open a front or back camera, show a
 * BBCameraPreview inside a caller's ViewGroup and capture one JPEG at a time. An
 * OrientationEventListener keeps an EXIF orientation value current. When a capture completes, that
 * value drives the post-processing pipeline: decode with subsampling, scale, rotate or mirror,
 * centre-crop to the target size, draw the optional overlay, then write the result to the output
 * file as a JPEG at quality 90. Callers report through IBBCameraCallback. createCameraPreview (or
 * its async form) must run first, because autoFocus, the zoom methods and takePicture throw
 * BBCameraNotInitializedException without an open camera. releaseCamera tears down the camera, the
 * preview and the listener.
 */
package com.zalvino.blockbox.bbcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.ViewGroup;

import com.zalvino.blockbox.bbcamera.exceptions.BBCameraDoesNotSupportZoomException;
import com.zalvino.blockbox.bbcamera.exceptions.BBCameraException;
import com.zalvino.blockbox.bbcamera.exceptions.BBCameraNotInitializedException;
import com.zalvino.blockbox.bbcamera.exceptions.BBCameraUnavailableException;
import com.zalvino.blockbox.bbcamera.exceptions.BBNoCameraOnDeviceException;
import com.zalvino.blockbox.bbcommon.exception.BBContextNotProvidedException;
import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbsystem.BBDevice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Instances come only from initCamera; the camera, preview, listener and capture flag are shared
 * mutable state, and the methods do no locking of their own.
 */
public class BBCamera {
    protected static final String TAG = BBCamera.class.getSimpleName();

    /**
     * EXIF orientation constant kept as a decimal string; BBPictureCallback parses it back with
     * Integer.parseInt. It stays at rotate-90 until the listener has reported a device
     * orientation.
     */
    protected String mCameraOrientation = ExifInterface.ORIENTATION_ROTATE_90 + "";
    /**
     * Degrees last reported by the listener (0 to 359), or ORIENTATION_UNKNOWN, in which case
     * determineCameraOrientation changes nothing.
     */
    protected int mDeviceOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    protected OrientationEventListener mListener;

    /**
     * Id passed to Camera.open; getCameraInstance overwrites it on each open.
     */
    protected int mCameraId = 0;
    protected ViewGroup mParentViewGroup;
    /**
     * True from the start of takePicture until the picture callback, a failed capture or
     * releaseCamera clears it; it makes overlapping takePicture calls no-ops.
     */
    protected boolean mTakingPicture = false;

    /**
     * Boxed settings where null means unset; each getter stores its default on first read (back
     * camera and autofocus true, sizes 0).
     */
    protected Boolean mUseBackFacingCamera;
    protected Integer mTargetOutputPictureWidth;
    protected Integer mTargetOutputPictureHeight;

    /**
     * Overlay placement is given in target-picture units; createOverlayBitmap rescales it to the
     * output height, and a width or height of 0 means the full picture.
     */
    protected Bitmap mOverlayBitmap;
    protected Integer mOverlayTop;
    protected Integer mOverlayLeft;
    protected Integer mOverlayWidth;
    protected Integer mOverlayHeight;
    protected Boolean mUseAutoFocus;

    protected Activity mActivity;
    protected static Point mDisplaySize;
    protected Camera mCamera;
    /**
     * Re-read from the camera before every use instead of being trusted from an earlier read.
     */
    protected Camera.Parameters mParameters;
    protected IBBCameraCallback mCallback;
    protected BBCameraPreview mPreview;

    protected File mOutputFile;

    /**
     * Only stores the activity; no camera is opened until createCameraPreview.
     */
    protected BBCamera(Activity activity) {
        this.mActivity = activity;
    }

    public static BBCamera initCamera(Activity activity) {
        return new BBCamera(activity);
    }

    public boolean isUseBackFacingCamera() {
        if (this.mUseBackFacingCamera == null) {
            this.mUseBackFacingCamera = true;
        }

        return this.mUseBackFacingCamera;
    }

    public void setUseBackFacingCamera(boolean useBackFacingCamera) throws BBCameraException {
        // A change is the first assignment or a value different from the stored one. Only then,
        // and only with an open camera, an activity and a known parent, is the camera closed and
        // reopened with the other facing. Otherwise the new value takes effect at the next
        // createCameraPreview.
        boolean changed = this.mUseBackFacingCamera == null || !this.mUseBackFacingCamera.equals(Boolean.valueOf(useBackFacingCamera));
        this.mUseBackFacingCamera = useBackFacingCamera;

        if (changed && this.mCamera != null && getActivity() != null && getParentViewGroup() != null) {
            releaseCamera();
            try {
                createCameraPreview(getParentViewGroup());
            } catch (BBContextNotProvidedException e) {
                // This exception is only logged; any other BBCameraException from rebuilding the
                // preview reaches the caller.
                BBLog.error(TAG, "Context not provided while creating camera preview in setUseBackFacingCamera", e);
            }
        }
    }

    /**
     * Stores 0 on first read so later reads and the size calculations never see null; 0 or less
     * means no target on this axis.
     */
    public int getTargetOutputPictureWidth() {
        if (this.mTargetOutputPictureWidth == null) {
            this.mTargetOutputPictureWidth = 0;
        }

        return this.mTargetOutputPictureWidth;
    }

    public void setTargetOutputPictureWidth(int targetOutputPictureWidth) {
        this.mTargetOutputPictureWidth = targetOutputPictureWidth;
    }

    public int getTargetOutputPictureHeight() {
        if (this.mTargetOutputPictureHeight == null) {
            this.mTargetOutputPictureHeight = 0;
        }

        return this.mTargetOutputPictureHeight;
    }

    public void setTargetOutputPictureHeight(int targetOutputPictureHeight) {
        this.mTargetOutputPictureHeight = targetOutputPictureHeight;
    }

    public Bitmap getOverlayBitmap() {
        return mOverlayBitmap;
    }

    public void setOverlayBitmap(Bitmap overlayBitmap) {
        this.mOverlayBitmap = overlayBitmap;
    }

    public int getOverlayTop() {
        if (mOverlayTop == null) {
            mOverlayTop = 0;
        }

        return mOverlayTop;
    }

    public void setOverlayTop(int overlayTop) {
        this.mOverlayTop = overlayTop;
    }

    public int getOverlayLeft() {
        if (mOverlayLeft == null) {
            mOverlayLeft = 0;
        }

        return mOverlayLeft;
    }

    public void setOverlayLeft(int overlayLeft) {
        this.mOverlayLeft = overlayLeft;
    }

    public int getOverlayWidth() {
        if (this.mOverlayWidth == null) {
            this.mOverlayWidth = 0;
        }

        return this.mOverlayWidth;
    }

    public void setOverlayWidth(int overlayWidth) {
        this.mOverlayWidth = overlayWidth;
    }

    public int getOverlayHeight() {
        if (mOverlayHeight == null) {
            mOverlayHeight = 0;
        }

        return mOverlayHeight;
    }

    public void setOverlayHeight(int overlayHeight) {
        this.mOverlayHeight = overlayHeight;
    }

    public boolean isUseAutoFocus() {
        if (mUseAutoFocus == null) {
            mUseAutoFocus = true;
        }

        return mUseAutoFocus;
    }

    public void setUseAutoFocus(boolean useAutoFocus) {
        this.mUseAutoFocus = useAutoFocus;
    }

    /**
     * Starts a hardware focus only when autofocus is enabled and the focus mode is auto or macro.
     * Otherwise the callback is invoked at once on the calling thread with success false, so
     * callers handle both paths through one callback.
     */
    public void autoFocus(Camera.AutoFocusCallback callback) throws BBCameraException {
        if (mCamera == null) {
            throw new BBCameraNotInitializedException();
        }

        mParameters = mCamera.getParameters();
        if (isUseAutoFocus() && mParameters != null && (mParameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO) || mParameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO))) {
            mCamera.autoFocus(callback);
        } else {
            callback.onAutoFocus(false, mCamera);
        }
    }

    /**
     * Throws rather than returns false when no camera is open.
     */
    public boolean isZoomSupported() throws BBCameraException {
        if (mCamera == null) {
            throw new BBCameraNotInitializedException();
        }

        mParameters = mCamera.getParameters();
        return mParameters.isZoomSupported();
    }

    public int getMaxZoom() throws BBCameraException {
        // This check runs first, so without an open camera the caller gets
        // BBCameraNotInitializedException from isZoomSupported.
        if (!isZoomSupported()) {
            throw new BBCameraDoesNotSupportZoomException();
        }

        if (mCamera == null) {
            throw new BBCameraNotInitializedException();
        }

        mParameters = mCamera.getParameters();
        return mParameters.getMaxZoom();
    }

    public int getZoom() throws BBCameraException {
        if (!isZoomSupported()) {
            throw new BBCameraDoesNotSupportZoomException();
        }

        if (mCamera == null) {
            throw new BBCameraNotInitializedException();
        }

        mParameters = mCamera.getParameters();
        return mParameters.getZoom();
    }

    public void setZoom(int zoom) throws BBCameraException {
        if (!isZoomSupported()) {
            throw new BBCameraDoesNotSupportZoomException();
        }

        if (mCamera == null) {
            throw new BBCameraNotInitializedException();
        }

        mParameters = mCamera.getParameters();
        // Valid zoom indexes run from 0 to getMaxZoom(); the whole parameter set is written back
        // to apply it.
        mParameters.setZoom(zoom);
        mCamera.setParameters(mParameters);
    }

    protected Activity getActivity() {
        return mActivity;
    }

    protected void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    protected IBBCameraCallback getCallback() {
        return mCallback;
    }

    protected void setCallback(IBBCameraCallback callback) {
        this.mCallback = callback;
    }

    protected File getOutputFile() {
        return mOutputFile;
    }

    protected void setOutputFile(File outputFile) {
        this.mOutputFile = outputFile;
    }

    protected Camera getCamera() {
        return mCamera;
    }

    protected void setCamera(Camera camera) {
        this.mCamera = camera;
    }

    protected BBCameraPreview getPreview() {
        return mPreview;
    }

    protected void setPreview(BBCameraPreview preview) {
        this.mPreview = preview;
    }

    /**
     * Return the camera orientation as an EXIF orientation value
     */
    protected String getCameraOrientation()
    {
        return this.mCameraOrientation;
    }

    /**
     * Set the camera orientation as an EXIF orientation value
     *
     * @param cameraOrientation the EXIF orientation value
     */
    protected void setCameraOrientation(String cameraOrientation)
    {
        this.mCameraOrientation = cameraOrientation;
    }

    protected int getCameraId() {
        return this.mCameraId;
    }

    protected void setCameraId(int cameraId) {
        this.mCameraId = cameraId;
    }

    protected ViewGroup getParentViewGroup() { return this.mParentViewGroup; }

    protected void setParentViewGroup(ViewGroup parentViewGroup) {
        this.mParentViewGroup = parentViewGroup;
    }

    /**
     * Throws BBNoCameraOnDeviceException before anything is stored. Any failure inside the try,
     * including BBCameraUnavailableException for a null camera, is logged and rethrown wrapped in
     * a plain BBCameraException that keeps the original as its cause.
     */
    public void createCameraPreview(ViewGroup parent) throws BBCameraException {
        if (!BBDevice.hasCamera(getActivity())) {
            throw new BBNoCameraOnDeviceException();
        }

        // Stored before opening so setUseBackFacingCamera can rebuild the preview into the same
        // parent even if this attempt fails.
        setParentViewGroup(parent);
        try {
            Camera camera = getCameraInstance();
            if (camera == null) {
                throw new BBCameraUnavailableException();
            }

            setCamera(camera);

            // The preview receives the camera id and the target and overlay settings as they are
            // at this moment.
            setPreview(new BBCameraPreview(getActivity(), getCamera(), getCameraId(), getTargetOutputPictureWidth(), getTargetOutputPictureHeight(), getOverlayBitmap(), getOverlayTop(), getOverlayLeft(), getOverlayWidth(), getOverlayHeight()));
            // Clears the parent so the new preview is its only child.
            parent.removeAllViews();
            parent.addView(getPreview());

            // Allows a capture on the freshly opened camera even if an earlier one never
            // completed.
            mTakingPicture = false;
        } catch (Exception e) {
            BBLog.error(TAG, "unable to create camera preview", e);
            BBCameraException cameraException = new BBCameraException("Exception while creating camera preview: " + e.getMessage());
            cameraException.initCause(e);
            throw cameraException;
        }

        // Created only after the camera opened; each sensor update stores the raw degrees and
        // recomputes mCameraOrientation. releaseCamera disables it.
        mListener = new OrientationEventListener(mActivity, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                mDeviceOrientation = orientation;
                determineCameraOrientation();
            }
        };
        mListener.enable();

        // Determine the camera orientation
        determineCameraOrientation();
    }

    /**
     * Always returns at once. The work runs later on the main thread, and a BBCameraException is
     * delivered to onCameraPreviewCreateFailed instead of being thrown; a null callback is allowed
     * and simply not notified.
     */
    public void createCameraPreviewAsync(final ViewGroup parent, final IBBCameraAsyncCallback cameraAsyncCallback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    createCameraPreview(parent);
                    if (cameraAsyncCallback != null) {
                        cameraAsyncCallback.onCameraPreviewCreated();
                    }
                } catch (BBCameraException e) {
                    if (cameraAsyncCallback != null) {
                        cameraAsyncCallback.onCameraPreviewCreateFailed(e);
                    }
                }
            }
        };

        mainHandler.post(myRunnable);
    }

    public void takePicture(final IBBCameraCallback callback, final File outputFile) throws BBCameraException {
        // A call made while a capture is in progress is ignored without error. The flag is cleared
        // by the picture callback, by a failed capture or by releaseCamera.
        if (!mTakingPicture) {
            mTakingPicture = true;
            // Stored so BBPictureCallback, which runs later, can reach the callback and file
            // through the getters.
            setCallback(callback);
            setOutputFile(outputFile);

            // The flag is dropped before throwing so a later call is not silently ignored.
            if (getCamera() == null) {
                mTakingPicture = false;
                throw new BBCameraNotInitializedException();
            }

            try {
                // A failure here is thrown synchronously to the caller, wrapped with its cause.
                mParameters = getCamera().getParameters();
            } catch (Throwable e) {
                BBLog.error(TAG, "Exception while calling camera.takePicture", e);
                mTakingPicture = false;
                BBCameraException exception = new BBCameraException();
                exception.initCause(e);
                throw exception;
            }

            // Same focus-mode test as autoFocus; in fixed or continuous modes the picture is taken
            // immediately.
            if (isUseAutoFocus() && mParameters != null && (mParameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO) || mParameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO))) {
                BBLog.debug(TAG, Log.DEBUG, "auto focussing");
                getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        BBLog.debug(TAG, Log.DEBUG, "auto focus done, taking picture");
                        // The picture is taken whether or not focusing succeeded
                        try {
                            // This runs in the autofocus callback, after takePicture has returned,
                            // so a failure is reported to callback.onPictureTakenFailure instead
                            // of being thrown.
                            getCamera().takePicture(null, null, new BBPictureCallback());
                        } catch (Throwable e) {
                            BBLog.error(TAG, "Exception while calling camera.takePicture", e);
                            mTakingPicture = false;
                            BBCameraException exception = new BBCameraException();
                            exception.initCause(e);
                            callback.onPictureTakenFailure(exception);
                        }
                    }
                });
            } else {
                BBLog.debug(TAG, Log.DEBUG, "no autofocus, taking picture");
                try {
                    // A failure is thrown to the caller; success is reported later by
                    // BBPictureCallback.
                    getCamera().takePicture(null, null, new BBPictureCallback());
                } catch (Throwable e) {
                    BBLog.error(TAG, "Exception while calling camera.takePicture", e);
                    mTakingPicture = false;
                    BBCameraException exception = new BBCameraException();
                    exception.initCause(e);
                    throw exception;
                }
            }
        }
    }

    /**
     * Safe to call repeatedly: with no camera it only resets the capture flag.
     */
    public void releaseCamera() {
        if (mCamera != null) {
            try {
                // The preview is stopped and its callback cleared before release so no frame is
                // delivered to a released camera.
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
                // The preview's own reference is cleared so it does not touch the released camera.
                getPreview().mCamera = null;

                if (getParentViewGroup() != null) {
                    getParentViewGroup().removeAllViews();
                }

                if (mPreview != null) {
                    mPreview.Destroy();
                    mPreview = null;
                }

                // Stops orientation updates; mDeviceOrientation keeps its last value for the next
                // preview.
                if (mListener != null) {
                    mListener.disable();
                    mListener = null;
                }
            } catch (Exception e) {
                BBLog.error(TAG, "exception while releasing camera", e);
            }
        }

        // Reset outside the null check so a stuck capture flag is cleared even without a camera.
        mTakingPicture = false;
    }

    /**
     * Like createCameraPreviewAsync, runs on the main thread later; onCameraReleased is called
     * even when releaseCamera only logged an error.
     */
    public void releaseCameraAsync(final IBBCameraAsyncCallback cameraAsyncCallback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                releaseCamera();
                if (cameraAsyncCallback != null) {
                    cameraAsyncCallback.onCameraReleased();
                }
            }
        };

        mainHandler.post(myRunnable);
    }

    /**
     * -1 means no preview exists or its preview size has not been set yet.
     */
    public int getPreviewWidth() {
        if (getPreview() != null && getPreview().previewSize != null) {
            return getPreview().previewSize.width;
        }

        return -1;
    }

    public int getPreviewHeight() {
        if (getPreview() != null && getPreview().previewSize != null) {
            return getPreview().previewSize.height;
        }

        return -1;
    }

    /**
     * Determine the camera orientation based on the device orientation
     */
    protected void determineCameraOrientation()
    {
        if (mDeviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            // Fail fast
            return;
        }

        // Worked example on a landscape-native device reporting 30 degrees: 30 - 90 = -60,
        // normalised to (360 - 60) % 360 = 300, which falls in the 225 to 315 band:
        // ORIENTATION_NORMAL for the back camera, ORIENTATION_FLIP_HORIZONTAL for the front.
        int orientation = mDeviceOrientation;
        // Compensate for devices whose natural orientation is landscape
        if (isLandscapeDefault(mActivity.getWindowManager().getDefaultDisplay())) {
            // The listener reports degrees from 0 to 359, so after this step the value lies in -90
            // to 269.
            orientation -= 90;
        }

        // Normalize the orientation
        if (orientation < 0) {
            // Maps -90 to -1 onto 270 to 359; values already in 0 to 359 are left alone, so each
            // of the four bands below receives every angle.
            orientation = (360 + orientation) % 360;
        }

        // Map the device orientation to an EXIF orientation value, depending on the camera used
        mCameraOrientation = ExifInterface.ORIENTATION_ROTATE_90 + "";

        // The bands cover 0 to 359 completely, so one branch always replaces the default above.
        // The front camera gets the mirrored counterpart of each back-camera value, which getFlip
        // later reports as needing a flip.
        if (orientation >= 315 || orientation < 45) {
            // Device upright
            if (!isUseBackFacingCamera())  {
                mCameraOrientation = ExifInterface.ORIENTATION_TRANSPOSE + "";
            }
            else {
                mCameraOrientation = ExifInterface.ORIENTATION_ROTATE_90 + "";
            }
        } else if (orientation >= 45 && orientation < 135) {
            // Device is rotated right 90deg
            if (!isUseBackFacingCamera())  {
                mCameraOrientation = ExifInterface.ORIENTATION_FLIP_VERTICAL + "";
            }
            else {
                mCameraOrientation = ExifInterface.ORIENTATION_ROTATE_180 + "";
            }
        } else if (orientation >= 135 && orientation < 225) {
            // Device is rotated 180deg
            if (!isUseBackFacingCamera())  {
                mCameraOrientation = ExifInterface.ORIENTATION_TRANSVERSE + "";
            }
            else {
                mCameraOrientation = ExifInterface.ORIENTATION_ROTATE_270 + "";
            }
        } else if (orientation >= 225 && orientation < 315) {
            // Device is rotated left (counterclockwise) 90deg
            if (!isUseBackFacingCamera())  {
                mCameraOrientation = ExifInterface.ORIENTATION_FLIP_HORIZONTAL + "";
            }
            else {
                mCameraOrientation = ExifInterface.ORIENTATION_NORMAL + "";
            }
        }
    }

    /**
     * @return the Camera instance managed by this class.
     */
    protected Camera getCameraInstance() {
        // Returns null only when both open attempts fail; createCameraPreview treats that as the
        // camera being unavailable.
        Camera c = null;
        try {
            // Find the total number of cameras available
            int numberOfCameras = Camera.getNumberOfCameras();
            boolean found = false;

            // Find the ID of the rear/front facing camera (usually 0)
            for (int i = 0; i < numberOfCameras; i++) {
                // Every camera is inspected, so with several cameras of the wanted facing the one
                // with the highest index wins.
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && !isUseBackFacingCamera()) {
                    setCameraId(i);
                    found = true;
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && isUseBackFacingCamera()) {
                    setCameraId(i);
                    found = true;
                }
            }

            // With no camera of the wanted facing, falls back to id 0.
            if (!found && numberOfCameras > 0) {
                setCameraId(0);
            }

            c = Camera.open(mCameraId); // attempt to get a Camera instance
        } catch (Exception e) {
            BBLog.error(TAG, "error while getting camera instance", e);
        }

        if (c == null) {
            try {
                // Camera.open() without an id opens the first back-facing camera and returns null
                // if there is none; mCameraId is not updated here.
                c = Camera.open(); // attempt to get a Camera instance
            } catch (Exception e) {
                BBLog.error(TAG, "error while getting camera instance", e);
            }
        }

        return c;
    }

    /**
     * Get the rotation to the user application that can properly display
     * the output picture taken
     *
     * @param cameraOrientation the EXIF orientation value
     */
    protected int getRotation(int cameraOrientation)
    {
        // Clockwise degrees the captured frame must be turned. Example: the front camera held
        // upright yields ORIENTATION_TRANSPOSE, giving 270 here and true from getFlip. Values
        // outside the listed constants give 0.
        int rotate = 0;
        switch (cameraOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                rotate = 270;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                rotate = 0;
                break;
        }

        return rotate;
    }

    /**
     * Should the output picture be flipped so that it is
     * properly displayable in the user application
     *
     * @param cameraOrientation the EXIF orientation value
     */
    protected boolean getFlip(int cameraOrientation)
    {
        // True exactly for the four mirrored EXIF values, which determineCameraOrientation
        // produces only for the front camera.
        boolean flip = false;
        switch (cameraOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                flip = true;
                break;
            default:
                flip = false;
                break;
        }

        return flip;
    }

    /**
     * The picture callback to use when picture is taken
     */
    protected class BBPictureCallback implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            BBLog.debug(TAG, Log.DEBUG, "picture taken, rotating and flipping");

            // Without a callback or output file the image is dropped and only the capture flag is
            // reset.
            if (getCallback() != null && getOutputFile() != null) {
                int rotate = getRotation(Integer.parseInt(mCameraOrientation));
                boolean flip = getFlip(Integer.parseInt(mCameraOrientation));

                // Scaling happens before rotation, using rotate to decide which target side
                // corresponds to which side of the unrotated frame.
                Bitmap scaledBmp = createScaledBitmap(data, rotate);
                Bitmap rotatedFlippedBmp = createRotatedAndFlippedBitmap(rotate, flip, scaledBmp);

                // Bitmap.createBitmap may return its source unchanged, so the source is recycled
                // only if a new bitmap was produced.
                if (scaledBmp != null && rotatedFlippedBmp != scaledBmp) {
                    scaledBmp.recycle();
                }

                scaledBmp = null;

                // Cropping always draws into a new bitmap; the identity check just mirrors the
                // guard above.
                Bitmap cropped = createCroppedBitmap(rotatedFlippedBmp);
                if (rotatedFlippedBmp != null && cropped != rotatedFlippedBmp) {
                    rotatedFlippedBmp.recycle();
                }

                rotatedFlippedBmp = null;

                Bitmap output = cropped;

                if (mOverlayBitmap != null) {
                    // createOverlayBitmap returns a new bitmap whenever an overlay is set, so the
                    // cropped input can be recycled here.
                    output = createOverlayBitmap(cropped);
                    if (cropped != null) {
                        cropped.recycle();
                        cropped = null;
                    }
                }

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(getOutputFile());
                    // Quality 90 JPEG; the callback is told of success only after the stream was
                    // flushed and closed.
                    output.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                    fos.close();
                    // Success and failure are each reported through the stored callback, not by an
                    // exception, because this runs long after takePicture returned.
                    getCallback().onPictureTaken(getOutputFile());
                } catch (FileNotFoundException e) {
                    BBLog.error(TAG, "Output file not found", e);
                    getCallback().onPictureTakenFailure(e);
                } catch (IOException e) {
                    BBLog.error(TAG, "IOException while accessing file", e);
                    getCallback().onPictureTakenFailure(e);
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            BBLog.error(TAG, "IOException while closing file", e);
                        }
                    }
                }

                if (output != null) {
                    output.recycle();
                    output = null;
                }

                // Requests a collection after the large bitmaps are released.
                System.gc();
            }

            // Cleared in every case so the next takePicture is accepted.
            mTakingPicture = false;
        }
    }

    /**
     * Create a bitmap scaled using calculateSampleSize that's natural size.
     *
     * @param data The image data in byte array format, typically from camera output
     * @param rotate The natural rotation for this bitmap image
     * @return The Bitmap
     */
    protected Bitmap createScaledBitmap(byte[] data, int rotate) {
        if (getTargetOutputPictureWidth() <= 0 && getTargetOutputPictureHeight() <= 0) {
            // With no target on either axis the JPEG is decoded at full size.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        else {
            BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
            // The bounds pass reads only the dimensions into outWidth and outHeight without
            // allocating pixels.
            scaledOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, scaledOptions);

            // Example: a 4000x3000 JPEG with rotate 90 and target 1080x1920 gives max(1920/4000,
            // 1080/3000) = 0.48, so the final scaled size is 1920x1440.
            int[] widthHeight = calculateCroppedAspectRatio(scaledOptions.outWidth, scaledOptions.outHeight, rotate);
            scaledOptions.inJustDecodeBounds = false;
            // For the same example this yields 2, so the decoder loads about 2000x1500 instead of
            // the full frame; the decoder treats a value of 1 or less as no subsampling.
            scaledOptions.inSampleSize = calculateSampleSize(scaledOptions.outWidth, scaledOptions.outHeight, getTargetOutputPictureWidth(), getTargetOutputPictureHeight(), rotate);

            Bitmap unscaledBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, scaledOptions);
            // The subsampled bitmap is stretched to the exact size from
            // calculateCroppedAspectRatio, 1920x1440 in the example.
            return Bitmap.createScaledBitmap(unscaledBitmap, widthHeight[0], widthHeight[1], true);
        }
    }

    /**
     * Create a bitmap that's properly rotated and flipped so that it's ready to be displayed in the UI
     *
     * @param rotate The natural rotation for this bitmap image
     * @param flip If the bitmap should be flipped horizontally
     * @param natural The base bitmap we'll rotate and flip
     * @return The rotated, flipped bitmap.
     */
    protected Bitmap createRotatedAndFlippedBitmap(int rotate, boolean flip, Bitmap natural) {
        BBLog.debug(TAG, Log.DEBUG, "rotating bitmap: rotate = " + rotate + ", flip = " + flip);
        Matrix matrix = new Matrix();
        // 180 degrees is set about the origin and other angles about the centre. A 90 or 270
        // rotation swaps width and height, so the 1920x1440 example becomes 1440x1920.
        if (rotate == 180) {
            matrix.setRotate(rotate);
        }
        else {
            matrix.setRotate(rotate, natural.getWidth() / 2.0f, natural.getHeight() / 2.0f);
        }

        if (flip) {
            // Applied after the rotation, so the mirror is horizontal in the final displayed
            // frame.
            matrix.postScale(-1.0f, 1.0f);
        }

        return Bitmap.createBitmap(natural, 0, 0, natural.getWidth(), natural.getHeight(), matrix, true);
    }

    /**
     * Crops the bitmap if called for
     *
     * @param source The base bitmap from which we'll crop from
     * @return The cropped bitmap
     */
    private Bitmap createCroppedBitmap(Bitmap source) {
        Bitmap dest;
        // Crops only when both target sides are positive; otherwise the bitmap is copied at its
        // own size.
        if (getTargetOutputPictureWidth() > 0 && getTargetOutputPictureHeight() > 0) {
            dest = Bitmap.createBitmap(getTargetOutputPictureWidth(), getTargetOutputPictureHeight(), source.getConfig());
        }
        else {
            dest = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        }

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Canvas canvas = new Canvas(dest);
        if (getTargetOutputPictureWidth() > 0 && getTargetOutputPictureHeight() > 0) {
            // Centres the source with integer offsets; a larger source gets negative offsets that
            // cut off equal margins. For 1440x1920 into 1080x1920: x = (1080 - 1440) / 2 = -180
            // and y = 0. Because the scale step used the larger ratio, the source covers the
            // target apart from rounding.
            canvas.drawBitmap(source, (getTargetOutputPictureWidth() - source.getWidth()) / 2, (getTargetOutputPictureHeight() - source.getHeight()) / 2, paint);
        }
        else {
            canvas.drawBitmap(source, 0, 0, paint);
        }

        return dest;
    }

    private Bitmap createOverlayBitmap(Bitmap source) {
        if (getOverlayBitmap() != null) {
            float targetMultiplier = 1;
            // The factor converts overlay coordinates from target units to output pixels. Example:
            // output height 1920 with target height 960 gives 2, so left 10, top 20 maps to (20,
            // 40). When the picture was cropped to the target height the factor is 1.
            if (getTargetOutputPictureHeight() > 0) {
                targetMultiplier = (float)source.getHeight() / (float)getTargetOutputPictureHeight();
            }

            // ARGB_8888 keeps the overlay's transparency when it is drawn over the picture.
            Bitmap dest = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dest);

            Point pos = new Point((int)((float)getOverlayLeft() * targetMultiplier), (int)((float)getOverlayTop() * targetMultiplier));

            // A zero size is replaced with the picture's size and stored in the field, so later
            // captures keep that size instead of 0.
            if (getOverlayWidth() == 0) {
                setOverlayWidth(source.getWidth());
            }

            if (getOverlayHeight() == 0) {
                setOverlayHeight(source.getHeight());
            }

            Point size = new Point((int)((float)getOverlayWidth() * targetMultiplier), (int)((float)getOverlayHeight() * targetMultiplier));
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            // The picture is drawn first, unchanged, then the overlay is stretched into its
            // rectangle on top.
            canvas.drawBitmap(source, null, new Rect(0, 0, source.getWidth(), source.getHeight()), paint);
            canvas.drawBitmap(getOverlayBitmap(), null, new Rect(pos.x, pos.y, pos.x + size.x, pos.y + size.y), paint);

            return dest;
        }
        else {
            return source;
        }
    }

    /**
     * Given the original aspect ratio width, height, and the target aspect ratio we wish to end up
     * using calculate what the actual scaled aspect ratio would be for the inScaled
     * @param origWidth The original bitmap width
     * @param origHeight The original bitmap height
     * @param rotate The rotation situation of the bitmap, important because sometimes we're computing rotated images
     * @return the scaled width and height
     */
    public int[] calculateCroppedAspectRatio(int origWidth, int origHeight, int rotate)
    {
        float scaleFactor = 1f;
        // Without both target sides the scale stays 1 and the original size is returned.
        if (getTargetOutputPictureHeight() > 0 && getTargetOutputPictureWidth() > 0) {
            // The larger of the two ratios makes both scaled sides reach at least the target, so
            // the later centre crop never leaves empty borders; it can also scale up.
            if (rotate != 90 && rotate != 270) {
                scaleFactor = Math.max((float)getTargetOutputPictureWidth() / (float)origWidth, (float)getTargetOutputPictureHeight() / (float)origHeight);
            }
            else {
                // For 90 and 270 the target sides are swapped, because the unrotated frame's width
                // becomes the picture's height after rotation.
                scaleFactor = Math.max((float)getTargetOutputPictureHeight() / (float)origWidth, (float)getTargetOutputPictureWidth() / (float)origHeight);
            }
        }

        // The int casts truncate, so a side can end up one pixel below the exact product.
        int[] retval = new int[2];
        retval[0] = (int)(scaleFactor * origWidth);
        retval[1] = (int)(scaleFactor * origHeight);
        return retval;
    }

    /**
     * Given a source height, width, and a target height, width and their rotation calculate the
     * proper in sample size to set in the BitmapFactory.Options.inSampleSize
     *
     * @param srcWidth The source image width
     * @param srcHeight the source image height
     * @param dstWidth the destination image width, which is rotated from the source image
     * @param dstHeight the destination image height, which is rotated from the source image
     * @param rotate the rotation of the image
     * @return the sample size
     */
    protected static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int rotate) {
        // A missing target side is replaced with the source side, giving a ratio of 1 on that
        // axis.
        if (dstWidth <= 0) {
            dstWidth = srcWidth;
        }

        if (dstHeight <= 0) {
            dstHeight = srcHeight;
        }

        // Swapped so the target is compared with the unrotated frame; in the 4000x3000 example,
        // 1080x1920 becomes 1920x1080.
        if (rotate == 90 || rotate == 270) {
            int temp = dstHeight;
            dstHeight = dstWidth;
            dstWidth = temp;
        }

        final float srcAspect = (float)srcWidth / (float)srcHeight;
        final float dstAspect = (float)dstWidth / (float)dstHeight;

        // The side that limits the fit decides the factor: 4000/3000 = 1.33 is below 1920/1080 =
        // 1.78, so the width gives 4000/1920 = 2.08, truncated to 2.
        if (srcAspect < dstAspect) {
            return (int)((float)srcWidth / (float)dstWidth);
        } else {
            return (int)((float)srcHeight / (float)dstHeight);
        }
    }

    /**
     * Determine if the device default orientation is landscape
     *
     * @return <code>true</code> If the device default orientation is landscape, <code>false</code> otherwise
     */
    protected static boolean isLandscapeDefault(Display display) {
        // Catch inverse-portrait and inverse-landscape devices
        int rotation = display.getRotation();

        // Now test the physical dimensions
        int width = display.getWidth();
        // At rotation 0 or 180 the reported size follows the natural orientation, while at 90 or
        // 270 it is swapped; both cases test for wider than tall in the natural orientation.
        int height = display.getHeight();
        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (width > height) return true;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                // Example: a landscape-native tablet held in portrait reports rotation 90 with
                // width below height, so this returns true.
                if (width < height) return true;
                break;
        }

        // Square displays and natural-portrait devices return false, so no 90-degree compensation
        // is applied.
        return false;
    }
}
