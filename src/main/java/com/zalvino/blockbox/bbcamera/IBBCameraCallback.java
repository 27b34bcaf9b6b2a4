package com.zalvino.blockbox.bbcamera;

import java.io.File;

/**
 * Receives the result of a capture: the picture file on success, or the exception that stopped it.
 */
public interface IBBCameraCallback {

	/**
	 * Called when a picture was taken
	 */
	public void onPictureTaken( File pictureFile ) ;
	
	/**
	 * Called when there was an error taking a picture
	 */
	public void onPictureTakenFailure( Exception e ) ;
}
