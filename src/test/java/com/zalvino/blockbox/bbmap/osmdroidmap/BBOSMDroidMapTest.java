/*
 * Tests BBOSMDroidMap on a filesystem map loaded from assets. It covers the tile sources (server,
 * MapBox, archive, and online without caching), zoom limits, pans and the bounding box, pixel and
 * position conversion, a turned map, marker overlays and following the current position. setUp
 * opens the window and map and draws one frame; tearDown closes the window. Between steps the
 * tests call window.frame, because animations and projection updates advance only when the main
 * looper runs and the window is drawn. Positions are compared within PIXEL; at zoom 15 that is 360
 * / 8388608, about 4.3e-5 degrees.
 */
package com.zalvino.blockbox.bbmap.osmdroidmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvino.blockbox.bbcommon.BBPixel;
import com.zalvino.blockbox.bbcommon.position.BBPosition;
import com.zalvino.blockbox.bbmap.BBMapBoundingBox;
import com.zalvino.blockbox.bbmap.BBMarker;
import com.zalvino.blockbox.bbmap.osmdroidmap.unity.BBMapBoxMapUnity;
import com.zalvino.blockbox.bbmap.osmdroidmap.unity.BBOSMDroidXYArchiveMapUnity;
import com.zalvino.blockbox.bbmap.osmdroidmap.unity.BBOSMDroidXYOnlineMapUnity;

import gameserver.GameServer;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.CircleOverlay;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtonsController.class)
public class BBOSMDroidMapTest {

	/** One pixel at zoom 15, in degrees at the equator. */
	static final double PIXEL = 360.0 / (256 << 15);

	MapTestSupport window;
	BBOSMDroidMap map;

	@Before
	public void setUp() throws Exception {
		window = new MapTestSupport();
		BBMarker.setUsePointMarkerMapping(false);
		map = BBOSMDroidXYFilesystemMapStatic.initOSMDroidXYFilesystemMapFromAssetsFolder(window.parent, "maps/placeholder", RuntimeEnvironment.getApplication());
		// The first frame lays the view out, giving it a size and projection before any test
		// converts pixels.
		window.frame(0);
	}

	@After
	public void tearDown() {
		window.close();
		BBMarker.setUsePointMarkerMapping(null);
	}

	/**
	 * Takes latitude first, while BBPosition.initPosition takes longitude first, as the callers
	 * show.
	 */
	void assertCenter(double lat, double lng) {
		IGeoPoint center = map.getMapView().getMapCenter();
		assertEquals(lat, center.getLatitude(), PIXEL);
		assertEquals(lng, center.getLongitude(), PIXEL);
	}

