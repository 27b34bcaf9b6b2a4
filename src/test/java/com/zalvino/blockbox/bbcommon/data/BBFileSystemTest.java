/*
 * Robolectric test that writes text to internal, cache and external storage under the same
 * relative path and reads each file back. It also copies an asset file into internal storage, then
 * copies one image file into the gallery under image, audio and video names. External storage is
 * marked mounted first, because the external write and the gallery copies use it. Each gallery
 * copy must land in the DCIM directory byte for byte and send one media-scanner broadcast.
 */
package com.zalvino.blockbox.bbcommon.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.zalvino.blockbox.bbcommon.data.unity.BBFileSystemUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
// the gallery copy decodes the image, which needs the native graphics
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BBFileSystemTest {

	@Test
	public void filesGoToEachStorageAndTheGallery() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The same name is used in three storages, so each read returning its own text shows the
		// storages are kept apart.
		assertTrue(BBFileSystem.writeTextFileToInternalStorage(app, "notes/a.txt", new StringBuilder("internal"), true, false));
		assertTrue(BBFileSystem.writeTextFileToCacheStorage(app, "notes/a.txt", new StringBuilder("cache"), true, false));
		assertTrue(BBFileSystem.writeTextFileToExternalStorage(app, "notes/a.txt", new StringBuilder("external"), true, false));
		assertEquals("internal", BBFileSystem.readTextFileFromInternalStorage(app, "notes/a.txt").toString());
		assertEquals("cache", BBFileSystem.readTextFileFromCacheStorage(app, "notes/a.txt").toString());
		assertEquals("external", BBFileSystem.readTextFileFromExternalStorage(app, "notes/a.txt").toString());
		// Checks that a line break survives the write and the read.
		assertTrue(BBFileSystem.writeTextFileToCacheStorage(app, "notes/b.txt", new StringBuilder("one\ntwo"), true, false));
		assertEquals("one\ntwo", BBFileSystem.readTextFileFromCacheStorage(app, "notes/b.txt").toString());

		String copied = BBFileSystem.copyAssetsFileToInternalStorage("mapping_1.json", "language/", "copied", app);
		// The copy lands in a folder named by the third argument under getFilesDir and keeps the
		// asset's file name; its absolute path is returned.
		assertEquals(new File(app.getFilesDir(), "copied/mapping_1.json").getAbsolutePath(), copied);
		assertTrue(BBFileSystem.readTextFile(new File(copied)).toString().contains("elementsToLanguageElements"));

		// a red 1x1 PNG
		byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABAQMAAAAl21bKAAAAA1BMVEX/AAAZ4gk3AAAACklEQVQI12NgAAAAAgAB4iG8MwAAAABJRU5ErkJggg==");
		File media = new File(app.getFilesDir(), "media.png");
		Files.write(media.toPath(), png);
		// The same bytes go out under three names and extensions, and each copy must keep them
		// unchanged.
		BBFileSystemUnity.copyImageFileToImageGallery(media.getAbsolutePath(), "photo.png");
		BBFileSystemUnity.copyAudioFileToGallery(media.getAbsolutePath(), "sound.mp3");
		BBFileSystemUnity.copyVideoFileToGallery(media.getAbsolutePath(), "film.mp4");
		// The audio and video copies also land in DCIM, as the loop asserts.
		File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		for (String name : new String[] {"photo.png", "sound.mp3", "film.mp4"}) {
			assertArrayEquals(name, png, Files.readAllBytes(new File(gallery, name).toPath()));
		}
		// Exactly one scan broadcast is expected for each of the three copied files.
		assertEquals(3, shadowOf(app).getBroadcastIntents().stream()
				.filter(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())).count());
	}
}
