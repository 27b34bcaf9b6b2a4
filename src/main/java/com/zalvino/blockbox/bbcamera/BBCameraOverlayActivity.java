/*
 * Camera screen that runs the parent's whole onCreate sequence unchanged. It adds fields for an
 * overlay image view, its file or path, and its position and size.
 */
package com.zalvino.blockbox.bbcamera;

import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;

public class BBCameraOverlayActivity extends BBCameraActivity {
	/**
	 * A separate name keeps the inherited static TAG untouched.
	 */
	protected static final String TAG2 = BBCameraOverlayActivity.class.getSimpleName();
	
	protected ImageView mOverlayImageView;

	protected File mOverlayFile;
	protected String mOverlayFilePath;
	protected int mOverlayTop;
	protected int mOverlayLeft;
	protected int mOverlayWidth;
	protected int mOverlayHeight;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getIntent();
    }

}
