package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game's server, which can't be had here. It listens on 127.0.0.1 only.
 * A GET serves a file below the data folder; a POST with a "filename" header stores the body
 * under that name in the data folder.
 * Any other POST carries a JSON array of messages {"id", "method", "arguments", "timestamp"} and is
 * answered with a JSON array of {"id", "method", "errorCode", "errorMessage", "arguments"}:
 * "echo" gives {"echo":"echo"}, "getServerTimestamp" {"timestamp":"yyyy-MM-dd'T'HH:mm:ss.SSS+00:00"},
 * "poll" (lastSQN, longPolling, timeout, groupId, gameId) the events queued since lastSQN for that
 * group and game as {"SQN":n, "<seq>":{"<method>":{arguments}}}, a long poll waiting up to its
 * timeout for one, "checkGameLanguageHash" (gameID) the file language/game_language_<gameID>.json
 * of the data folder and "checkTranslationHashes" (gameID, languageID) {"mapping": the file
 * language/mapping_<gameID>.json, "translation": language/translation_<gameID>_<languageID>.json}.
 * Any other message gets its own arguments back and is queued as an event for its groupId and
 * gameId. A message that fails gets errorCode 1 and the failure as errorMessage.
 * Start: java stubs/gameserver/GameServer.java [port] [data folder]
 */
public class GameServer {

	protected final HttpServer mServer;
	protected final File mDataDir;
	// events per "groupId/gameId", by sequence number
	protected final Map<String, TreeMap<Long, String>> mEvents = new HashMap<>();
	protected long mSqn;
	protected boolean mStopped;

