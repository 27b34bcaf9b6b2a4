/*
 * Robolectric test that fixes MediaRecorder's peak amplitude and checks that the sound level
 * meter, polling on a short timer, converges on 60 dB and records it as its maximum.
 */
package com.zalvino.blockbox.bbaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BBSoundLevelMeterTest.LoudMediaRecorder.class)
public class BBSoundLevelMeterTest {

	/** A microphone whose peak amplitude is 1036, which is 60 dB. */
	@Implements(MediaRecorder.class)
	public static class LoudMediaRecorder extends ShadowMediaRecorder {
		@Implementation
		public int getMaxAmplitude() {
			return 1036;
		}
	}

	@Test
	public void soundLevelFromTheRecordersAmplitude() throws Exception {
		BBSoundLevelMeter meter = BBSoundLevelMeter.initSoundLevelMeter();
		// A 10 ms period lets the smoothed value get close to 60 within the loop's cap of 200
		// sleeps of 10 ms, about 2 s.
		meter.setSoundLevelTimerPeriod(10);
		meter.start();
		// each reading is smoothed towards 60 dB, starting from -1
		for (int i = 0; i < 200 && meter.getCurrentSoundLevel() < 59.9; i++) Thread.sleep(10);
		meter.stop();
		assertFalse(meter.isStarted());
		// The 0.1 tolerance matches the loop's 59.9 exit threshold.
		assertEquals(60.0, meter.getCurrentSoundLevel(), 0.1);
		assertEquals(60.0, meter.getMaxSoundLevel(), 0.1);
	}
}
