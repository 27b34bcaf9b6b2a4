/*
 * Checks three things: that the running application is BlockBoxUnityApplication and hands itself
 * to the log, time, language and Unity-reference modules at start; that a battery bridge prints
 * its level message as a UnitySendMessage line; and that the camera activity layout inflates with
 * the views it is expected to have.
 */
package com.zalvino.blockboxunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import org.robolectric.RuntimeEnvironment;

import com.zalvino.blockbox.R;
import com.zalvino.blockbox.bbcommon.log.BBLog;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bblanguage.BBLanguage;
import com.zalvino.blockbox.bbtime.BBTime;
import com.zalvino.blockbox.unity.IBBBatteryListenerBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class BlockBoxUnityApplicationTest {

	@Test
	public void startHandsTheApplicationContextOn() {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric creates the application class the manifest names, so this also checks the
		// manifest.
		assertTrue(app instanceof BlockBoxUnityApplication);
		// assertSame checks identity, so each module must hold the application object itself and
		// not some other context.
		assertSame(app, BBLog.getContext());
		assertSame(app, BBTime.getContext());
		assertSame(app, BBLanguage.getContext());
		assertSame(app, BBUnityReference.getContext());
	}

	@Test
	public void bridgeMessageReachesUnity() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			IBBBatteryListenerBridge bridge = new IBBBatteryListenerBridge();
			bridge.setUnityObject("Battery");
			bridge.setUnityMethodOnBatteryLevelChanged("OnLevel");
			// Calling the listener method directly sends the message without any battery
			// broadcast.
			bridge.onBatteryLevelChanged(42);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("UnitySendMessage Battery.OnLevel(42)"));
	}

	@Test
	public void cameraLayoutInflatesWithItsViews() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.bbcamera_activity);
		assertTrue(activity.findViewById(R.id.bbcamera_activity_layout) instanceof RelativeLayout);
		assertTrue(activity.findViewById(R.id.bbcamera_activity_preview) instanceof FrameLayout);
		ImageButton takePicture = activity.findViewById(R.id.bbcamera_activity_button_take_picture);
		// The take-picture button must have a background drawable, and the progress bar must start
		// out invisible.
		assertNotNull(takePicture.getBackground());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.bbcamera_activity_progress_bar).getVisibility());
	}
}
