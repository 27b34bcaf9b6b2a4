/*
 * Builds BBMainControllerBase the way a game builds it and drives it with Robolectric GPS fixes, a
 * rotation vector sensor and a running GameServer. The test checks that filtered fixes move the
 * player and the map, that proximity fires, that the heading follows the sensor, that a move comes
 * back through the poller and that destroy() releases the listeners. setUp grants permissions,
 * enables both providers, adds the sensor, points BBTime's SNTP list at the local host and starts
 * the server. tearDown destroys the controller and its location controller separately, then resets
 * BBTime's static state and closes the window and the server.
 */
package com.zalvino.blockbox.bbmaincontroller;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zalvino.blockbox.bbcommon.communication.BBServerMessage;
import com.zalvino.blockbox.bbcommon.communication.IBBServerMessageCallback;
import com.zalvino.blockbox.bbcommon.position.BBPosition;
import com.zalvino.blockbox.bbcommon.position.BBPositionUtil;
import com.zalvino.blockbox.bbcommunication.BBServerPollingHandler;
import com.zalvino.blockbox.bbcommunication.GameServerTest.Replies;
import com.zalvino.blockbox.bblocation.BBLocationController;
import com.zalvino.blockbox.bblocation.IBBLocationManager;
import com.zalvino.blockbox.bbmap.osmdroidmap.MapTestSupport;
import com.zalvino.blockbox.bbmap.osmdroidmap.ShadowZoomButtonsController;
import com.zalvino.blockbox.bbpoint.BBPlayer;
import com.zalvino.blockbox.bbpoint.BBPlayerCollection;
import com.zalvino.blockbox.bbpoint.BBPoint;
import com.zalvino.blockbox.bbpoint.BB_POINT_TYPE;
import com.zalvino.blockbox.bbsensor.BBSensor;
import com.zalvino.blockbox.bbtime.BBTime;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The main controller built as a game builds it, fed by the device's (Robolectric's) location, sensor and the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtonsController.class)
public class BBMainControllerBaseTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private final ShadowSensorManager sensors = shadowOf(sensorManager);
	private final ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	/**
	 * Each test instance gets its own collection, and tearDown removes the player from it again.
	 */
	private final BBPlayerCollection players = BBPlayerCollection.initPlayerCollection();
	private final BBPlayer me = players.createPlayer(true, "me", null);
	private MapTestSupport window;
	private GameServer server;
	private BBMainControllerBase controller;

	@Before
	public void setUp() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		device.setLocationEnabled(true);
		device.setProviderEnabled(GPS_PROVIDER, true);
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Without this sensor, getDefaultSensor below would have no rotation vector sensor to send
		// events for.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		// the time sync the controller starts asks the local NTP server only
		BBTime.getSntpServerList().clear();
		BBTime.getSntpServerList().add("127.0.0.1");
		server = new GameServer(0, folder.getRoot());
		server.start();
		window = new MapTestSupport();
	}

	@After
	public void tearDown() {
		// the controller leaves its components to their owner
		BBLocationController locations = controller.getLocationController();
		controller.destroy();
		locations.destroy();
		players.removePlayer(me);
		// BBTime is static, so its sync state and listeners are cleared for the next test.
		BBTime.reset();
		BBTime.getTimeListenerList().clear();
		window.close();
		server.stop();
	}

	/** Waits for a condition met on another thread, running what was posted to the main looper. */
	private static void await(String what, BooleanSupplier condition) {
		// 400 rounds of 20 ms give about 8 s, each round running what was posted to the main
		// looper.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try { Thread.sleep(20); } catch (InterruptedException e) { /* retry */ }
		}
		fail("timed out waiting for " + what);
	}

	/** Whether a location manager of the controller, not the time sync, listens to GPS. */
	private boolean gpsRequested() {
		// Only listeners that are IBBLocationManager count, because BBTime's time sync may also
		// listen to GPS.
		return device.getLocationUpdateListeners(GPS_PROVIDER).stream().anyMatch(l -> l instanceof IBBLocationManager);
	}

	private static Location fix(BBPosition position, float accuracy) {
		Location location = new Location(GPS_PROVIDER);
		location.setLongitude(position.getLongitude());
		location.setLatitude(position.getLatitude());
		location.setAccuracy(accuracy);
		// Stamped with the current time, so the fix is fresh when the filter checks it.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void fixMovesPlayerAndMapAndFiresProximityPolledEventArrivesHeadingTurnsDestroyStops() throws Exception {
		BBPoint shop = BBPoint.initPoint(BB_POINT_TYPE.POINT_OF_INTEREST, "shop");
		shop.setPosition(BBPosition.initPosition(4.5, 50.25));
		shop.setTriggerableFor(0, true);
		Replies moves = new Replies();
		// The 1, 1 after the URL match the groupId and gameId of the move pushed later; "move"
		// events go to moves.
		controller = BBMainControllerBase.initMainControllerBase(app, window.parent, "placeholder", null, server.getUrl(), 1, 1,
				new HashMap<String, IBBServerMessageCallback>(Map.of("move", moves)), 1, new HashSet<BBPoint>(Collections.singleton(shop)), players);
		final List<BBPoint> fired = new ArrayList<>();
		controller.getPointProximityUtil().addPointProximityListener((player, point, activated, triggered) -> fired.add(point));

		await("GPS updates requested", this::gpsRequested);
		// 40 m east of the shop, close enough that the shop fires exactly once.
		BBPosition near = BBPositionUtil.getPolarPositionFromPosition(shop.getPosition(), 40, 90);
		device.simulateLocation(fix(near, 8));
		// Exact equality holds because the accepted fix's coordinates are passed on unchanged.
		await("the player moved", () -> me.getPosition().getLongitude() == near.getLongitude());
		assertEquals(near.getLatitude(), me.getPosition().getLatitude(), 0);
		assertEquals(near.getLongitude(), controller.getMap().getCurrentPosition().getLongitude(), 0);
		assertEquals(8, controller.getMap().getCurrentLocationAccuracy(), 0);
		assertEquals(Collections.singletonList(shop), fired);
		assertTrue(controller.getProximityPoints().contains(shop));
		// too inaccurate for the filter: nothing moves
		device.simulateLocation(fix(BBPositionUtil.getPolarPositionFromPosition(shop.getPosition(), 500, 0), 500));
		await("the fix filtered", () -> controller.getLocationFilter().getPreviousLocation().getHorizontalAccuracy() == 500);
		assertEquals(near.getLongitude(), me.getPosition().getLongitude(), 0);
		assertEquals(8, controller.getMap().getCurrentLocationAccuracy(), 0);

		// turned 1 rad east of north; the controller's sensor goes 0.9 of the way from 0 at once
		Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		BBSensor orientation = controller.getOrientationSensor();
		await("sensor registered", () -> sensors.hasListener(orientation));
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
				.setValues(new float[]{0, 0, (float) Math.sin(-0.5), (float) Math.cos(-0.5)}).setTimestamp(1).build(), rotation);
		await("heading turned", () -> me.getHeading() != 0);
		// 0.9 rad is 51.57 degrees, so the int heading is 51.
		assertEquals((int) Math.toDegrees(0.9), me.getHeading(), 0);
		assertEquals((int) Math.toDegrees(0.9), controller.getMap().getCurrentHeading(), 0);

		// a message sent to the game's group and game comes back to its poller as an event
		controller.getServerCommunicationHandler().pushServerMessage(BBServerMessage.initServerMessage("move",
				new HashMap<String, Object>(Map.of("groupId", 1, "gameId", 1, "x", 7)), new Replies()));
		// moves is the poller's callback, so this is the event delivered by polling, not the
		// sender's reply.
		assertEquals(7, moves.next().getResponseArguments().get("x"));

		// Kept before destroy() to show afterwards that its communication thread has been cleared.
		BBServerPollingHandler poller = controller.getServerPollingHandler();
		controller.destroy();
		// the time sync's GPS listener stays: BBTime runs on its own
		assertFalse(gpsRequested());
		assertTrue(device.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		assertFalse(sensors.hasListener(orientation));
		assertNull(poller.getCommunicationThread());

		// without points and players a fix moves the map alone
		controller = BBMainControllerBase.initMainControllerBase(app, window.parent, "placeholder", null, server.getUrl(), 1, 1,
				new HashMap<String, IBBServerMessageCallback>(), 1);
		await("GPS updates requested", this::gpsRequested);
		device.simulateLocation(fix(shop.getPosition(), 8));
		await("the map moved", () -> controller.getMap().getCurrentPosition().getLongitude() == 4.5);
		assertEquals(near.getLongitude(), me.getPosition().getLongitude(), 0);
	}
}
