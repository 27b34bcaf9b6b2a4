/*
 * Robolectric tests of BBLog's outputs. The first test starts a local GameServer with a server
 * communication handler and logs two breadcrumbs. It waits until the listeners have seen a success
 * line for each, then checks the analytics log entries and the Unity message printed for the
 * bridge listener. The second test turns on file, list and NsLogger output and logs one line at
 * level 1 and one at level 20. The first line must reach logcat, the file, the list and printed
 * output, and the second must reach none of them. Both tests restore BBLog's static settings in
 * finally.
 */
package com.zalvino.blockbox.bbcommon.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zalvino.blockbox.bbcommunication.BBServerCommunicationHandler;
import com.zalvino.blockbox.unity.IBBLogListenerBridge;

import gameserver.GameServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BBLogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void breadcrumbsReachServerAndAnalyticsAndLinesReachListenersAndUnity() throws Exception {
		// Server files go to a temporary folder that the rule deletes after the test.
		GameServer server = new GameServer(0, folder.getRoot());
		server.start();
		BBServerCommunicationHandler handler = BBServerCommunicationHandler.initServerCommunicationHandler(
				server.getUrl(), 0, 10000L, 1, 3, RuntimeEnvironment.getApplication());
		handler.start();
		// This thread reads the list while log lines may arrive from other threads, so it is a
		// copy-on-write list.
		List<String> messages = new CopyOnWriteArrayList<>();
		// Only the message text is kept, and the wait loop and the assertions match against it.
		IBBLogListener listener = logLine -> messages.add(logLine.getLogMessage());
		IBBLogListenerBridge bridge = new IBBLogListenerBridge();
		bridge.setUnityObject("Log");
		bridge.setUnityMethodOnLogLineAdded("OnLine");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		BBLog.setServerCommunicationHandler(handler);
		BBLog.addLogListener(listener);
		BBLog.addLogListener(bridge);
		try {
			// Metadata is a flat array of key and value pairs; analytics shows it as {level=3}.
			BBLog.breadcrumbWithMetaDataArray("Game", 1, "level_done", new String[] {"level", "3"});
			BBLog.breadcrumb("Game", 1, "quit");
			// Polls up to 100 times at 100 ms, about 10 s, until both send confirmations have
			// arrived.
			for (int i = 0; i < 100 && !(messages.contains("breadcrumb (quit) succesfully send to server") && messages.contains("breadcrumb (level_done) succesfully send to server")); i++) {
				Thread.sleep(100);
			}
		} finally {
			BBLog.removeLogListener(listener);
			BBLog.removeLogListener(bridge);
			// BBLog's handler and listeners are static and outlive this test, so they are removed
			// before anything else runs.
			BBLog.setServerCommunicationHandler(null);
			System.setOut(out);
			handler.stop();
			server.stop();
		}
		assertTrue(messages.toString(), messages.contains("breadcrumb (level_done) succesfully send to server"));
		assertTrue(messages.toString(), messages.contains("breadcrumb (quit) succesfully send to server"));
		List<String> analytics = ShadowLog.getLogsForTag("FlurryAgent").stream().map(item -> item.msg).collect(Collectors.toList());
		assertTrue(analytics.toString(), analytics.contains("logEvent level_done {level=3}"));
		assertTrue(analytics.toString(), analytics.contains("logEvent quit"));
		// (?s) lets .* span lines, while [^\n]* keeps level_done on the same printed line as the
		// Unity call.
		assertTrue(printed.toString(), printed.toString().matches("(?s).*UnitySendMessage Log\\.OnLine\\([^\n]*level_done\\).*"));
	}

	@Test
	public void linesWithinTheLevelReachLogcatFileListAndNsLogger() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		BBLog.setLogToFile(true);
		BBLog.setLogToList(true);
		BBLog.setNsLoggerEnabled(true);
		// The path is relative; it resolves under external storage, as the file read below shows.
		BBLog.setLogFilePath("BBLogTest");
		BBLog.setLogFileName("log.txt");
		BBLog.setAppendDateToLogFileName(false);
		try {
			BBLog.info("Game", 1, "hello");
			// Logged at level 20 so the final assertion can check that it was filtered out of
			// every output.
			BBLog.debug("Game", 20, "too detailed");
		} finally {
			System.setOut(out);
			BBLog.setLogToFile(false);
			BBLog.setLogToList(false);
			BBLog.setNsLoggerEnabled(false);
			BBLog.setAppendDateToLogFileName(true);
		}
		assertTrue(ShadowLog.getLogsForTag("Game").stream().anyMatch(item -> item.msg.equals("hello")));
		String file = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "BBLogTest/log.txt").toPath()));
		assertTrue(file, file.contains(" - i - Game - hello"));
		String[] lines = BBLog.getLogStringArrayWithExtraFilter(2, "Game", 5, 0);
		assertEquals(1, lines.length);
		assertTrue(lines[0], lines[0].contains("hello"));
		assertTrue(printed.toString(), printed.toString().contains("NSLogger Game [1] i: hello"));
		assertFalse(file + printed, (file + printed).contains("too detailed"));
	}
}
