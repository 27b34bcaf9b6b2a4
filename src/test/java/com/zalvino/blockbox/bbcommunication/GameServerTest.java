/*
 * Exercises the client communication classes against a GameServer that is created for each test
 * with the TemporaryFolder as its data root and stopped afterwards. Each test points its handlers
 * at server.getUrl() and queues its messages before calling start(). It then blocks on a Replies
 * queue for every expected answer. Replies records which callback fired, so a test can tell a
 * success apart from a timeout. Several tests also stop the server partway through to check how
 * the client reports a server that is gone.
 */
package com.zalvino.blockbox.bbcommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalvino.blockbox.bbcommon.communication.BBFileUploadServerMessage;
import com.zalvino.blockbox.bbcommon.communication.BBServerMessage;
import com.zalvino.blockbox.bbcommon.communication.IBBServerMessageCallback;
import com.zalvino.blockbox.bbcommunication.communicationthread.unity.BBHttpJsonServerCommunicationThreadUnity;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Messages, uploads, polling, status checks and downloads against the game server stand-in, started on a free port with a temp data folder. */
@RunWith(RobolectricTestRunner.class)
public class GameServerTest {

	/**
	 * JUnit makes a new folder before each test and deletes it afterwards, so uploaded files and
	 * files served for download never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Robolectric's application, handed to every handler and status check as their Context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private GameServer server;

	/** Collects every reply handed to it, noting the callback of the last one. */
	public static class Replies implements IBBServerMessageCallback {
		/**
		 * Unbounded, so a callback never blocks the communication thread that calls it; replies
		 * come out in the order they arrived.
		 */
		final BlockingQueue<BBServerMessage> replies = new LinkedBlockingQueue<>();
		/**
		 * Volatile because a callback thread writes it while the test thread reads it after next()
		 * returns.
		 */
		volatile String callback;

		public void onSuccessCallback(BBServerMessage message) { callback = "success"; replies.add(message); }
		public void onFailureCallback(BBServerMessage message) { callback = "failure"; replies.add(message); }
		public void onTimeoutCallback(BBServerMessage message) { callback = "timeout"; replies.add(message); }

		/**
		 * Waits up to 20 s for the next reply and fails the test on a null result, so a missing
		 * answer fails the test instead of hanging it.
		 */
		public BBServerMessage next() throws InterruptedException {
			BBServerMessage message = replies.poll(20, TimeUnit.SECONDS);
			assertNotNull("no reply", message);
			return message;
		}
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 means the test cannot know the port in advance, so every client takes its address
		// from getUrl().
		server = new GameServer(0, folder.getRoot());
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private BBServerCommunicationHandler handler() {
		// Sends both URL arguments to the same server; 10000 ms is the timeout here, where the
		// timeout test passes 500.
		return BBServerCommunicationHandler.initServerCommunicationHandler(server.getUrl(), server.getUrl(), 0, 10000L, 1, 3, context);
	}

	/**
	 * Pairs the arguments up as key, value, key, value; for example, args("gameID", 99) gives
	 * {gameID=99}. An odd count throws ArrayIndexOutOfBoundsException on the last key, a
	 * non-String key throws ClassCastException, and a repeated key keeps its last value.
	 */
	private static Map<String, Object> args(Object... keysAndValues) {
		Map<String, Object> args = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			args.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return args;
	}

	@Test
	public void messagesSentTogetherGetTheirOwnRepliesAndErrorCodes() throws Exception {
		BBServerCommunicationHandler handler = handler();
		Replies echo = new Replies(), time = new Replies(), unknownGame = new Replies();
		// All three messages are queued before start(), so they go out together, and each Replies
		// proves that its answer was routed back to its own message.
		handler.pushServerMessage(BBServerMessage.initServerMessage("echo", null, echo));
		handler.pushServerMessage(BBServerMessage.initServerMessage("getServerTimestamp", null, time));
		handler.pushServerMessage(BBServerMessage.initServerMessage("checkGameLanguageHash", args("gameID", 99), unknownGame));
		handler.start();
		try {
			assertEquals("echo", echo.next().getResponseArguments().get("echo"));
			String timestamp = (String) time.next().getResponseArguments().get("timestamp");
			// Only checks that the server time parses and lies within a minute of the local clock.
			assertTrue(timestamp, Math.abs(BBTime.parseServerTimeStringToDate(timestamp).getTime() - System.currentTimeMillis()) < 60000);
			// Game 99 has no languages on the server, which answers with error code 1 rather than
			// a transport failure.
			assertEquals(1, unknownGame.next().getResponseErrorCode().intValue());
		} finally {
			handler.stop();
		}
	}

	@Test
	public void aReplyLaterThanTheTimeoutReachesOnTimeout() throws Exception {
		// The server is asked to hold the long poll for up to 3000 ms, but the client gives up
		// after 500 ms, so the client times out first.
		BBServerCommunicationHandler handler = BBServerCommunicationHandler.initServerCommunicationHandler(server.getUrl(), 0, 500L, 1, 3, context);
		Replies poll = new Replies();
		handler.pushServerMessage(BBServerMessage.initServerMessage("poll",
				args("lastSQN", -1, "longPolling", true, "timeout", 3000, "groupId", 1, "gameId", 1), poll));
		handler.start();
		try {
			poll.next();
			// The timed-out message still reaches its callback, through onTimeoutCallback, and the
			// handler's status becomes TIMEOUT.
			assertEquals("timeout", poll.callback);
			assertEquals(BB_SERVER_COMMUNICATION_STATUS.TIMEOUT, handler.getServerCommunicationStatus());
		} finally {
			handler.stop();
		}
	}