	/** A pan animates for a second; the frames are drawn as the window would. */
	void pan(BBPosition position) {
		map.panToPosition(position);
		// 15 frames of 100 ms make 1.5 s, more than the one-second pan animation.
		for (int i = 0; i < 15; i++) {
			window.frame(100);
		}
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void theServerArchiveAndMapBoxMapsShowTilesOnADenseScreen() throws Exception {
		// One tile folder is served twice: by a server addressed through its URL, and by a second
		// one on port 80 for MapBox's names.
		File tiles = new File("stubs/gameserver/tiles");
		GameServer server = new GameServer(0, tiles);
		// src/test/hosts (surefire's jdk.net.hosts.file) puts MapBox's tile servers here
		assertTrue(InetAddress.getByName("a.tiles.mapbox.com").isLoopbackAddress());
		GameServer mapBox = new GameServer(80, tiles);
		server.start();
		mapBox.start();
		try {
			BBMapBoxMapUnity.initMapBoxMap("placeholder");
			// Tile 16383, 16383 is the first tile west of longitude 0 and north of latitude 0.
			assertNotNull(window.tile(15, 16383, 16383));
			// the map shows what it downloaded from its cache
			assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "tiles/15/16383/16383.png.tile").isFile());
			// Removes the tiles MapBox downloaded before the map switches to the online source.
			BBMapBoxMapUnity.clearPreloadedMapTiles();
			BBOSMDroidXYOnlineMapUnity.initOSMDroidXYOnlineMapArray(new String[] {server.getUrl() + "v3/placeholder/"});
			assertNotNull(window.tile(15, 16384, 16384));
		} finally {
			// Both servers stop even if an assertion fails, so port 80 is free for the next test
			// that binds it.
			server.stop();
			mapBox.stop();
		}
		// osmdroid reads archives only while external storage is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BBOSMDroidXYArchiveMapUnity.initOSMDroidXYArchiveMapFromAssetsFolder("maps/placeholder.zip");
		// Tile 16384, 16383 lies east of longitude 0 and north of latitude 0.
		assertNotNull(window.tile(15, 16384, 16383));
	}

	@Test
	public void anOnlineMapWithoutCachingShowsWhatItDownloads() throws Exception {
		GameServer server = new GameServer(0, new File("stubs/gameserver/tiles"));
		server.start();
		try {
			// Builds the online map through the static entry point with a one-element URL list and
			// an explicit parent and context.
			BBOSMDroidXYOnlineMapStatic.initOSMDroidXYOnlineMap(window.parent, Collections.singletonList(server.getUrl() + "v3/placeholder/"), false, RuntimeEnvironment.getApplication());
			assertNotNull(window.tile(15, 16384, 16384));
		} finally {
			server.stop();
		}
	}

	@Test
	public void zoomStaysWithinItsLimits() {
		map.setMaxZoom(16);
		for (int i = 0; i < 3; i++) {
			// Starting at 15, three zoom-ins stop at the maximum of 16.
			map.zoomIn();
			window.frame(1000);
		}
		assertEquals(16, map.getCurrentZoomLevel());
		for (int i = 0; i < 3; i++) {
			map.zoomOut();
			window.frame(1000);
		}
		// Three zoom-outs from 16 end at 15, so 15 is the lower limit at this point.
		assertEquals(15, map.getCurrentZoomLevel());
		map.setMinZoom(13);
		window.frame(1000);
		// Lowering the minimum to 13 also moves the current level down to it, with no zoom call.
		assertEquals(13, map.getCurrentZoomLevel());
		map.changeZoomLevel(20);
		window.frame(1000);
		// A requested level of 20 is clamped to the maximum of 16.
		assertEquals(16, map.getCurrentZoomLevel());
	}

	@Test
	public void pansReachTheirTargetAndStopAtTheBoundingBox() {
		pan(BBPosition.initPosition(0.5, 0.3));
		assertCenter(0.3, 0.5);
		// With these bounds, a target at longitude 1 and latitude -1 ends at the edges: longitude
		// 0.02 and latitude -0.01.
		map.setBoundingBox(BBMapBoundingBox.initMapBoundingBox(0.01, 0.02, -0.01, -0.02));
		window.frame(0);
		pan(BBPosition.initPosition(1, -1));
		assertCenter(-0.01, 0.02);
	}

	@Test
	public void pixelsAndPositionsConvertBothWays() {
		pan(BBPosition.initPosition(0.004, 0.003));
		View view = map.getMapView();
		BBPixel center = map.getPixelFromPosition(BBPosition.initPosition(0.004, 0.003), null);
		// The panned-to position must be drawn within one pixel of the view's centre.
		assertEquals(view.getWidth() / 2, center.getX(), 1);
		assertEquals(view.getHeight() / 2, center.getY(), 1);
		BBPosition position = map.getPositionFromPixel(BBPixel.initPixel(30, 40), null);
		BBPixel pixel = map.getPixelFromPosition(position, null);
		// A pixel converted to a position and back lands within half a pixel.
		assertEquals(30, pixel.getX(), 0.5);
		assertEquals(40, pixel.getY(), 0.5);
		// a pan by pixels brings what was there to the centre
		BBPosition right = map.getPositionFromPixel(BBPixel.initPixel(view.getWidth() / 2 + 50, view.getHeight() / 2), null);
		// One frame is enough here, unlike the animated pan to a position.
		map.panWithOffset(50, 0);
		window.frame(0);
		assertCenter(right.getLatitude(), right.getLongitude());
	}

	@Test
	public void onATurnedMapPixelPositionAndTapsAgree() {
		map.setCompassRotationEnabled(true);
		map.setCurrentHeading(90);
		// The frame applies the 90 degree rotation to the projection before the conversions.
		window.frame(0);
		BBPixel pixel = map.getPixelFromPosition(BBPosition.initPosition(0.001, 0), null);
		BBPosition back = map.getPositionFromPixel(pixel, null);
		assertEquals(0.001, back.getLongitude(), PIXEL);
		assertEquals(0, back.getLatitude(), PIXEL);
		List<BBPosition> tapped = new ArrayList<>();
		map.addDummyPositionProviderListener(tapped::add);
		map.setTestwalkStatus(true);
		// One tap goes straight to tapOnMap and one through touch events; both must reach the
		// listener, which makes 2 entries.
		map.tapOnMap(pixel.getX(), pixel.getY());
		window.tap(pixel.getX(), pixel.getY());
		assertEquals(2, tapped.size());
		for (BBPosition position : tapped) {
			assertEquals(0.001, position.getLongitude(), PIXEL);
			assertEquals(0, position.getLatitude(), PIXEL);
		}
	}

	/**
	 * Counts the overlays that are instances of type, subclasses included.
	 */
	static int count(List<Overlay> overlays, Class<?> type) {
		int count = 0;
		for (Overlay overlay : overlays) {
			if (type.isInstance(overlay)) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void markersGoAboveTheOverlaysAndTheirCirclesSwitchOffAndOn() {
		List<Overlay> overlays = map.getMapView().getOverlays();
		BBMarker marker = BBMapUnityTest.marker(0.001, 0.001);
		marker.setZIndex(10);
		marker.setDrawSurroundingCircle(true);
		// A single marker adds one icon overlay and, because its circle is on, one circle overlay.
		map.addMarker(marker);
		assertEquals(1, count(overlays, ItemizedIconOverlay.class));
		assertEquals(1, count(overlays, CircleOverlay.class));
		marker.setDrawSurroundingCircle(false);
		// Switching the circle off or on changes the overlay list at once, without a frame.
		assertEquals(0, count(overlays, CircleOverlay.class));
		marker.setDrawSurroundingCircle(true);
		assertEquals(1, count(overlays, CircleOverlay.class));
		// a removed marker stays off the map when it moves
		map.removeMarker(marker);
		marker.setPosition(BBPosition.initPosition(0.002, 0.002));
		assertEquals(0, count(overlays, ItemizedIconOverlay.class));
		assertEquals(0, count(overlays, CircleOverlay.class));
	}

	/**
	 * Depth-first search that returns the first TextView whose text starts with start, or null if
	 * none does. A matching child is preferred over a match found inside it.
	 */
	static TextView label(ViewGroup group, String start) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			TextView found = child instanceof ViewGroup ? label((ViewGroup) child, start) : null;
			if (child instanceof TextView && ((TextView) child).getText().toString().startsWith(start)) {
				found = (TextView) child;
			}
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void followsThePositionTurnedToTheHeading() {
		map.setCompassRotationEnabled(true);
		map.setHeadingLabelEnabled(true);
		window.frame(0);
		// Set before the zoom, so the zoom ends with a pan to the current position.
		map.setPanToCurrentPositionAfterZoomEnabled(true);
		map.setCurrentPosition(BBPosition.initPosition(0.002, 0.001));
		map.setCurrentHeading(90);
		map.zoomIn();
		// 20 frames of 100 ms, 2 s, leave time for the zoom and the pan that follows it.
		for (int i = 0; i < 20; i++) {
			window.frame(100);
		}
		assertCenter(0.001, 0.002);
		// The heading label shows two decimals followed by a degree sign.
		assertEquals("heading: 90.00 \u00b0", label(window.parent, "heading").getText().toString());
		// turned by 90 degrees, what lies east of the centre is drawn below it
		View view = map.getMapView();
		// After zoomIn the level is 16, where one pixel is PIXEL / 2 degrees, so this point lies
		// 40 pixels east of the centre.
		BBPixel east = map.getPixelFromPosition(BBPosition.initPosition(0.002 + 40 * PIXEL / 2, 0.001), null);
		assertEquals(view.getWidth() / 2, east.getX(), 1);
		// A 90 degree heading turns that eastward offset into 40 pixels below the centre.
		assertEquals(view.getHeight() / 2 + 40, east.getY(), 1);
	}
}
