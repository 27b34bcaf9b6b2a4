package com.zalvino.blockbox.bbcamera;

/**
 * Callback module for the asynchronous camera operations
 *
 */
public interface IBBCameraAsyncCallback {
	
	/**
	 * Called when the preview was created 
	 */
	public void onCameraPreviewCreated();
	
	/**
	 * Called when there was a problem creating the camera preview
	 */
	public void onCameraPreviewCreateFailed( Exception e);

	/**
	 * Called when the camera is released
	 */
	public void onCameraReleased();

}
