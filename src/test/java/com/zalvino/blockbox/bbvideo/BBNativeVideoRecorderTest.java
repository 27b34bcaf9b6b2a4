/*
 * Drives the native video recorder as Unity would: the bridge starts a trampoline activity, which
 * starts the recorder activity for a result, and that result is passed back so the delegate's
 * UnitySendMessage line can be checked. setUp grants camera, audio and storage permissions,
 * declares a back camera with orientation 90, gives it high and low camcorder profiles and sets a
 * plain activity as UnityPlayer.currentActivity. record captures standard out around this whole
 * chain and runs the given user actions on the recorder screen. tearDown resets the bridge and
 * clears the current activity.
 */
package com.zalvino.blockbox.bbvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import com.unity3d.player.UnityPlayer;
import com.zalvino.blockbox.unity.BBNativeVideoRecorderBridge;
import com.zalvino.blockbox.unity.IBBNativeVideoRecorderDelegateBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class BBNativeVideoRecorderTest {

	private Application app;
	private Activity unity;
	private final BBNativeVideoRecorderBridge bridge = new BBNativeVideoRecorderBridge();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		// Both profiles belong to camera 0, the back camera added above.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
				10, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 12000000, 30, 1920, 1080,
				MediaRecorder.AudioEncoder.AAC, 128000, 44100, 2, CamcorderProfile.QUALITY_HIGH));
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(
				10, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 192000, 30, 176, 144,
				MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1, CamcorderProfile.QUALITY_LOW));
		unity = Robolectric.buildActivity(Activity.class).setup().get();
		// The trampoline's intent is read from this activity below, so the bridge is expected to
		// start it from UnityPlayer.currentActivity.
		UnityPlayer.currentActivity = unity;
		IBBNativeVideoRecorderDelegateBridge delegate = new IBBNativeVideoRecorderDelegateBridge();
		delegate.setUnityObject("Game");
		delegate.setUnityMethodOnVideoRecorded("OnVideo");
		bridge.setNativeVideoRecorderDelegate(delegate);
	}

	@After
	public void tearDown() {
		bridge.Reset();
		UnityPlayer.currentActivity = null;
	}

	/** Opens the recorder from the bridge as Unity does, lets the user act on the screen and returns what Unity was sent. */
	private String record(File folder, Consumer<BBNativeVideoRecorderActivity> user) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// The folder and the name "clip" decide the reported file, folder/clip.mp4.
			bridge.OpenNativeVideoPlayer(folder.getPath(), "clip", 10.0, 640, 480, true);
			BBNativeVideoRecorder trampoline = Robolectric.buildActivity(BBNativeVideoRecorder.class, shadowOf(unity).getNextStartedActivity()).setup().get();
			// Advances the main looper by 500 ms, so work the trampoline has queued up to then
			// runs before its started recorder is looked up.
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			IntentForResult started = shadowOf(trampoline).getNextStartedActivityForResult();
			BBNativeVideoRecorderActivity recorder = Robolectric.buildActivity(BBNativeVideoRecorderActivity.class, started.intent).setup().get();
			// the preview surface appears
			recorder.surfaceCreated(recorder.mHolder);
			user.accept(recorder);
			// The user actions must finish the recorder, or no result exists to pass back.
			assertTrue(recorder.isFinishing());
			// The activities are built one by one, so the recorder's result code and intent are
			// passed to the trampoline by hand; the trampoline must then finish.
			shadowOf(trampoline).receiveResult(started.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
			assertTrue(trampoline.isFinishing());
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void videoFromBridgeIsRecordedAndReported() {
		File folder = new File(app.getFilesDir(), "videos");
		String printed = record(folder, r -> {
			r.mBtnRecord.performClick();
			// The record button must put the media recorder into the recording state at once.
			assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(r.mMediaRecorder).getState());
			// the recorder stops only after a second of recording
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			r.mBtnStop.performClick();
		});
		// A recorded video is reported with its absolute path, code 0 and "Success".
		assertTrue(printed, printed.contains("UnitySendMessage Game.OnVideo(" + new File(folder, "clip.mp4").getAbsolutePath() + ";0;Success)"));
	}

	@Test
	public void cancelSendsTheCancelCode() {
		String printed = record(new File(app.getFilesDir(), "videos"), r -> r.mBtnCancel.performClick());

		// Cancelling reports an empty path, code -302 and "Cancelled".
		assertTrue(printed, printed.contains("UnitySendMessage Game.OnVideo(;-302;Cancelled)"));
	}
}