	public GameServer(int port, File dataDir) throws IOException {
		mDataDir = dataDir;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		// a long poll holds its request open, so each request gets its own thread
		mServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			return thread;
		}));
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		synchronized (this) {
			mStopped = true;
			notifyAll();
		}
		mServer.stop(0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	protected void handle(HttpExchange exchange) throws IOException {
		try {
			String fileName = exchange.getRequestHeaders().getFirst("filename");
			if ("GET".equals(exchange.getRequestMethod())) {
				serveFile(exchange);
			} else if (fileName != null) {
				storeFile(exchange, fileName);
			} else {
				answerMessages(exchange);
			}
		} finally {
			exchange.close();
		}
	}

	protected File fileFor(String name) {
		File file = new File(mDataDir, name).getAbsoluteFile();
		// nothing outside the data folder is served or written
		return file.toPath().normalize().startsWith(mDataDir.getAbsoluteFile().toPath().normalize()) ? file : null;
	}

	protected void serveFile(HttpExchange exchange) throws IOException {
		File file = fileFor(exchange.getRequestURI().getPath());
		if (file == null || !file.isFile()) {
			reply(exchange, 404, new byte[0]);
		} else {
			reply(exchange, 200, Files.readAllBytes(file.toPath()));
		}
	}

	protected void storeFile(HttpExchange exchange, String fileName) throws IOException {
		File file = fileFor(fileName);
		if (file == null) {
			reply(exchange, 400, new byte[0]);
			return;
		}
		file.getParentFile().mkdirs();
		try (InputStream in = exchange.getRequestBody()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		reply(exchange, 200, "{}".getBytes("UTF-8"));
	}

	protected void answerMessages(HttpExchange exchange) throws IOException {
		StringBuilder replies = new StringBuilder();
		for (String message : members(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).values()) {
			Map<String, String> fields = members(message);
			String arguments = fields.getOrDefault("arguments", "{}");
			String reply;
			try {
				reply = "0,\"errorMessage\":\"OK\",\"arguments\":" + answer(text(fields.get("method")), members(arguments), arguments);
			} catch (Exception e) {
				reply = "1,\"errorMessage\":\"" + String.valueOf(e).replace("\\", "/").replace("\"", "'") + "\",\"arguments\":{}";
			}
			replies.append(replies.length() == 0 ? "" : ",").append("{\"id\":").append(fields.get("id"))
					.append(",\"method\":").append(fields.getOrDefault("method", "\"\"")).append(",\"errorCode\":").append(reply).append("}");
		}
		reply(exchange, 200, ("[" + replies + "]").getBytes("UTF-8"));
	}

	protected String answer(String method, Map<String, String> args, String arguments) throws Exception {
		switch (method) {
			case "echo":
				return "{\"echo\":\"echo\"}";
			case "getServerTimestamp":
				return "{\"timestamp\":\"" + OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx")) + "\"}";
			case "poll":
				return poll(args.get("groupId") + "/" + args.get("gameId"), Long.parseLong(args.get("lastSQN")),
						"true".equals(args.get("longPolling")), Long.parseLong(args.get("timeout")));
			case "checkGameLanguageHash":
				return read("language/game_language_" + args.get("gameID") + ".json");
			case "checkTranslationHashes":
				return "{\"mapping\":" + read("language/mapping_" + args.get("gameID") + ".json") + ",\"translation\":"
						+ read("language/translation_" + args.get("gameID") + "_" + args.get("languageID") + ".json") + "}";
			default:
				queueEvent(args.get("groupId") + "/" + args.get("gameId"), "{" + quote(method) + ":" + arguments + "}");
				return arguments;
		}
	}

	protected synchronized void queueEvent(String groupAndGame, String event) {
		mEvents.computeIfAbsent(groupAndGame, key -> new TreeMap<>()).put(++mSqn, event);
		notifyAll();
	}

	protected synchronized String poll(String groupAndGame, long lastSqn, boolean longPolling, long timeout) throws InterruptedException {
		long until = System.currentTimeMillis() + timeout;
		StringBuilder events = new StringBuilder();
		while (true) {
			for (Map.Entry<Long, String> event : mEvents.getOrDefault(groupAndGame, new TreeMap<>()).tailMap(lastSqn, false).entrySet()) {
				events.append(",\"").append(event.getKey()).append("\":").append(event.getValue());
			}
			long wait = until - System.currentTimeMillis();
			if (events.length() > 0 || !longPolling || wait <= 0 || mStopped) {
				return "{\"SQN\":" + mSqn + events + "}";
			}
			wait(wait);
		}
	}

	protected String read(String name) throws IOException {
		return new String(Files.readAllBytes(fileFor(name).toPath()), "UTF-8").trim();
	}

	/**
	 * The members of a JSON object or array as raw JSON texts, by key (by index for an array):
	 * {"a":1,"b":{"c":[2]}} gives a=1 and b={"c":[2]}.
	 */
	protected static Map<String, String> members(String json) {
		Map<String, String> members = new LinkedHashMap<>();
		json = json.trim();
		String key = null;
		int depth = 0;
		int start = 1;
		boolean quoted = false;
		for (int i = 1; i < json.length(); i++) {
			char c = json.charAt(i);
			if (quoted) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					quoted = false;
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == '{' || c == '[') {
				depth++;
			} else if (depth > 0 && (c == '}' || c == ']')) {
				depth--;
			} else if (depth == 0 && c == ':') {
				key = text(json.substring(start, i));
				start = i + 1;
			} else if (depth == 0 && (c == ',' || c == '}' || c == ']')) {
				String value = json.substring(start, i).trim();
				if (!value.isEmpty()) {
					members.put(key != null ? key : String.valueOf(members.size()), value);
				}
				key = null;
				start = i + 1;
			}
		}
		return members;
	}

	// a JSON string's text (escapes just drop their backslash); other values as they are
	protected static String text(String json) {
		json = json.trim();
		return json.startsWith("\"") ? json.substring(1, json.length() - 1).replaceAll("\\\\(.)", "$1") : json;
	}

	protected static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	protected static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/gameserver/data");
		GameServer server = new GameServer(port, dataDir);
		server.start();
		System.out.println("game server stand-in on " + server.getUrl() + " serving " + dataDir);
	}
}
