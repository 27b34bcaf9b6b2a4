/*
 * Lets callers with no Android Context of their own copy image, audio and video files to the
 * gallery. Each static method fetches the Context held by BBUnityReference and passes it to the
 * matching BBFileSystem method that takes a Context. When no Context is set, the copy is skipped
 * and an error is logged, so the caller gets no exception or return value.
 */
package com.zalvino.blockbox.bbcommon.data.unity;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.data.BBFileSystem;
import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;

public class BBFileSystemUnity extends BBFileSystem {
	/**
	 * Tag built from the parent class name, so errors from these methods are logged under the
	 * parent's tag.
	 */
	protected final static String        TAG2      = BBFileSystem.class.getSimpleName();

	public static void copyImageFileToImageGallery(String imgInternalFileName, String imgGalleryFileName) {
		Context currentContext = BBUnityReference.getContext();
		if (currentContext != null) {
			copyImageFileToImageGallery(imgInternalFileName, imgGalleryFileName, currentContext);
		} else {
			BBLog.error(TAG2, "Context not set");
		}
	}

    public static void copyAudioFileToGallery(String audioInternalFileName, String audioGalleryFileName) {
        Context currentContext = BBUnityReference.getContext();
        if (currentContext != null) {
            copyAudioFileToGallery(audioInternalFileName, audioGalleryFileName, currentContext);
        } else {
            BBLog.error(TAG2, "Context not set");
        }
    }

    public static void copyVideoFileToGallery(String videoInternalFileName, String videoGalleryFileName) {
        Context currentContext = BBUnityReference.getContext();
        if (currentContext != null) {
            copyVideoFileToGallery(videoInternalFileName, videoGalleryFileName, currentContext);
        } else {
            BBLog.error(TAG2, "Context not set");
        }
    }
}
