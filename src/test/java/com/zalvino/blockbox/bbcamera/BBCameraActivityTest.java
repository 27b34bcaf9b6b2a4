/*
 * Robolectric tests of the camera screen with two shadow cameras: a back one at id 0 and a front
 * one at id 1. One test runs both BBCameraActivity and BBCameraOverlayActivity through taking a
 * picture. It then checks the result intent and the JPEG written to the path that was passed in.
 * The other test checks that the zoom buttons enable and disable at the zoom limits, and that they
 * hide after switching to the front camera. setUp must register the cameras and grant permissions
 * before any activity is built.
 */
package com.zalvino.blockbox.bbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import com.zalvino.blockbox.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BBCameraActivityTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Permissions and the camera feature are set on the application before any test builds an
		// activity.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
	}

	@After
	public void tearDown() {
		// ShadowCamera's camera list is static, so it is cleared here; otherwise the next setUp
		// would add ids 0 and 1 again on top of the old entries.
		ShadowCamera.clearCameraInfo();
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	private Intent intent(Class<? extends Activity> cls, File picture) {
		// The activity reads its output path from this extra. The path comes back under
		// outputPicturePath in the result.
		return new Intent(app, cls).putExtra("outputFilePath", picture.getPath());
	}

	@Test
	public void cameraScreenTakesPictureAndReturnsItsPath() throws Exception {
		// Both classes run the same flow, and each writes its own file so that one class cannot
		// pass on the other's picture.
		for (Class<? extends BBCameraActivity> cls : java.util.List.of(BBCameraActivity.class, BBCameraOverlayActivity.class)) {
			File picture = new File(app.getFilesDir(), cls.getSimpleName() + ".jpg");
			BBCameraActivity activity = Robolectric.buildActivity(cls, intent(cls, picture)).setup().get();
			assertNotNull(activity.findViewById(R.id.bbcamera_activity_layout));

			activity.findViewById(R.id.bbcamera_activity_button_take_picture).performClick();
			// the camera's focus mode is auto: the picture is taken once focusing is done
			Camera camera = activity.mCamera.getCamera();
			shadowOf(camera).invokeAutoFocusCallback(true, camera);

			// A successful shot finishes the activity with RESULT_OK and the absolute path. The
			// first two bytes, FF D8, are the JPEG start-of-image marker.
			assertTrue(activity.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			assertEquals(picture.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("outputPicturePath"));
			byte[] jpeg = Files.readAllBytes(picture.toPath());
			assertEquals(0xFF, jpeg[0] & 0xFF);
			assertEquals(0xD8, jpeg[1] & 0xFF);
		}
	}

	@Test
	public void zoomButtonsFollowTheZoomAndSwitchCameraOpensTheOtherOne() throws Exception {
		// the back camera zooms from 0 to 2, the front one does not zoom
		Camera.Parameters back = Camera.open(0).getParameters();
		// These parameters are changed before the activity is built, so the activity finds a
		// zoomable back camera at zoom 0.
		back.set("zoom-supported", "true");
		back.set("max-zoom", "2");
		back.set("zoom", "0");
		File picture = new File(app.getFilesDir(), "zoom.jpg");
		BBCameraActivity activity = Robolectric.buildActivity(BBCameraActivity.class, intent(BBCameraActivity.class, picture)).setup().get();
		View zoomIn = activity.findViewById(R.id.bbcamera_activity_button_zoom_in);
		View zoomOut = activity.findViewById(R.id.bbcamera_activity_button_zoom_out);
		assertEquals(View.VISIBLE, zoomIn.getVisibility());
		assertTrue(zoomIn.isEnabled());
		// At zoom 0 only zoom-in is enabled.
		assertFalse(zoomOut.isEnabled());

		// The button zooms while it is held down, so the test polls for up to 5 s until zoom
		// reaches 2 before it releases the button.
		zoomIn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		long end = System.currentTimeMillis() + 5000;
		while (activity.mCamera.getZoom() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		zoomIn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(2, activity.mCamera.getZoom());
		// At the maximum zoom of 2 the buttons swap: zoom-in turns off and zoom-out turns on.
		assertFalse(zoomIn.isEnabled());
		assertTrue(zoomOut.isEnabled());

		activity.findViewById(R.id.bbcamera_activity_button_switch_camera).performClick();
		// Switching opens camera 1, the front one, which has no zoom parameters, so both zoom
		// buttons become INVISIBLE.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(View.INVISIBLE, zoomIn.getVisibility());
		assertEquals(View.INVISIBLE, zoomOut.getVisibility());
	}
}
