/*
 * Robolectric tests of the Unity photo camera flow. The bridge starts BBNativePhotoCamera from the
 * activity standing in for Unity, and that activity starts BBNativePhotoCameraActivity for a
 * result. The outcome reaches Unity as a message printed to standard output, which the tests
 * capture. setUp registers one back camera, sets UnityPlayer.currentActivity and attaches a
 * delegate naming the Game object and its OnPhoto method. tearDown clears the cameras, the current
 * activity and the static BBNativePhotoCamera.Instance so that each test starts fresh. shoot
 * builds each activity by hand, since Robolectric does not launch started activities itself.
 */
package com.zalvino.blockbox.bbcamera.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayer;
import com.zalvino.blockbox.unity.BBNativePhotoCameraBridge;
import com.zalvino.blockbox.unity.IBBNativePhotoCameraDelegateBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class BBNativePhotoCameraTest {

	private Application app;
	private Activity unity;
	private File photo;
	/**
	 * A new bridge is made for each test instance, and setUp gives it its delegate.
	 */
	private final BBNativePhotoCameraBridge bridge = new BBNativePhotoCameraBridge();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		unity = Robolectric.buildActivity(Activity.class).setup().get();
		// The bridge starts its activity from UnityPlayer.currentActivity, so the plain activity
		// built above plays Unity's part.
		UnityPlayer.currentActivity = unity;
		IBBNativePhotoCameraDelegateBridge delegate = new IBBNativePhotoCameraDelegateBridge();
		delegate.setUnityObject("Game");
		delegate.setUnityMethodOnPictureTaken("OnPhoto");
		bridge.setNativePhotoCameraDelegate(delegate);
		photo = new File(app.getFilesDir(), "photo.jpg");
	}

	@After
	public void tearDown() {
		ShadowCamera.clearCameraInfo();
		UnityPlayer.currentActivity = null;
		BBNativePhotoCamera.Instance = null;
	}

	/** Opens the camera from the bridge as Unity does, lets the user act on the screen and returns what Unity was sent. */
	private String shoot(Runnable open, Consumer<BBNativePhotoCameraActivity> user) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Unity messages land on System.out here. The autoflush flag makes sure printed holds them
		// when it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			open.run();
			// The bridge only records an intent on the unity activity; building that intent here
			// runs the first step of the flow.
			BBNativePhotoCamera trampoline = Robolectric.buildActivity(BBNativePhotoCamera.class, shadowOf(unity).getNextStartedActivity()).setup().get();
			// Advances the main looper by 500 ms so that delayed work in the trampoline runs
			// before its started-for-result intent is read.
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			IntentForResult started = shadowOf(trampoline).getNextStartedActivityForResult();
			BBNativePhotoCameraActivity camera = Robolectric.buildActivity(BBNativePhotoCameraActivity.class, started.intent).setup().get();
			user.accept(camera);
			assertTrue(camera.isFinishing());
			// Robolectric does not route results between activities, so the camera's result code
			// and intent are handed back by hand. The trampoline then reports to Unity and
			// finishes.
			shadowOf(trampoline).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
			assertTrue(trampoline.isFinishing());
		} finally {
			// stdout is restored in finally so that a failed assertion does not leave it captured
			// for later tests.
			System.setOut(out);
		}
		return printed.toString();
	}

	private void assertJpeg() throws Exception {
		byte[] jpeg = Files.readAllBytes(photo.toPath());
		assertEquals(0xFF, jpeg[0] & 0xFF);
		assertEquals(0xD8, jpeg[1] & 0xFF);
	}

	@Test
	public void photoFromBridgeIsWrittenAndReported() throws Exception {
		String printed = shoot(() -> bridge.OpenNativePhotoCamera(photo.getPath(), 0, 0, true, true),
				camera -> camera.mBtnTakePicture.performClick());

		// The message has the form path;code;status. A taken photo reports its absolute path, code
		// 0 and Success.
		assertTrue(printed, printed.contains("UnitySendMessage Game.OnPhoto(" + photo.getAbsolutePath() + ";0;Success)"));
		assertJpeg();
	}

	@Test
	public void photoWithOverlayFromBridgeIsWrittenAndReported() throws Exception {
		File overlay = new File(app.getFilesDir(), "overlay.png");
		try (FileOutputStream out = new FileOutputStream(overlay)) {
			Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// 80 and 60 are the width and height the written picture must have, as asserted after the
		// shot.
		String printed = shoot(() -> bridge.OpenNativePhotoCameraWithOverlay(photo.getPath(), 80, 60, true, false, overlay.getPath(), 5, 10, 20, 10),
				camera -> {
					assertNotNull(camera.mCamera.getOverlayBitmap());
					assertEquals(10, camera.mCamera.getOverlayLeft());
					camera.mBtnTakePicture.performClick();
				});

		assertTrue(printed, printed.contains("UnitySendMessage Game.OnPhoto(" + photo.getAbsolutePath() + ";0;Success)"));
		assertJpeg();
		Bitmap written = android.graphics.BitmapFactory.decodeFile(photo.getPath());
		// Comparing both sizes as one string puts both of them in any failure message.
		assertEquals(80 + "x" + 60, written.getWidth() + "x" + written.getHeight());
	}

	@Test
	public void cancelSendsTheCancelCodeAndResetDropsTheCamera() {
		String printed = shoot(() -> bridge.OpenNativePhotoCamera(photo.getPath(), 0, 0, true, true),
				camera -> camera.mBtnCancel.performClick());

		// A cancel reports code -408 with the path as it was passed in.
		assertTrue(printed, printed.contains("UnitySendMessage Game.OnPhoto(" + photo.getPath() + ";-408;Cancelled)"));
		// Reset must drop both the static instance and the delegate.
		bridge.Reset();
		assertNull(BBNativePhotoCamera.Instance);
		assertNull(bridge.getNativePhotoCameraDelegate());
	}

	@Test
	public void everyButtonShowsItsNormalAndPressedImage() {
		// Built directly with only the output path, skipping the bridge, since this test checks
		// only button images.
		BBNativePhotoCameraActivity camera = Robolectric.buildActivity(BBNativePhotoCameraActivity.class,
				new Intent(app, BBNativePhotoCameraActivity.class).putExtra("outputFilePath", photo.getPath())).setup().get();

		for (ImageButton button : new ImageButton[] {camera.mBtnTakePicture, camera.mBtnCancel, camera.mBtnSwitchCamera}) {
			StateListDrawable states = (StateListDrawable) button.getDrawable();
			// Checks the pressed state and the default empty state; each must resolve to a bitmap
			// drawable that holds a bitmap.
			for (int[] state : new int[][] {{android.R.attr.state_pressed}, {}}) {
				states.setState(state);
				assertNotNull(((BitmapDrawable) states.getCurrent()).getBitmap());
			}
		}
	}
}
