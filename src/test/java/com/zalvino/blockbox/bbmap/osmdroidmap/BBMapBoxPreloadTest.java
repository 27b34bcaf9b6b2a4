/*
 * Tests the tile preload entry points against a local tile server on port 80. Each test reads what
 * the bridge sends to Unity from a buffer that System.out is redirected into. setUp starts the
 * server, redirects the output and names the Unity object and its three callback methods. tearDown
 * restores System.out, stops the server and clears the preloaded tiles, so the next test starts
 * with no tile folder. Each test starts a preload, waits with finished() until the finish message
 * is captured, and then searches the captured text.
 */
package com.zalvino.blockbox.bbmap.osmdroidmap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalvino.blockbox.bbmap.osmdroidmap.unity.BBMapBoxMapUnity;
import com.zalvino.blockbox.unity.IBBMapBoxPreloadMapTileCallbackBridge;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BBMapBoxPreloadTest {

	/**
	 * Kept so tearDown can put back the real standard output after setUp redirects it.
	 */
	final PrintStream out = System.out;
	/**
	 * Collects every line the bridge prints; finished() and the assertions search its text.
	 */
	final ByteArrayOutputStream unity = new ByteArrayOutputStream();
	IBBMapBoxPreloadMapTileCallbackBridge bridge = new IBBMapBoxPreloadMapTileCallbackBridge();
	// src/test/hosts (surefire's jdk.net.hosts.file) puts MapBox's tile servers here
	GameServer mapBox;

	@Before
	public void setUp() throws Exception {
		// An http URL with no port reaches port 80, so the server must listen there to answer for
		// the tile servers' names.
		mapBox = new GameServer(80, new File("stubs/gameserver/tiles"));
		mapBox.start();
		// UnityPlayer's stand-in prints what it sends to Unity
		System.setOut(new PrintStream(unity, true));
		// These names make up the captured strings, which read "UnitySendMessage
		// <object>.<method>(<args>)", for example "Preload.OnFinished(1)".
		bridge.setUnityObject("Preload");
		bridge.setUnityMethodOnPreloadStarted("OnStarted");
		bridge.setUnityMethodOnPreloadProgressChanged("OnProgress");
		bridge.setUnityMethodOnPreloadFinished("OnFinished");
	}

	@After
	public void tearDown() {
		System.setOut(out);
		mapBox.stop();
		BBMapBoxMapUnity.clearPreloadedMapTiles();
	}

	/** The preload downloads on a worker thread and reports its end on the main looper. */
	String finished() throws InterruptedException {
		// Up to 100 rounds of 50 ms, about 5 s. Each round idles the main looper so the finish
		// callback posted there can run.
		for (int i = 0; i < 100 && !unity.toString().contains("Preload.OnFinished"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Returns what was captured even after a timeout, so a failing assertion prints the
		// messages it got.
		return unity.toString();
	}

	@Test
	public void preloadWritesTheBoxTilesReportsItAndClearingDeletesThem() throws Exception {
		// at zoom 1 the box and its two-tile margin wrap onto the four tiles of the world
		BBMapBoxMapUnity.preloadMapTileForTileSource("placeholder", 20, 20, 10, 10, 1, 1, bridge);
		String messages = finished();
		assertTrue(messages, messages.contains("UnitySendMessage Preload.OnStarted()"));
		// Besides start and end, a progress value between them must be reported.
		assertTrue(messages, messages.contains("UnitySendMessage Preload.OnProgress(0.8)"));
		// The argument 1 marks a preload that succeeded; the failure test expects 0.
		assertTrue(messages, messages.contains("UnitySendMessage Preload.OnFinished(1)"));
		File tiles = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tiles");
		// Downloaded tiles are stored as tiles/<zoom>/<x>/<y>.png.tile under the app's files
		// folder; 1/0/1 is one of the four tiles at zoom 1.
		assertTrue(new File(tiles, "1/0/1.png.tile").isFile());
		BBMapBoxMapUnity.clearPreloadedMapTiles();
		// Clearing removes the whole tiles folder, not only the files inside it.
		assertFalse(tiles.exists());
	}

	@Test
	public void failedPreloadsReportTheirError() throws Exception {
		// the server has no tiles at zoom 2
		BBMapBoxMapUnity.preloadMapTileForTileSource("placeholder", 20, 20, 10, 10, 2, 2, bridge);
		// There is nothing to download at zoom 2, yet the preload still finishes, reporting 0.
		assertTrue(finished().contains("UnitySendMessage Preload.OnFinished(0)"));
		// Empties the buffer so the next check cannot match the failure message from the first
		// preload.
		unity.reset();
		BBMapBoxMap.preloadMapTileForTileSource(null, "placeholder", 20, 20, 10, 10, 1, 1, bridge);
		// Checked without finished(), so this failure must be reported on the calling thread
		// before the call returns.
		assertTrue(unity.toString().contains("UnitySendMessage Preload.OnFinished(0)"));
	}
}
