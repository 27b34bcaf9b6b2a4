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

/**
 * Stand-in for the game's server, which can't be had here. It listens on 127.0.0.1 only.
 * A GET serves a file below the data folder; a POST with a "filename" header stores the body
 * under that name in the data folder.
 * Start: java stubs/gameserver/GameServer.java [port] [data folder]
 */
public class GameServer {

	protected final HttpServer mServer;
	protected final File mDataDir;

	public GameServer(int port, File dataDir) throws IOException {
		mDataDir = dataDir;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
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
				reply(exchange, 404, new byte[0]);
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
