package com.zalvino.blockbox.bbcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalvino.blockbox.bbcommon.log.BBLog;

import java.io.IOException;

/**
 * Blockbox camera preview surface view
 *
 */
@SuppressLint("ViewConstructor")
public class BBCameraPreview extends ViewGroup implements SurfaceHolder.Callback {

	protected final static String TAG = BBCameraPreview.class.getSimpleName();
	
	// colors for the crop mask
	int maskColor = Color.argb(175, 0, 0, 0);
	
	// current activity
	protected Activity mActivity; 
	
	// the camera
	protected Camera mCamera;
	
	// pictures targeted to be taken by the camera
	protected Integer mTargetOutputPictureWidth ;
	protected Integer mTargetOutputPictureHeight ;
	
	// the target output aspect ratio (width / height)
	protected float targetRatio;
	
	// the size of the pictures taken by the camera
	protected Camera.Size pictureSize;
	// the surface view used on the preview
	protected SurfaceView previewSurfaceView;
	// the size of the preview
	protected Camera.Size previewSize;

	// the ID of the camera 
	protected int cameraId = 0;
	protected SurfaceHolder mHolder;

	// display orientation of the camera
	protected int displayOrientation = 0;
	
	// indicates whether we require cropping mask
	protected boolean drawOverlayMask;
	// indicates whether we require overlay
	protected boolean drawOverlayPicture;
	// the view used to draw the cropping mask
	protected FrameLayout maskA ;
	// the view used to draw the cropping mask
	protected FrameLayout maskB ;
	// the overlay bitmap picture 
	protected Bitmap mOverlayBitmapPicture ;	
	// the overlay pictures coordinates and size (width=0 or height=0 means full width/height)
	protected int mOverlayTop, mOverlayLeft, mOverlayWidth, mOverlayHeight;
	// the view used to draw the overlay picture 
	protected ImageView overlayViewPicture;

	// the last laid out view size
	int width;
	int height;
	
	public BBCameraPreview(Activity activity, Camera camera, int cameraId) {
		this(activity, camera, cameraId, 0, 0, null, 0, 0, 0, 0);
	}
	/**
	 * Initializes the camera preview
	 * @param activity the current activity on which to display the preview
	 * @param camera the camera object that will send video feed
	 * @param cameraId the Id of the camera from which to fetch the preview
	 */
	public BBCameraPreview(Activity activity, Camera camera, int cameraId, 
			Bitmap overlayBitmapPicture, int overlayTop, int overlayLeft, int overlayWidth, int overlayHeight ) {
		this( activity, camera, cameraId, 0, 0, overlayBitmapPicture, overlayTop, overlayLeft, overlayWidth, overlayHeight) ;
	}
	
	/**
	 * Initializes the camera preview
	 * @param activity the current activity on which to display the preview
	 * @param camera the camera object that will send video feed
	 * @param cameraId the Id of the camera from which to fetch the preview
	 */
	public BBCameraPreview(Activity activity, Camera camera, int cameraId, int targetOutputPictureWidth, int targetOutputPictureHeight ){
		this(activity, camera, cameraId, targetOutputPictureWidth, targetOutputPictureHeight, null, 0, 0, 0, 0);
	}
	
