/*
 * Starts the Unity-facing location managers and feeds them through Robolectric's location
 * providers or a dummy map provider. What reaches Unity is checked as printed text of the form
 * Object.Method(args), which is why setUp redirects System.out into a buffer. Each test creates a
 * static manager, adds a bridge, starts updates and waits until the manager has registered with
 * the provider before simulating fixes. Callbacks are posted to the main looper, so every wait
 * idles that looper. destroy() runs in a finally block so that the next test can create the
 * manager again.
 */
package com.zalvino.blockbox.bblocation;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zalvino.blockbox.bbcommon.position.BBPosition;
import com.zalvino.blockbox.bbcommon.position.BBPositionUtil;
import com.zalvino.blockbox.bbcommon.position.IBBDummyPositionProvider;
import com.zalvino.blockbox.bbcommon.position.IBBDummyPositionProviderListener;
import com.zalvino.blockbox.bbcommon.unity.BBUnityReference;
import com.zalvino.blockbox.bblocation.unity.BBGPSLocationManagerUnity;
import com.zalvino.blockbox.bblocation.unity.BBLocationControllerUnity;
import com.zalvino.blockbox.bblocation.unity.BBTapOnMapLocationManagerUnity;
import com.zalvino.blockbox.bblocation.unity.BBWLANLocationManagerUnity;
import com.zalvino.blockbox.unity.IBBLocationListenerBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Location sources started the way Unity starts them, fed by the device's
 * (Robolectric's) location providers or by a dummy position provider registered like the map's.
 */
@RunWith(RobolectricTestRunner.class)
public class BBLocationManagersTest {

	/**
	 * Captures everything printed during the test; awaitPrinted searches it, and fail messages
	 * include it.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream out;
	private ShadowLocationManager device;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// Permissions and enabled providers are set before any manager starts requesting updates.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		device.setLocationEnabled(true);
		device.setProviderEnabled(GPS_PROVIDER, true);
		device.setProviderEnabled(NETWORK_PROVIDER, true);
		// The real System.out is kept so tearDown can restore it; otherwise later test classes
		// would print into this buffer.
		out = System.out;
		// Autoflush is on, so each printed call reaches the buffer as soon as the manager writes
		// it.
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void tearDown() {
		System.setOut(out);
	}

	/**
	 * The Unity object name becomes the prefix and the method names follow it, for example
	 * "Gps.OnLocation(...)".
	 */
	private static IBBLocationListenerBridge bridge(String unityObject) {
		IBBLocationListenerBridge bridge = new IBBLocationListenerBridge();
		bridge.setUnityObject(unityObject);
		bridge.setUnityMethodOnLocationChanged("OnLocation");
		bridge.setUnityMethodOnHeadingChanged("OnHeading");
		bridge.setUnityMethodOnStatusChanged("OnStatus");
		return bridge;
	}

	/**
	 * A fix with accuracy 8 and time 1000, which print as "8.0,8.0" and "1000" in the location
	 * output.
	 */
	private static Location fix(String provider, double longitude, double latitude, float bearing) {
		Location location = new Location(provider);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setAccuracy(8f);
		location.setBearing(bearing);
		location.setTime(1000);
		return location;
	}

	/** Waits for a condition met on another thread, running what was posted to the main looper. */
	private void await(String what, BooleanSupplier condition) {
		// Each round idles the main looper before checking, then sleeps 20 ms; after 8 s it fails
		// and shows the printed text.
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try { Thread.sleep(20); } catch (InterruptedException e) { /* retry */ }
		}
		fail("timed out waiting for " + what + "; printed:\n" + printed);
	}

	private void awaitPrinted(String text) {
		await(text, () -> printed.toString().contains(text));
	}

	private void awaitRequest(String provider) {
		// A fix simulated before a listener exists would reach no one, so tests wait for the
		// request first.
		await("updates requested from " + provider, () -> !device.getLocationUpdateListeners(provider).isEmpty());
	}

	@Test
	public void gpsFixAndProviderStatusReachUnity() {
		BBGPSLocationManagerUnity.initGPSLocationManager();
		BBGPSLocationManagerUnity.addLocationListener(bridge("Gps"));
		BBGPSLocationManagerUnity.startUpdatingLocation();
		BBGPSLocationManagerUnity.startUpdatingHeading();
		try {
			awaitRequest(GPS_PROVIDER);
			device.simulateLocation(fix(GPS_PROVIDER, 4.5, 50.25, 90f));
			// Fix 4.5, 50.25 gives "4.5,50.25,0.0,0.0,8.0,8.0,1000,0"; the last value is the
			// source, 0 here for GPS, 1 for network and 2 for a tap, as the other tests print.
			awaitPrinted("Gps.OnLocation(4.5,50.25,0.0,0.0,8.0,8.0,1000,0)");
			// The bearing of 90 becomes the first two heading values, followed by 0.0, the fix
			// time and the source.
			awaitPrinted("Gps.OnHeading(90.0,90.0,0.0,1000,0)");
			assertArrayEquals(new double[] {4.5, 50.25, 0, 0, 8, 8, 1000, 0}, BBGPSLocationManagerUnity.getCurrentLocationArray(), 1e-9);
			assertArrayEquals(new double[] {90, 90, 0, 1000, 0}, BBGPSLocationManagerUnity.getCurrentHeadingArray(), 1e-9);
			// heading restarted on a last fix without bearing: the heading stays as it was
			BBGPSLocationManagerUnity.stopUpdatingHeading();
			Location still = fix(GPS_PROVIDER, 4.625, 50.25, 0f);
			still.removeBearing();
			device.simulateLocation(still);
			awaitPrinted("Gps.OnLocation(4.625,");
			BBGPSLocationManagerUnity.startUpdatingHeading();
			shadowOf(Looper.getMainLooper()).idle();
			// Splitting on "Gps.OnHeading" gives 2 parts only if it was printed once, so
			// restarting the heading on a fix with no bearing printed no new heading.
			assertEquals(printed.toString(), 2, printed.toString().split("Gps.OnHeading").length);
			assertArrayEquals(new double[] {90, 90, 0, 1000, 0}, BBGPSLocationManagerUnity.getCurrentHeadingArray(), 1e-9);

			device.setProviderEnabled(GPS_PROVIDER, false);
			// A disabled provider gives status (1,0), where the second value is the source code;
			// enabling it again gives (0,0).
			awaitPrinted("Gps.OnStatus(1,0)");
			assertArrayEquals(new int[] {1, 0}, BBGPSLocationManagerUnity.getCurrentStatusArray());
			device.setProviderEnabled(GPS_PROVIDER, true);
			awaitPrinted("Gps.OnStatus(0,0)");
		} finally {
			BBGPSLocationManagerUnity.destroy();
		}
	}

	/** The running threads of the given name, less those given. */
	public static Set<Thread> threads(String name, Set<Thread> less) {
		Set<Thread> threads = new HashSet<>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(name) && !less.contains(thread)) threads.add(thread);
		}
		return threads;
	}

	@Test
	public void networkFixReachesUnity() {
		// The baseline is taken before the manager starts, so threads with this name left from
		// earlier tests are ignored.
		Set<Thread> before = threads("BBWLANLocationManager", new HashSet<>());
		BBWLANLocationManagerUnity.initWLANLocationManager();
		BBWLANLocationManagerUnity.addLocationListener(bridge("Wlan"));
		BBWLANLocationManagerUnity.startUpdatingLocation();
		try {
			awaitRequest(NETWORK_PROVIDER);
			// network fixes come without a bearing
			Location fix = fix(NETWORK_PROVIDER, 4.75, 50.5, 0f);
			fix.removeBearing();
			device.simulateLocation(fix);
			// The same fix values as the GPS case, but the source is 1.
			awaitPrinted("Wlan.OnLocation(4.75,50.5,0.0,0.0,8.0,8.0,1000,1)");
			assertArrayEquals(new double[] {4.75, 50.5, 0, 0, 8, 8, 1000, 1}, BBWLANLocationManagerUnity.getCurrentLocationArray(), 1e-9);
			assertArrayEquals(new int[] {0, 1}, BBWLANLocationManagerUnity.getCurrentStatusArray());

			// a restart leaves no update thread behind, and the last fix gives no heading
			BBWLANLocationManagerUnity.stopUpdatingLocation();
			BBWLANLocationManagerUnity.startUpdatingHeading();
			// Stopping the location and starting the heading must end with exactly one provider
			// listener and one new thread, not a second of each.
			await("one update thread", () -> device.getLocationUpdateListeners(NETWORK_PROVIDER).size() == 1 && threads("BBWLANLocationManager", before).size() == 1);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(printed.toString(), printed.toString().contains("Wlan.OnHeading"));
			// No fix with a bearing arrived, so the heading array keeps zeros and the UNKNOWN
			// source.
			assertArrayEquals(new double[] {0, 0, 0, 0, BB_LOCATION_SOURCE.UNKNOWN}, BBWLANLocationManagerUnity.getCurrentHeadingArray(), 0);
		} finally {
			BBWLANLocationManagerUnity.destroy();
		}
	}

	@Test
	public void controllerCombinesGpsAndNetworkWithNetworkStatus() {
		// The default controller starts both a GPS and a network source, so both requests are
		// awaited.
		BBLocationControllerUnity.initDefaultLocationController();
		BBLocationControllerUnity.addLocationListener(bridge("Loc"));
		BBLocationControllerUnity.startUpdatingLocation();
		try {
			awaitRequest(GPS_PROVIDER);
			awaitRequest(NETWORK_PROVIDER);
			device.simulateLocation(fix(GPS_PROVIDER, 4.5, 50.25, 0f));
			awaitPrinted("Loc.OnLocation(4.5,50.25,0.0,0.0,8.0,8.0,1000,0)");
			device.simulateLocation(fix(NETWORK_PROVIDER, 4.75, 50.5, 0f));
			awaitPrinted("Loc.OnLocation(4.75,50.5,0.0,0.0,8.0,8.0,1000,1)");
			// Index 7 is the source, so the last printed fix came from the network (1).
			assertEquals(1, BBLocationControllerUnity.getCurrentLocationArray()[7], 0);
			// The controller reports its own source as -1, not that of either child.
			assertArrayEquals(new int[] {0, -1}, BBLocationControllerUnity.getCurrentStatusArray());

			// GPS is optional: only the network source changes the combined status
			device.setProviderEnabled(GPS_PROVIDER, false);
			// The manager under key 0 is the one that drops to status 1 when GPS goes off, yet the
			// combined status stays (0,-1).
			await("GPS off", () -> BBLocationControllerUnity.getLocationManagerMap().get(0).getCurrentStatus().getStatus() == 1);
			assertArrayEquals(new int[] {0, -1}, BBLocationControllerUnity.getCurrentStatusArray());
			device.setProviderEnabled(NETWORK_PROVIDER, false);
			// Turning off the network is what moves the combined status to 1.
			awaitPrinted("Loc.OnStatus(1,-1)");
			assertArrayEquals(new int[] {1, -1}, BBLocationControllerUnity.getCurrentStatusArray());
			device.setProviderEnabled(NETWORK_PROVIDER, true);
			awaitPrinted("Loc.OnStatus(0,-1)");
			assertArrayEquals(new int[] {0, -1}, BBLocationControllerUnity.getCurrentStatusArray());
		} finally {
			BBLocationControllerUnity.destroy();
		}
	}

	/** The game's own dummy position provider, handed in the way the map registers itself. */
	private static class TapProvider implements IBBDummyPositionProvider {
		/**
		 * A plain list: the test adds and removes listeners on it from the test thread only.
		 */
		final List<IBBDummyPositionProviderListener> listeners = new ArrayList<>();
		public void addDummyPositionProviderListener(IBBDummyPositionProviderListener l) { listeners.add(l); }
		public void removeDummyPositionProviderListener(IBBDummyPositionProviderListener l) { listeners.remove(l); }
		void tap(BBPosition position) {
			// Iterates over a copy so that a listener may remove itself during the callback
			// without a ConcurrentModificationException.
			for (IBBDummyPositionProviderListener l : new ArrayList<>(listeners)) l.onDummyPositionChanged(position);
		}
	}

	@Test
	public void tapOnMapWalksToTheTapAtTheSetSpeedFacingTheWalk() {
		TapProvider map = new TapProvider();
		// Registered before the tap manager is created and cleared in finally, so that no later
		// test sees this map.
		BBUnityReference.setMapDummyPositionProvider(map);
		// 20f is the walking speed in m/s that the assertions check against.
		BBTapOnMapLocationManagerUnity.initTapOnMapLocationController(20f, true);
		final List<BBLocation> locations = new ArrayList<>();
		final List<double[]> seen = new ArrayList<>();
		final List<Double> headings = new ArrayList<>();
		BBTapOnMapLocationManagerUnity.addLocationListener(new IBBLocationListener() {
			public void onLocationChanged(BBLocation l) {
				// Listener calls come from the manager's thread, so the lists are filled and read
				// under the same lock.
				synchronized (locations) {
					locations.add(l);
					// Copies the coordinates at callback time, so that a later change to the same
					// BBLocation would show up as a mismatch.
					seen.add(new double[] {l.getPosition().getLongitude(), l.getPosition().getLatitude(), l.getTimestamp()});
				}
			}
			public void onHeadingChanged(BBHeading h) { synchronized (locations) { headings.add(h.getTrueHeading()); } }
			public void onStatusChanged(BBLocationSourceStatus s) { }
		});
		BBTapOnMapLocationManagerUnity.addLocationListener(bridge("Tap"));
		BBTapOnMapLocationManagerUnity.startUpdatingLocation();
		BBTapOnMapLocationManagerUnity.startUpdatingHeading();
		try {
			BBPosition start = BBPosition.initPosition(4.5, 50.25);
			// 40 m due east (bearing 90), so at 20 m/s the walk takes 40 / 20 = 2 s.
			BBPosition target = BBPositionUtil.getPolarPositionFromPosition(start, 40, 90);
			map.tap(start);
			// The first tap places the location at once, with zero accuracy values.
			awaitPrinted("Tap.OnLocation(4.5,50.25,0.0,0.0,0.0,0.0,");
			long tapped = System.currentTimeMillis();
			map.tap(target);
			awaitPrinted("Tap.OnLocation(" + target.getLongitude() + "," + target.getLatitude() + ",");
			// Source 2 marks a tap location.
			assertTrue(printed.toString(), printed.toString().contains(",2)"));

			synchronized (locations) {
				// The first entry is the jump to start, so the rest are walk ticks; at least 4 are
				// required.
				int walked = locations.size() - 1;
				assertTrue("ticks " + walked, walked >= 4);
				double previous = 0;
				for (int i = 1; i < locations.size(); i++) {
					double[] atCallback = seen.get(i);
					BBPosition p = locations.get(i).getPosition();
					// a location once given to listeners keeps its position
					assertEquals(atCallback[0], p.getLongitude(), 0);
					assertEquals(atCallback[1], p.getLatitude(), 0);
					// never ahead of 20 m/s, and moving forward
					double meters = BBPositionUtil.getDistanceBetweenPositions(start, p);
					if (meters == previous) {
						continue; // a late timer tick run twice in one millisecond does not move
					}
					// At each new position the distance must grow and stay within 20 m/s of
					// elapsed time plus 0.5 m; for example, 1000 ms after the tap allows at most
					// 20.5 m.
					assertTrue(meters + " m at tick " + i, meters <= 20 * (atCallback[2] - tapped) / 1000.0 + 0.5 && meters > previous);
					previous = meters;
					// the walk heads east on every tick, towards the tap
					assertEquals("tick " + i + " of " + headings, 90, headings.get(i), 1);
				}
				// 40 m at 20 m/s is 2000 ms, and 50 ms of slack is allowed for timer timing.
				assertTrue("arrived after " + (seen.get(walked)[2] - tapped) + " ms", seen.get(walked)[2] - tapped >= 1950);
			}
		} finally {
			BBTapOnMapLocationManagerUnity.destroy();
			BBUnityReference.setMapDummyPositionProvider(null);
		}
	}
}
