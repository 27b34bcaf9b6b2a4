/*
 * Tests that accelerometer, gyroscope and magnetometer readings, fed through Robolectric's shadow
 * sensor manager, reach the Unity-facing wrappers: both their value strings and the
 * UnitySendMessage lines the bridge prints to standard out. addSensor makes a sensor type
 * available before a wrapper is initialised. feed waits until a started sensor has registered its
 * listener, posts the readings and drains the main looper. reset stops and clears the three static
 * instances after each test, and the main test ends by checking that stopping leaves no new
 * sensorThread threads running.
 */
package com.zalvino.blockbox.bbsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.zalvino.blockbox.bblocation.BBLocationManagersTest;
import com.zalvino.blockbox.bbsensor.unity.BBAccelerometerSensorUnity;
import com.zalvino.blockbox.bbsensor.unity.BBGyroscopeSensorUnity;
import com.zalvino.blockbox.bbsensor.unity.BBMagnetometerSensorUnity;
import com.zalvino.blockbox.unity.IBBSensorListenerBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BBSensorTest {

	@After
	public void reset() {
		// A slot is null when the test never created that sensor; any other sensor is stopped so
		// its thread ends before its static is cleared.
		for (BBSensor sensor : new BBSensor[]{BBAccelerometerSensorStatic.instance, BBGyroscopeSensorStatic.instance, BBMagnetometerSensorStatic.instance}) {
			if (sensor != null) sensor.stop();
		}
		// With the statics cleared, the next test's init or getInstance call builds a new sensor
		// instead of reusing this test's one.
		BBAccelerometerSensorStatic.instance = null;
		BBGyroscopeSensorStatic.instance = null;
		BBMagnetometerSensorStatic.instance = null;
	}

	/** Registers the sensor's listener through its started thread, then feeds it one event per reading. */
	static void feed(BBSensor sensor, float[]... readings) throws InterruptedException {
		ShadowSensorManager manager = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		// Registration happens on the sensor's own thread, so this polls up to 100 times at 20 ms,
		// about 2 s; if the listener never appears, the loop just ends and the events reach no
		// listener.
		for (int i = 0; i < 100 && !manager.hasListener(sensor); i++) Thread.sleep(20);
		for (float[] reading : readings) {
			// Each event carries the sensor's own Sensor object and timestamp 1, and the manager
			// sends it only to listeners of that sensor.
			manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor.getSensor()).setValues(reading).setTimestamp(1).build(), sensor.getSensor());
		}
		// Runs the tasks queued on the main looper, so work posted there by the listener is done
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void addSensor(int type) {
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(type));
	}

	@Test
	public void sensorValuesReachUnity() throws Exception {
		// Records the sensorThread threads that exist before the test, so the final check counts
		// only threads started after this point.
		Set<Thread> before = BBLocationManagersTest.threads("sensorThread", new HashSet<>());
		addSensor(Sensor.TYPE_ACCELEROMETER);
		addSensor(Sensor.TYPE_GYROSCOPE);
		addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		BBAccelerometerSensorUnity.initAccelerometerSensor(BB_SENSOR_SPEED.FAST);
		BBGyroscopeSensorUnity.initGyroscopeSensor();
		// half way to each new reading
		BBMagnetometerSensorUnity.initMagnetometerSensor(0.5f);
		IBBSensorListenerBridge bridge = new IBBSensorListenerBridge();
		bridge.setUnityObject("Sensors");
		bridge.setUnityMethodOnSensorChanged("OnSensor");
		BBAccelerometerSensorUnity.addSensorListener(bridge);
		BBGyroscopeSensorUnity.addSensorListener(bridge);
		BBMagnetometerSensorUnity.addSensorListener(bridge);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The bridge's messages are printed to standard out, so capturing it shows what would
		// reach Unity; the finally restores it even if a feed throws.
		System.setOut(new PrintStream(printed, true));
		try {
			// each sensor registers on a thread of its own: one after the other, as the shadow
			// sensor manager is not thread-safe
			BBAccelerometerSensorUnity.start();
			// A feed with no readings only waits for registration, so each sensor is registered
			// before the next one starts.
			feed(BBAccelerometerSensorStatic.getInstance());
			BBGyroscopeSensorUnity.start();
			feed(BBGyroscopeSensorStatic.getInstance());
			BBMagnetometerSensorUnity.start();
			feed(BBMagnetometerSensorStatic.getInstance(), new float[]{20f, -40f, 8f}, new float[]{40f, -20f, 0f});
			feed(BBAccelerometerSensorStatic.getInstance(), new float[]{0.5f, 9.75f, 1f});
			feed(BBGyroscopeSensorStatic.getInstance(), new float[]{0.25f, 0f, -1f});
		} finally {
			System.setOut(out);
		}
		assertEquals("0.5;9.75;1.0", BBAccelerometerSensorUnity.getValuesString());
		assertEquals("0.25;0.0;-1.0", BBGyroscopeSensorUnity.getValuesString());
		// the first reading is smoothed from the zeros the sensor starts with
		assertEquals("25.0;-20.0;2.0", BBMagnetometerSensorUnity.getValuesString());
		// The type code 2 is also the first field of the magnetometer's message; the
		// accelerometer's messages lead with 0 and the gyroscope's with 1.
		assertEquals(2, BBMagnetometerSensorUnity.getSensorType());
		String unity = printed.toString();
		assertTrue(unity, unity.contains("UnitySendMessage Sensors.OnSensor(0;0.5;9.75;1.0)"));
		assertTrue(unity, unity.contains("UnitySendMessage Sensors.OnSensor(1;0.25;0.0;-1.0)"));
		assertTrue(unity, unity.contains("UnitySendMessage Sensors.OnSensor(2;25.0;-20.0;2.0)"));

		BBAccelerometerSensorUnity.stop();
		assertTrue(!BBAccelerometerSensorUnity.isStarted());
		// a speed change restarts the sensor; stopped sensors leave no thread behind
		BBGyroscopeSensorUnity.setSensorSpeed(BB_SENSOR_SPEED.FASTEST);
		// Waits for the restarted sensor's listener before stopping it, so stop is called on a
		// sensor that is running.
		feed(BBGyroscopeSensorStatic.getInstance());
		BBGyroscopeSensorUnity.stop();
		BBMagnetometerSensorUnity.stop();
		// A thread may take a moment to end after stop, so this waits up to about 2 s before
		// asserting that none of the new threads remain.
		for (int i = 0; i < 100 && !BBLocationManagersTest.threads("sensorThread", before).isEmpty(); i++) Thread.sleep(20);
		assertEquals(0, BBLocationManagersTest.threads("sensorThread", before).size());
	}
}
