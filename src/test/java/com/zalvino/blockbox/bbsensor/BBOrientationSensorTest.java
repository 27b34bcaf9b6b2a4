package com.zalvino.blockbox.bbsensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.Surface;

import com.zalvino.blockbox.bbsensor.unity.BBOrientationSensorUnity;
import com.zalvino.blockbox.unity.IBBSensorListenerBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class BBOrientationSensorTest {

	@After
	public void reset() {
		if (BBOrientationSensorStatic.instance != null) BBOrientationSensorStatic.instance.stop();
		BBOrientationSensorStatic.instance = null;
	}

	/** Rotation vector of a device turned by yaw about the world's Z axis, then by tilt about its own X axis. */
	static float[] rotation(double yaw, double tilt) {
		double sz = Math.sin(yaw / 2), cz = Math.cos(yaw / 2), sx = Math.sin(tilt / 2), cx = Math.cos(tilt / 2);
		return new float[]{(float) (cz * sx), (float) (sz * sx), (float) (cx * sz), (float) (cz * cx)};
	}

	@Test
	public void anglesFromTheDeviceRotation() throws Exception {
		BBSensorTest.addSensor(Sensor.TYPE_ROTATION_VECTOR);
		BBOrientationSensorUnity.initOrientationSensor();
		IBBSensorListenerBridge bridge = new IBBSensorListenerBridge();
		bridge.setUnityObject("Orientation");
		bridge.setUnityMethodOnSensorChanged("OnOrientation");
		BBOrientationSensorUnity.addSensorListener(bridge);
		BBOrientationSensor sensor = BBOrientationSensorStatic.getInstance();

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			BBOrientationSensorUnity.start();
			// heading 1 rad east of north, top edge tilted up by 0.5 rad
			BBSensorTest.feed(sensor, rotation(-1.0, -0.5));
		} finally {
			System.setOut(out);
		}
		assertEquals(3, BBOrientationSensorUnity.getSensorType());
		assertArrayEquals(new float[]{0.5f, 0f, 1.0f}, BBOrientationSensorUnity.getValues(), 1e-5f);
		assertTrue(printed.toString(), printed.toString().contains("UnitySendMessage Orientation.OnOrientation(3;0.5"));

		// turned to landscape, top edge to the left: the tilt becomes roll, and the heading is that
		// of the screen's top, the device's right edge
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		BBOrientationSensorUnity.setAdjustForDisplayRotation(true);
		BBSensorTest.feed(sensor, rotation(-1.0, -0.5));
		assertArrayEquals(new float[]{0f, -0.5f, (float) (1.0 + Math.PI / 2)}, BBOrientationSensorUnity.getValues(), 1e-5f);

		// smoothing takes the short way round from 3.0 to -2.9 rad, across south, not through north
		BBOrientationSensorUnity.setAdjustForDisplayRotation(false);
		BBSensorTest.feed(sensor, rotation(-3.0, 0));
		BBOrientationSensorUnity.setLowPassFilter(0.5f);
		BBSensorTest.feed(sensor, rotation(2.9, 0));
		assertEquals(3.0 + 0.5 * (2 * Math.PI - 5.9) - 2 * Math.PI, BBOrientationSensorUnity.getValues()[2], 1e-4);
	}
}
