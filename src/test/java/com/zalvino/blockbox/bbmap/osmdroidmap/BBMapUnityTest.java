/*
 * Drives a filesystem map through its Unity-facing static entry points, from loading to destroy,
 * in one test whose steps build on each other. MapTestSupport supplies the window, draws frames,
 * sends taps and captures the Unity messages. The test loads tiles from assets and attaches a
 * change listener bridge and a clickable marker. It checks the tap, zoom and pan messages, then
 * turns on testwalk and checks that a tap moves the tap location to the tapped position. Last, it
 * checks that destroy detaches the marker, disables the map's overlays and empties the parent
 * view.
 */
package com.zalvino.blockbox.bbmap.osmdroidmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.zalvino.blockbox.bbcommon.position.BBPosition;
import com.zalvino.blockbox.bblocation.BBTapOnMapLocationManagerStatic;
import com.zalvino.blockbox.bblocation.unity.BBTapOnMapLocationManagerUnity;
import com.zalvino.blockbox.bbmap.BBMapStatic;
import com.zalvino.blockbox.bbmap.BBMarker;
import com.zalvino.blockbox.bbmap.BBMarkerIcon;
import com.zalvino.blockbox.bbmap.osmdroidmap.unity.BBOSMDroidXYFilesystemMapUnity;
import com.zalvino.blockbox.bbpoint.BBPoint;
import com.zalvino.blockbox.unity.IBBMapChangedListenerBridge;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtonsController.class)
public class BBMapUnityTest {

	MapTestSupport window;

	@Before
	public void setUp() {
		window = new MapTestSupport();
		// Switches point marker mapping off so the markers keep the looks given here; tearDown
		// sets it back to null.
		BBMarker.setUsePointMarkerMapping(false);
	}

	@After
	public void tearDown() {
		window.close();
		BBMarker.setUsePointMarkerMapping(null);
	}

	/**
	 * Shared with BBOSMDroidMapTest. The icon is 40 by 40 pixels, and the tap offset in the test
	 * depends on that size.
	 */
	static BBMarker marker(double lng, double lat) {
		BBPoint point = BBPoint.initPoint(1, "p");
		point.setPosition(BBPosition.initPosition(lng, lat));
		BBMarkerIcon icon = BBMarkerIcon.initMarkerIcon(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), 40, 40, 7);
		return BBMarker.initMarker(point, 0, icon, 1, true, true);
	}

	@Test
	public void assetsMapFromUnityShowsTilesTakesMarkerTapsGivesTestwalkPositionsAndIsDestroyed() throws Exception {
		BBOSMDroidXYFilesystemMapUnity.initOSMDroidXYFilesystemMapFromAssetsFolder("maps/placeholder");
		// At zoom 15 there are 2^15 = 32768 tiles across, so tile x 16384, y 16384 is the first
		// tile east of longitude 0 and south of latitude 0.
		assertNotNull(window.tile(15, 16384, 16384));

		IBBMapChangedListenerBridge bridge = new IBBMapChangedListenerBridge();
		bridge.setUnityObject("Map");
		bridge.setUnityMethodOnMapChangeStart("OnChangeStart");
		bridge.setUnityMethodOnMapTap("OnTap");
		bridge.setUnityMethodOnMapPan("OnPan");
		bridge.setUnityMethodOnMapZoom("OnZoom");
		BBOSMDroidXYFilesystemMapUnity.addMapChangedListener(bridge);
		BBMarker marker = marker(0.001, 0.001);
		final List<BBMarker> clicked = new ArrayList<>();
		marker.addMarkerOnClickListener(clicked::add);
		BBOSMDroidXYFilesystemMapUnity.addMarker(marker);
		// Draws once so the projection used by getPixelXYFromPosition reflects the current layout.
		window.frame(0);
		float[] xy = BBOSMDroidXYFilesystemMapUnity.getPixelXYFromPosition(0.001, 0.001);
		// the icon stands above its position
		window.tap(xy[0], xy[1] - 20);
		// Exactly one click shows that the marker, not only the map, took the tap.
		assertEquals(1, clicked.size());
		assertTrue(window.unityMessages(), window.unityMessages().contains("UnitySendMessage Map.OnChangeStart()"));
		assertTrue(window.unityMessages(), window.unityMessages().contains("UnitySendMessage Map.OnTap()"));
		BBOSMDroidXYFilesystemMapUnity.zoomIn();
		// The zoom animates, so a second of frames lets it reach level 16 before the pan starts.
		window.frame(1000);
		BBOSMDroidXYFilesystemMapUnity.panWithOffset(10, 10);
		window.frame(1000);
		assertTrue(window.unityMessages(), window.unityMessages().contains("UnitySendMessage Map.OnZoom(16)"));
		assertTrue(window.unityMessages(), window.unityMessages().contains("UnitySendMessage Map.OnPan()"));

		// With testwalk on, a tap on the map moves the tap-on-map location instead of only
		// reporting a tap.
		BBOSMDroidXYFilesystemMapUnity.setTestwalkStatus(true);
		BBTapOnMapLocationManagerUnity.initTapOnMapLocationController(2.78f, false);
		window.tap(100, 100);
		// The expected position is converted from the same pixel that was tapped, so both sides
		// use the same projection.
		float[] lngLat = BBOSMDroidXYFilesystemMapUnity.getPositionLngLatFromPixel(100, 100);
		BBPosition walked = BBTapOnMapLocationManagerStatic.getCurrentLocation().getPosition();
		assertEquals(lngLat[0], walked.getLongitude(), 1e-5);
		assertEquals(lngLat[1], walked.getLatitude(), 1e-5);
		BBTapOnMapLocationManagerStatic.destroy();

		// Copied before destroy, so the overlays the map had can still be checked once the view
		// changes.
		List<Overlay> overlays = new ArrayList<>(window.map().getMapView().getOverlays());
		BBOSMDroidXYFilesystemMapUnity.destroy();
		// Runs and draws whatever destroy posted to the main looper before the checks below.
		window.frame(0);
		assertNull(marker.getMap());
		for (Overlay overlay : overlays) {
			assertFalse(overlay.isEnabled());
		}
		// The map view must be gone from the parent that BBUnityReference was given.
		assertEquals(0, window.parent.getChildCount());
	}
}