	@Test
	public void fileUploadIsStoredUnderItsName() throws Exception {
		File photo = folder.newFile("photo.jpg");
		Files.write(photo.toPath(), "picture".getBytes());
		BBServerCommunicationHandler handler = handler();
		Replies upload = new Replies();
		// The remote name is a path relative to the server's data root, so the file must end up at
		// folder/uploads/p1.jpg.
		handler.pushServerMessage(BBFileUploadServerMessage.initFileUploadServerMessage(photo, "uploads/p1.jpg", upload));
		handler.start();
		try {
			assertEquals(0, upload.next().getResponseErrorCode().intValue());
			assertArrayEquals("picture".getBytes(), Files.readAllBytes(new File(folder.getRoot(), "uploads/p1.jpg").toPath()));
		} finally {
			handler.stop();
		}
	}

	@Test
	public void pollersReceiveAnotherClientsMessage() throws Exception {
		Replies longPolled = new Replies(), shortPolled = new Replies(), sent = new Replies();
		// Both pollers register a callback for "move", and their 1, 2 match the groupId and gameId
		// of the move sent below. Map.of is immutable, so it is copied into a HashMap.
		BBServerPollingHandler longPoller = BBServerPollingHandler.initServerPollingHandler(server.getUrl(), 0, "poll", 1, 2,
				new HashMap<String, IBBServerMessageCallback>(Map.of("move", longPolled)), 10000L, true, 5000, null, context);
		// Differs from the long poller only in its polling flag (false) and its last numeric
		// argument.
		BBServerPollingHandler shortPoller = BBServerPollingHandler.initServerPollingHandler(server.getUrl(), 0, "poll", 1, 2,
				new HashMap<String, IBBServerMessageCallback>(Map.of("move", shortPolled)), 10000L, false, 5000, 200, context);
		BBServerCommunicationHandler sender = handler();
		longPoller.start();
		shortPoller.start();
		sender.pushServerMessage(BBServerMessage.initServerMessage("move", args("groupId", 1, "gameId", 2, "x", 7), sent));
		sender.start();
		try {
			// The sender gets its own echo of x, and each poller receives the same move as an
			// event.
			assertEquals(7, sent.next().getResponseArguments().get("x"));
			assertEquals(7, longPolled.next().getResponseArguments().get("x"));
			assertEquals(7, shortPolled.next().getResponseArguments().get("x"));
		} finally {
			longPoller.stop();
			shortPoller.stop();
			sender.stop();
		}
	}

	@Test
	public void statusChecksAnswerWhileTheServerRuns() throws Exception {
		// The server is checked first while it runs, then after stop(); the URL is kept because
		// getUrl() is read before the server goes away.
		assertTrue(BBServerStatusHandler.checkServerAccessibility(server.getUrl(), 0, 5000, context));
		assertTrue(BBServerStatusHandler.checkServerSpeed(server.getUrl(), 0, 5000, context) >= 0);
		String url = server.getUrl();
		server.stop();
		assertFalse(BBServerStatusHandler.checkServerAccessibility(url, 0, 5000, context));
	}

	@Test
	public void downloadCopiesAServedFile() throws Exception {
		// The file written under the data root is served at the same relative path appended
		// directly to getUrl().
		File tile = new File(folder.getRoot(), "tiles/1/2/3.png");
		tile.getParentFile().mkdirs();
		Files.write(tile.toPath(), "tile".getBytes());
		File target = new File(context.getCacheDir(), "3.png");
		assertTrue(BBFileDownload.download(server.getUrl() + "tiles/1/2/3.png", target, 5000L));
		assertArrayEquals("tile".getBytes(), Files.readAllBytes(target.toPath()));
		// A missing file throws FileNotFoundException, and the next line shows that the failed
		// call leaves the earlier copy at the target untouched.
		assertThrows(FileNotFoundException.class, () -> BBFileDownload.download(server.getUrl() + "tiles/9.png", target));
		assertArrayEquals("tile".getBytes(), Files.readAllBytes(target.toPath()));
	}

	@Test
	public void unityRawPostAndUploadAnswerCodeAndContent() throws Exception {
		// The Unity calls return "code;body": code 0 with the server's JSON reply, which carries
		// the request id 5 back.
		assertEquals("0;[{\"id\":5,\"method\":\"echo\",\"errorCode\":0,\"errorMessage\":\"OK\",\"arguments\":{\"echo\":\"echo\"}}]",
				BBHttpJsonServerCommunicationThreadUnity.doHttpPost(server.getUrl(), "[{\"id\":5,\"method\":\"echo\",\"arguments\":{}}]", 5000));
		File local = folder.newFile("local.txt");
		Files.write(local.toPath(), "hello".getBytes());
		// An upload is answered with the id given to the call (6) and an empty method name.
		assertEquals("0;[{\"id\":6,\"method\":\"\",\"arguments\":{},\"errorCode\":0,\"errorMessage\":\"OK\"}]",
				BBHttpJsonServerCommunicationThreadUnity.doHttpFileUploadPost(server.getUrl(), local.getAbsolutePath(), "unity/remote.txt", 6, 5000));
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(folder.getRoot(), "unity/remote.txt").toPath()));
		String url = server.getUrl();
		server.stop();
		// With the server stopped, the call returns a string starting with "-2;" instead of
		// throwing.
		String refused = BBHttpJsonServerCommunicationThreadUnity.doHttpPost(url, "[]", 5000);
		assertTrue(refused, refused.startsWith("-2;"));
	}
}