	/**
	 * Initializes the camera preview
	 * @param activity the current activity on which to display the preview
	 * @param camera the camera object that will send video feed
	 * @param cameraId the Id of the camera from which to fetch the preview
	 * @param overlayTop overlay top coordinate
	 * @param overlayLeft overlay left coordinate
	 * @param overlayWidth overlay width
	 * @param overlayHeight overlay height
	 */
	public BBCameraPreview(Activity activity, Camera camera, int cameraId, int targetOutputPictureWidth, int targetOutputPictureHeight, 
			Bitmap overlayBitmapPicture, int overlayTop, int overlayLeft, int overlayWidth, int overlayHeight) {
		super(activity);
		
		// just in case, remove any views
		removeAllViews();
		
		// store current params
		mActivity = activity;
		this.cameraId = cameraId;
		mCamera = camera;

		// Always non-null, because they are boxed from int parameters; layoutOverlays unboxes them
		// without a null check.
		mTargetOutputPictureWidth = targetOutputPictureWidth;
		mTargetOutputPictureHeight = targetOutputPictureHeight;
		
		mOverlayBitmapPicture = overlayBitmapPicture; 
		mOverlayTop = overlayTop; 
		mOverlayLeft = overlayLeft;
		mOverlayWidth = overlayWidth; 
		mOverlayHeight = overlayHeight;
		
		// do draw overlay picture?
		if( mOverlayBitmapPicture != null) {
			drawOverlayPicture = true;
		} else {
			drawOverlayPicture = false;
		}
		
		// do draw overlay cropping mask?
		if( targetOutputPictureWidth != 0 && targetOutputPictureHeight != 0) {
			// Only set when both target sizes are nonzero, so the division never sees a zero
			// height; otherwise targetRatio stays 0 and is never read, because no mask is drawn. A
			// 1000x1000 target gives 1.0.
			targetRatio = (float) targetOutputPictureWidth / (float)targetOutputPictureHeight;
			drawOverlayMask = true;
		} else {
			drawOverlayMask = false;
		}
		
		// Create the preview surface view
		initSurfaceView(mActivity);
		
		// add the first mask
		if( drawOverlayMask) {
			// Children draw in the order they are added, so the masks and overlay, added after the
			// surface view, appear over the preview, with the overlay between the two masks.
			maskA = new FrameLayout(activity);
			maskA.setBackgroundColor(maskColor);
			this.addView(maskA);			
		}
		
		// add the picture overlay image
		if(drawOverlayPicture) {
			overlayViewPicture = new ImageView(activity);
			overlayViewPicture.setImageBitmap(overlayBitmapPicture);
			overlayViewPicture.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(overlayViewPicture);
		}
		
		// add the second mask
		if( drawOverlayMask) {
			maskB = new FrameLayout(activity);
			maskB.setBackgroundColor(maskColor);
			this.addView(maskB);			
		}
		
		
	}

