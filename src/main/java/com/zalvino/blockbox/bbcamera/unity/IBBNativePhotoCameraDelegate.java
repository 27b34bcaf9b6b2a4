package com.zalvino.blockbox.bbcamera.unity;

/**
 * Callback notified when a photo capture has completed, either with success or failure.
 */
public interface IBBNativePhotoCameraDelegate
{
	/**
	 * Called when the photo capture is completed.
	 * @param picturePath the path of the output picture
	 * @param errorCode the result code, 0 on success
	 * @param errorMessage the result message
	 */
	public void onPhotoTaken(String picturePath, int errorCode, String errorMessage);
}
