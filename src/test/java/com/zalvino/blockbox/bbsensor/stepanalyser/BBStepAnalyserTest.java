/*
 * Checks that the step analyser turns a sideways swing of accelerometer y readings into one LEFT
 * step and then one RIGHT step, in that order, reported to its listener. The test adds an
 * accelerometer to the shadow sensor manager, starts the analyser, sends 140 readings in real time
 * and stops it before comparing the listener's list.
 */
package com.zalvino.blockbox.bbsensor.stepanalyser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBStepAnalyserTest {

	@Test
	public void sidewaysStepsFromAccelerometerReadings() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowSensorManager manager = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		manager.addSensor(accelerometer);
		List<Integer> steps = new ArrayList<>();
		BBStepAnalyser analyser = BBStepAnalyser.initStepAnalyser(context);
		analyser.setListener(steps::add);
		analyser.start();

		// One reading every 20 ms, in real time, as step durations are taken from the clock: y
		// swings +3 then -3 for 0.4 s each (a step to the left), rests, then swings the other way.
		float[] ys = new float[140];
		for (int i = 0; i < ys.length; i++) {
			// Indices 5 to 24 are +3, which is 20 readings of 20 ms, or 0.4 s; 25 to 44 are -3; 45
			// to 74 rest; 75 to 94 are -3; 95 to 114 are +3; the rest are 0.
			ys[i] = i < 5 ? 0 : i < 25 ? 3 : i < 45 ? -3 : i < 75 ? 0 : i < 95 ? -3 : i < 115 ? 3 : 0;
		}
		for (int i = 0; i < ys.length; i++) {
			manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[]{0, ys[i], 9.81f}).setTimestamp((i + 1) * 20_000_000L).build());
			Thread.sleep(20);
		}
		analyser.stop();
		assertEquals(Arrays.asList(BB_STEP_DIRECTION.LEFT, BB_STEP_DIRECTION.RIGHT), steps);
	}
}