	/**
	 * Call this procedure to actively destroy this instance
	 */
	public void Destroy() {
    	// Masks are emptied and views removed before the fields are cleared, so no child still
    	// points back to this view or its activity.
    	if(maskA != null) {
    		unbindDrawables( maskA);
    		maskA.removeAllViews();
    	}
    	
    	if(maskB != null) {
    		unbindDrawables( maskB);
    		maskB.removeAllViews();
    	}

    	if(overlayViewPicture != null) {
    		unbindDrawables(overlayViewPicture);
    	}
    	
    	removeAllViews();
    	
		// remove reference to objects so that GC can collect them
		maskA = null;
		maskB = null;
		overlayViewPicture = null;
		
		mActivity = null;
		mCamera = null;
		mOverlayBitmapPicture = null;
	}	

	
    /**
     * Releases the drawables of a view and its children
     * @param view
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            // The background drawable holds a callback to its view; clearing it lets the view be
            // collected even if the drawable is still referenced elsewhere.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup  ) {
            // Children are released before the group is emptied; removing first would leave
            // nothing to visit.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }	
	
	/**
	 * Init the Preview surface view
	 * @param context
	 */
	protected void initSurfaceView(Context context) {
		
		previewSurfaceView = new SurfaceView(context);
		this.addView(previewSurfaceView );

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = previewSurfaceView.getHolder();
		mHolder.addCallback(this);
		// Older Android versions require this type for a camera preview surface; newer ones set it
		// themselves and ignore the call.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	

	/**
	 * Called with the camera preview is created 
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// setCameraDisplayOrientation reads mActivity, which is null after Destroy; the resulting
		// exception is logged by the generic catch and the preview is not started.
		try {
			// Set Camera display orientation accordingly
			setCameraDisplayOrientation() ;
			
		    // The Surface has been created, now tell the camera where to draw the preview.
			if (mCamera != null) {
				// The display must be attached before startPreview, or no frames are shown.
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			}
		} catch (IOException e) {
			BBLog.error(TAG, "IO exception setting camera preview", e);
		} catch (Exception e) {
			BBLog.error(TAG, "Exception setting camera preview", e);
		}
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Called when the preview needs to be changed (NOTE: called automatically)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		if (mHolder.getSurface() == null){
	        // preview surface does not exist
			return;
	    }

	    // stop preview before making changes
	    try {
	        // Preview size and parameters cannot be changed while the preview is running, so it is
	        // stopped first; a failure here is logged and the restart is still attempted.
	        if (mCamera != null) mCamera.stopPreview();
	    } catch (Exception e){
			BBLog.error(TAG, "Exception stopping camera preview", e);
			// ignore: tried to stop a non-existent preview
	    }

	    // set preview size and make any resize, rotate or reformatting changes here
	    // start preview with new settings
	    try {
	        if( mCamera != null) {
				
	        	// Set Camera display orientation accordingly
				setCameraDisplayOrientation() ;
				
		        mCamera.setPreviewDisplay(mHolder);
		        // Grab the camera params
				Camera.Parameters parameters = mCamera.getParameters();
				// get the picture and preview sizes
				previewSize = getBestPreviewSize(w, h, parameters);
				// Sized from the surface dimensions, so captured pictures are at least as large as
				// what is shown whenever such a size exists.
				pictureSize = getSmallestPictureSize(w, h, parameters) ;
				// make sure we take the smallest picture that is big enough to crop what is required
				if(previewSize != null){
					parameters.setPreviewSize(previewSize.width, previewSize.height);
				}
				if(pictureSize != null){
					parameters.setPictureSize(pictureSize.width, pictureSize.height);
				}
				parameters.setPictureFormat( ImageFormat.JPEG );
				//set parameters to the camera
				mCamera.setParameters(parameters);
		        // start preview with new settings
		        mCamera.startPreview();
	        }

	    } catch (Exception e){
			BBLog.error(TAG, "Exception starting camera preview", e);
	    }
	    
	}
    
	@Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        final int width  = resolveSize( getSuggestedMinimumWidth(),  widthMeasureSpec  );
        final int height = resolveSize( getSuggestedMinimumHeight(), heightMeasureSpec );
        setMeasuredDimension( width, height );
        
        // previewSize is recomputed for the measured size so the next layout uses a preview that
        // fits the new dimensions.
        if( mCamera != null ) {
			// Grab the camera params
			Camera.Parameters parameters = mCamera.getParameters();
			// get the preview size
			previewSize = getBestPreviewSize(width, height, parameters);
		}
    }
	
	/**
	 * Layout the view and namely the ones defined by this class
	 */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();

        // Children are only repositioned when the bounds change; width and height keep the last
        // laid-out size.
        if (changed && childCount > 0) {
        	
        	
        	// get view width
           width = r - l;
           // get view height
           height = b - t;
            
           // view aspect ratio
           double viewRatio = (double) width / height;
            
           BBLog.debug(TAG, 10, "View size: " + width + "x" + height + ", ratio: " + viewRatio);
            
           int previewWidth = width;
           int previewHeight = height;
           
           // preview size
           if( previewSize == null && mCamera != null) {
 			   // Grab the camera params
 			   Camera.Parameters parameters = mCamera.getParameters();
 			   // get the preview size
 			   previewSize = getBestPreviewSize(width, height, parameters);
           }
           
           // preview surface width and height:
           // scale the view to the preview size - since they know the preview size, implied 
           // scaling due to aspect ratio will preserve aspect ratio in the view
           if(previewSize != null) {
				previewWidth = previewSize.width;
				previewHeight = previewSize.height;
           }
           
           // calculate new height to preserve aspect ratio
           // the ratio between the view preview in relation to the preview size multiplied by view dimensions
           setCameraDisplayOrientation() ;
           double previewRatio = (double) previewWidth / previewHeight;
           // Camera sizes are given in the sensor's landscape orientation, so when the display is
           // turned a quarter turn the on-screen ratio is height over width.
           if( displayOrientation == 90 || displayOrientation == 270 ) {
        	   previewRatio = (double) previewHeight / previewWidth;
           }
           
           BBLog.debug(TAG, 10, "Preview size: " + previewWidth + "x" + previewHeight + ", ratio: " + previewRatio);
           
           
           // Example: a 1080x1800 view (ratio 0.6) with a 1920x1080 preview turned 90 degrees
           // (ratio 0.5625) takes this branch; layoutWidth = 1800 * 0.5625 = 1012, left = 34,
           // right = 1046, so the preview is centred with bars at the sides.
           if( previewRatio < viewRatio ) {
	           // width will have to be larger - less horizontal than vertical - add space to sides 
               int layoutWidth = (int) (height * previewRatio);
               int layoutLeft = (width - layoutWidth) / 2;
               int layoutRight = (width + layoutWidth) / 2;
               previewSurfaceView.layout(layoutLeft, 0, layoutRight, height );
               BBLog.debug(TAG, 10, "SurfaceView size: " + layoutWidth + "x" + height + ", ratio: " + (float)layoutWidth/(float)height + " (more vertical - add space to sides)");
               layoutOverlays(layoutLeft , 0, layoutRight, height);
           }
           else {
	           // height will have to be larger - more horizontal than vertical - add space to bottom and top
           	   int layoutHeight = (int) (width  / previewRatio);
               int layoutTop = (height - layoutHeight) / 2;
               int layoutBottom = (height + layoutHeight) / 2;
               previewSurfaceView.layout(0, layoutTop, width, layoutBottom);
               BBLog.debug(TAG, 10, "SurfaceView size: " + width + "x" + layoutHeight + ", ratio: " + (float)width/(float)layoutHeight + " (more horizontal - add space to bottom and top)");
               layoutOverlays(0, layoutTop, width, layoutBottom);
           }
        }
    }
    
