/*
 * Host activity that starts BBNativeVideoRecorderActivity with the recording settings as intent
 * extras. It passes the returned file path, error code and message to a registered delegate.
 * onCreate publishes the instance in the static Instance field, and reset clears both that field
 * and the delegate. The activity finishes itself after any result arrives.
 */
package com.zalvino.blockbox.bbvideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BBNativeVideoRecorder extends Activity {

	protected IBBNativeVideoRecorderDelegate mNativeVideoRecorderDelegate;

	public IBBNativeVideoRecorderDelegate getNativeVideoRecorderDelegate() {
		return mNativeVideoRecorderDelegate;
	}

	public void setNativeVideoRecorderDelegate(IBBNativeVideoRecorderDelegate mNativeVideoRecorderDelegate) {
		this.mNativeVideoRecorderDelegate = mNativeVideoRecorderDelegate;
	}

	/**
	 * Set in onCreate and cleared in reset; it holds the most recently created activity.
	 */
	public static BBNativeVideoRecorder Instance;

	@Override public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		BBNativeVideoRecorder.Instance = this;
	}

    /**
     * Request code matched in onActivityResult to recognise the recorder's result.
     */
    static final int REQUEST_VIDEO_CAPTURE = 1;
	
	/**
	 * The outcome comes back through onActivityResult, which reports it only if a delegate is set
	 * by then.
	 */
	public void OpenNativeVideoPlayer(String outputFolderPath, String outputFileName, double maxVideoDuration, int requestVideoWidth, int requestVideoHeight, boolean highQuality) {
		Intent takeVideoIntent = new Intent(this, BBNativeVideoRecorderActivity.class);
		takeVideoIntent.putExtra("outputFolderPath", outputFolderPath);
		takeVideoIntent.putExtra("outputFileName", outputFileName);
		takeVideoIntent.putExtra("maxVideoDuration", maxVideoDuration);
		takeVideoIntent.putExtra("requestVideoWidth", requestVideoWidth);
		takeVideoIntent.putExtra("requestVideoHeight", requestVideoHeight);
		takeVideoIntent.putExtra("highQuality", highQuality);
		startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
	}
	
    /**
     * Clears the delegate and the static Instance but leaves the activity running. System.gc only
     * requests a collection.
     */
    public void reset() {
    	mNativeVideoRecorderDelegate = null;
    	BBNativeVideoRecorder.Instance = null;
		System.gc();
    }

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Other request codes reach no delegate; the activity still finishes
		// below.
		if (requestCode == REQUEST_VIDEO_CAPTURE) {
			String outputFilePath = null;
			int errorCode = 0;
			String errorMessage = null;

			// On a failure result, missing extras fall back to the generic recorder error code and
			// to a message naming the result code. For example, a cancel (result 0) with no data
			// yields "Received result code from activity = 0".
			if(resultCode != Activity.RESULT_OK){

				if(data != null && data.hasExtra("errorCode")){
					errorCode = data.getIntExtra("errorCode", BBNativeVideoRecorderActivity.ERROR_CODE_VIDEORECORDERERROR);
				}else{
					errorCode = BBNativeVideoRecorderActivity.ERROR_CODE_VIDEORECORDERERROR;
				}

				if(data != null && data.hasExtra("errorMessage")){
					errorMessage = data.getStringExtra("errorMessage");
				}else{
					errorMessage = "Received result code from activity = " + resultCode;
				}

			}else{
				//ok
				if(data.hasExtra("errorCode")){
					errorCode = data.getIntExtra("errorCode", BBNativeVideoRecorderActivity.ERROR_CODE_VIDEORECORDERERROR);
				}else{
					errorCode = BBNativeVideoRecorderActivity.ERROR_CODE_VIDEORECORDERERROR;
				}

				if(data.hasExtra("errorMessage")){
					errorMessage = data.getStringExtra("errorMessage");
				}else{
					// An OK result without a message reports an empty string rather than null.
					errorMessage="";
				}

				// outputFilePath stays null when this extra is absent, so the delegate gets null
				// even for an OK result.
				if(data.hasExtra("outputFilePath")){
					outputFilePath = data.getStringExtra("outputFilePath");
				}
			}

			if(mNativeVideoRecorderDelegate != null){
				mNativeVideoRecorderDelegate.onVideoRecorded(outputFilePath, errorCode, errorMessage);		
			}
		}

		// Runs for every request code, so this activity closes after each result.
		finish();
	}
}
