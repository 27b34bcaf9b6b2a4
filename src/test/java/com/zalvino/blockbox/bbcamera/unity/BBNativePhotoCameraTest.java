package com.zalvino.blockbox.bbcamera.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BBNativePhotoCameraTest {

	private Application app;
	private Activity unity;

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
		UnityPlayer.currentActivity = unity;
	}

	@After
	public void tearDown() {
		ShadowCamera.clearCameraInfo();
		UnityPlayer.currentActivity = null;
		BBNativePhotoCamera.Instance = null;
	}

	/** Runs the bridge's start, the trampoline and the camera screen; returns what Unity was sent. */
	private String run(BBNativePhotoCameraBridge bridge, Runnable open, java.util.function.Consumer<BBNativePhotoCameraActivity> press) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			open.run();
			Intent trampolineIntent = shadowOf(unity).getNextStartedActivity();
			BBNativePhotoCamera trampoline = Robolectric.buildActivity(BBNativePhotoCamera.class, trampolineIntent).setup().get();
			ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
			IntentForResult started = shadowOf(trampoline).getNextStartedActivityForResult();
			ActivityController<BBNativePhotoCameraActivity> camera = Robolectric.buildActivity(BBNativePhotoCameraActivity.class, started.intent).setup();
			press.accept(camera.get());
			assertTrue(camera.get().isFinishing());
			shadowOf(trampoline).receiveResult(started.intent, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
			assertTrue(trampoline.isFinishing());
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void photoFromBridgeIsWrittenAndReported() {
		File photo = new File(app.getFilesDir(), "photo.jpg");
		BBNativePhotoCameraBridge bridge = new BBNativePhotoCameraBridge();
		IBBNativePhotoCameraDelegateBridge delegate = new IBBNativePhotoCameraDelegateBridge();
		delegate.setUnityObject("Game");
		delegate.setUnityMethodOnPictureTaken("OnPhoto");
		bridge.setNativePhotoCameraDelegate(delegate);

		String printed = run(bridge, () -> bridge.OpenNativePhotoCamera(photo.getPath(), 0, 0, true, true), c -> c.mBtnTakePicture.performClick());

		try { System.err.println("MAGIC " + Integer.toHexString(java.nio.file.Files.readAllBytes(photo.toPath())[0] & 0xff) + " " + android.graphics.BitmapFactory.decodeFile(photo.getPath()).getWidth()); } catch (Exception e) { throw new RuntimeException(e); }
		assertTrue(printed, printed.contains("UnitySendMessage Game.OnPhoto(" + photo.getAbsolutePath() + ";0;Success)"));
		assertTrue(photo.length() > 0);
	}
}