    /**
     * Layout the overlay views
     * @param l
     * @param t
     * @param r
     * @param b
     */
    private void layoutOverlays( int l, int t, int r, int b ) {
    
    	// nothing to do
        if( !drawOverlayMask && !drawOverlayPicture)
        	return;
    			
    	int w = r - l;
    	int h = b - t;
    	float areaRatio = (float) w / h;
    	int overlayLeft = 0;
        int overlayTop = 0;
        int overlayWidth = 0;
        int overlayHeight = 0;
        float scale = 1.0f;
        int maskWidth = 0;
        int maskHeight = 0;
    	
		if( drawOverlayMask)  {
	        if(targetRatio < areaRatio) {
		           
		           // width will have to be larger - less horizontal than vertical - add space to sides 
	        	   scale = 1.0f;
	        	   // Example: a 1012x1800 preview area with a 1000x1000 target has targetRatio 1.0,
	        	   // which is not below 0.56, so the other branch runs; here a wide area gets side
	        	   // masks of (w - targetRatio*h)/2 each, leaving a centre strip of the target
	        	   // ratio.
	        	   maskWidth = (int) ((w -  targetRatio * h ) / 2.0f);
	        	   
	               maskA.layout(l, t, l+maskWidth, b);
	               maskB.layout(r-maskWidth, t, r, b);
	               
					if(drawOverlayPicture) {

						// set the absolute position of the overlay relative to the area of the preview
						// the scaling is between the target output picture size and the size of the preview on the screen
						scale = 1.0f;
				        // The unmasked strip is exactly h tall, so scale maps target picture
				        // pixels to screen pixels; a 1000-pixel target shown 1800 tall gives scale
				        // 1.8. With a mask both target sizes are nonzero, so the check always
				        // passes.
				        if(mTargetOutputPictureHeight > 0 ) {
				        	scale = (float) h / (float) mTargetOutputPictureHeight;
	
				        }
	
						// Overlay coordinates are in target picture pixels, measured from the
						// unmasked strip, so the left mask width is added after scaling.
						overlayLeft = (int) (mOverlayLeft * scale ) + l + maskWidth;
						overlayTop = (int) (mOverlayTop* scale ) + t;
				        overlayWidth = (int)(mOverlayWidth * scale);
				        // A zero overlay width or height means filling the unmasked strip in that
				        // direction.
				        if(mOverlayWidth == 0) 
				        	overlayWidth = w - 2* maskWidth;
				        overlayHeight = (int)(mOverlayHeight * scale);
				        if(mOverlayHeight == 0) 
				        	overlayHeight = h; 
				        overlayViewPicture.layout(overlayLeft, overlayTop, overlayLeft+overlayWidth, overlayTop+overlayHeight);
					}						

				    BBLog.debug(TAG, 10, "Size=" + w + "x" + h + ". Horizontal mask from " + l + " to " + (l+maskWidth) 
				    		+ " and from " + (r-maskWidth) + " to " + r);	               
	           }
	           else {
	               // height will have to be larger - more horizontal than vertical - add space to bottom and top

	        	    scale = 1.0f;
				    // In the example above, maskHeight = (1800 - 1012/1.0)/2 = 394, leaving a
				    // 1012x1012 uncovered square in the middle.
				    maskHeight = (int) ((h -  w / targetRatio) / 2.0f) ;
				    maskA.layout(l, t, r, t+maskHeight);
				    maskB.layout(l, b-maskHeight, r, b);
	
					if(drawOverlayPicture) {
						
						// set the absolute position of the overlay relative to the area of the preview
						// the scaling is between the target output picture size and the size of the preview on the screen
						scale = 1.0f;
				        if(mTargetOutputPictureWidth > 0 ) {
				        	// Example: a 1000-wide target shown 1012 wide gives scale 1.012;
				        	// offsets are then taken from below the top mask.
				        	scale = (float) w / (float) mTargetOutputPictureWidth;
	
				        }
	
						overlayLeft = (int) (mOverlayLeft * scale ) + l;
						overlayTop = (int) (mOverlayTop* scale ) + t + maskHeight;
				        overlayWidth = (int)(mOverlayWidth * scale);
				        if(mOverlayWidth == 0) 
				        	overlayWidth = w;
				        overlayHeight = (int)(mOverlayHeight * scale);
				        if(mOverlayHeight == 0) 
				        	overlayHeight = h -  2* maskHeight; 
				        overlayViewPicture.layout(overlayLeft, overlayTop, overlayLeft+overlayWidth, overlayTop+overlayHeight);
					}

				    BBLog.debug(TAG, 10, "Size=" + w + "x" + h + ". Vertical mask from " + t + " to " + (t+maskHeight) 
						    + " and from " + (b-maskHeight) + " to " + b);	               
	           }
	        }
		else if(drawOverlayPicture) {
			
			// without a mask the overlay is placed unscaled relative to the area of the preview
			overlayLeft = mOverlayLeft + l;
			overlayTop = mOverlayTop + t;
	        overlayWidth = mOverlayWidth;
	        if(mOverlayWidth == 0) 
	        	overlayWidth = w;
	        overlayHeight = mOverlayHeight;
	        if(mOverlayHeight == 0) 
	        	overlayHeight = h; 
	        overlayViewPicture.layout(overlayLeft, overlayTop, overlayLeft+overlayWidth, overlayTop+overlayHeight);
		
		}
	}

	
   /**
	 * Returns the largest supported preview size that fits in the container
	 * @param w the width of the container
	 * @param h the height of the container
	 * @param parameters the parameters of the camera that we are setting
	 * @return the camera size
	 */
	protected Camera.Size getBestPreviewSize(int w, int h,
			Camera.Parameters parameters) {
		// Returns null when no supported size fits within w x h; on equal areas the size listed
		// first is kept.
		Camera.Size result = null;

		for ( Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= w && size.height <= h) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea > resultArea)
						result = size;
				}
			}
		}

		return result;
	}

	/**
	 * Returns the smallest supported picture size that is at least as large as the container
	 * @param w the width of the container
	 * @param h the height of the container
	 * @param parameters the parameters of the camera that we are setting
	 * @return the camera size
	 */
	private Camera.Size getSmallestPictureSize(int w, int h,
			Camera.Parameters parameters) {
		Camera.Size result=null;

		// Keeps the smallest area among the sizes that cover w x h, starting from the first listed
		// size, which is kept only if no later size covers the container. Null only
		// if the camera lists no sizes.
		for ( Camera.Size size : parameters.getSupportedPictureSizes()) {
			if (result == null) {
				result = size;
			} else {

				if(size.width>=w && size.height>=h){
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					boolean resultCovers = result.width >= w && result.height >= h;

					if (!resultCovers || newArea < resultArea)

						result = size;					
				}
			}
		}

		return result;
	}	

	/**
	 * Sets the correct orientation for the preview according to the phone screen
	 */
	protected void setCameraDisplayOrientation( ) {
		

		    android.hardware.Camera.CameraInfo info =
		            new android.hardware.Camera.CameraInfo();
		    android.hardware.Camera.getCameraInfo(cameraId, info);
		    int rotation = mActivity.getWindowManager().getDefaultDisplay()
		            .getRotation();
		    // Any rotation value outside the four constants is treated as 0 degrees.
		    int degrees = 0;
		    switch (rotation) {
		        case Surface.ROTATION_0: degrees = 0; break;
		        case Surface.ROTATION_90: degrees = 90; break;
		        case Surface.ROTATION_180: degrees = 180; break;
		        case Surface.ROTATION_270: degrees = 270; break;
		    }

		    int result;
			// Example: a front camera with orientation 270 on an unrotated screen gives
			// (270+0)%360 = 270, mirrored to 90; a back camera with orientation 90 at 90 degrees
			// rotation gives (90-90+360)%360 = 0.
			if( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
		        result = (info.orientation + degrees) % 360;
		        result = (360 - result) % 360;  // compensate the mirror
		    }
		    else { 
		        // Adding 360 keeps the value non-negative before the modulo when degrees exceeds
		        // the sensor orientation.
		        result = (info.orientation - degrees + 360) % 360;
		    }
		  
			displayOrientation = result;
			
		    if(mCamera != null){
		    	mCamera.setDisplayOrientation(displayOrientation);
		    }			
	}	
}
