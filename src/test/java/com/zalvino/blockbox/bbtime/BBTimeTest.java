/*
 * Tests GPS, SNTP and game-server time synchronisation in BBTime, in this package's BBTimeUnity
 * and in the one in the unity package. For GPS time, a feeder thread pushes NMEA sentences or
 * location fixes into the shadow location manager every 50 ms, each carrying a UTC time 5 s or 7 s
 * ahead of the clock, so the offset found should be about that. Unity callbacks are read back by
 * capturing standard out and matching their UnitySendMessage line. reset restores standard out,
 * stops the feeder and clears BBTime's state and server lists between tests.
 */
package com.zalvino.blockbox.bbtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zalvino.blockbox.bbcommunication.BBServerCommunicationHandler;
import com.zalvino.blockbox.unity.IBBTimeUnityCallbackBridge;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** SNTP runs against the local NTP server on 127.0.0.1 (chronyd, started by .ci/run). */
@RunWith(RobolectricTestRunner.class)
public class BBTimeTest {

	final ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	final PrintStream out = System.out;
	Thread feeder;

	@After
	public void reset() throws InterruptedException {
		System.setOut(out);
		// Interrupting breaks the feeder's sleep and so ends its loop; otherwise it would keep
		// sending into later tests.
		if (feeder != null) feeder.interrupt();
		BBTime.reset();
		BBTime.mSntpServerList = null;
		BBTime.mTimeout = null;
		BBTimeUnity.mSntpServerList = null;
	}

	/** Runs send every 50 ms on its own thread, as a GPS receiver would report, until the test ends. */
	void feed(Runnable send) {
		// The loop ends only on InterruptedException, which the empty catch takes as the signal to
		// let the thread finish.
		feeder = new Thread(() -> {
			try {
				while (true) {
					send.run();
					Thread.sleep(50);
				}
			} catch (InterruptedException e) {
			}
		});
		feeder.start();
	}

	/** An NMEA sentence with its checksum; the pattern's fields are the UTC time 5 s from now. */
	static String nmea(String pattern) {
		Date date = new Date(System.currentTimeMillis() + 5000);
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// SimpleDateFormat has no hundredths field, so the quoted letters CS are replaced with
		// milliseconds divided by 10 as two digits: a time ending in .437 s gives "43".
		String body = format.format(date).replace("CS", String.format(Locale.US, "%02d", date.getTime() % 1000 / 10));
		int checksum = 0;
		// The NMEA checksum is the XOR of every character between $ and *, written as two
		// uppercase hex digits.
		for (char c : body.toCharArray()) checksum ^= c;
		return String.format("$%s*%02X", body, checksum);
	}

	/** Waits for the message sent to Unity and returns its offset. */
	int unityOffset(String method) throws InterruptedException {
		// Takes the number after "1;" in the message; polls up to 100 times at 50 ms, about 5 s,
		// before failing with everything printed so far.
		Pattern pattern = Pattern.compile("Time\\." + method + "\\(1;(-?\\d+)\\)");
		for (int i = 0; i < 100; i++) {
			Matcher matcher = pattern.matcher(printed.toString());
			if (matcher.find()) return Integer.parseInt(matcher.group(1));
			Thread.sleep(50);
		}
		throw new AssertionError("no " + method + " message: " + printed);
	}

	IBBTimeUnityCallbackBridge bridge() {
		// Building the bridge also starts capturing standard out, which reset restores.
		System.setOut(new PrintStream(printed, true));
		IBBTimeUnityCallbackBridge bridge = new IBBTimeUnityCallbackBridge();
		bridge.setUnityObject("Time");
		bridge.setUnityMethodOnGpsTimeSync("OnGps");
		bridge.setUnityMethodOnSntpTimeSync("OnSntp");
		return bridge;
	}

	@Test
	public void gpsTimeFromNmeaAndFromALocationFix() throws Exception {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		feed(() -> gps.simulateNmeaMessage(nmea("'GPRMC,'HHmmss.'CS,A,5230.000,N,01323.000,E,0.0,0.0,'ddMMyy',,,A'"), 0));
		// The sentences say 5 s ahead; 100 ms allows for the time between building a sentence and
		// reading the clock.
		assertEquals(5000, BBTime.calcGpsTimeOffset(), 100);

		// Stops the RMC feeder before a ZDA one starts, so only the new sentence type is sent.
		feeder.interrupt();
		feed(() -> gps.simulateNmeaMessage(nmea("'GPZDA,'HHmmss.'CS,'dd,MM,yyyy',00,00'"), 0));
		BBTimeUnity.calcGpsTimeOffset(5000, bridge());
		assertEquals(5000, unityOffset("OnGps"), 100);

		feeder.interrupt();
		feed(() -> {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setTime(System.currentTimeMillis() + 7000);
			gps.simulateLocation(fix);
		});
		// A fix whose time is 7 s ahead gives an offset of about 7000 ms through the unity
		// package's wrapper.
		assertEquals(7000, com.zalvino.blockbox.bbtime.unity.BBTimeUnity.calcGpsTimeOffset(), 100);
	}

	@Test
	public void sntpTimeFromTheLocalServer() throws Exception {
		BBTime.getSntpServerList().clear();
		BBTime.getSntpServerList().add("127.0.0.1");
		BBTimeUnity.getSntpServerList().clear();
		BBTimeUnity.getSntpServerList().add("127.0.0.1");
		BBTime.setTimeout(1000);
		// the server serves this machine's clock
		assertEquals(0, BBTime.calcSntpTimeOffset(), 200);
		assertEquals(0, com.zalvino.blockbox.bbtime.unity.BBTimeUnity.calcSntpTimeOffset(), 200);
		BBTimeUnity.calcSntpTimeOffset(1000, bridge());
		assertEquals(0, unityOffset("OnSntp"), 200);

		final boolean[] synced = {false};
		BBTime.addTimeListener(new IBBTimeListener() {
			public void onGpsTimeSynced() {}
			public void onSntpTimeSynced() { synced[0] = true; }
			public void onServerTimeSynced() {}
		});
		// Interval sync reports through the listener; the loop waits up to about 5 s for
		// onSntpTimeSynced.
		BBTime.startIntervalSyncSntpTime();
		for (int i = 0; i < 100 && !synced[0]; i++) Thread.sleep(50);
		assertTrue(BBTime.isSntpSynced());
		// Once synced, the synced time follows the SNTP time within 50 ms.
		assertEquals(BBTime.getSntpTimeLong(), BBTime.getSyncedTimeLong(), 50);
		// Removes the listener so it does not outlive this test.
		BBTime.getTimeListenerList().clear();
	}

	@Test
	public void serverTimeFromTheGameServer() throws Exception {
		GameServer server = new GameServer(0, Files.createTempDirectory("server").toFile());
		server.start();
		BBServerCommunicationHandler handler = BBServerCommunicationHandler.initServerCommunicationHandler(server.getUrl(), 0, RuntimeEnvironment.getApplication());
		handler.start();
		BBTime.setServerCommunicationHandler(handler);
		BBTime.setTimeout(5000);
		try {
			// the stand-in answers with this machine's clock
			assertTrue(BBTime.syncServerTime());
			assertTrue(BBTime.isServerSynced());
			assertEquals(0, BBTime.getLocalTimeOffsetServer(), 200);
		} finally {
			// The finally detaches the handler and stops the handler and the server even when an
			// assertion fails.
			BBTime.setServerCommunicationHandler(null);
			handler.stop();
			server.stop();
		}
	}
}
