package contentbackend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's content backend, which can't be had here: an HTTP server on the loopback
 * address.
 * <ul>
 * <li>GET of any other path serves the file under the data folder that the path names (feeds as
 * JSON, images, audio); a missing file is a 404.</li>
 * <li>/likes/&lt;controller&gt;/&lt;guid&gt;?device=&lt;id&gt;: GET answers {"count": n, "liked":
 * whether that device likes it}, POST toggles that device's like and answers the same.</li>
 * <li>/comments/&lt;controller&gt;/&lt;guid&gt;: GET answers the comments as a JSON array, POST
 * adds the request's body and answers it as a JSON string.</li>
 * <li>/stream/&lt;name&gt;: a live stream of filler audio. Asked with "Icy-MetaData: 1", each
 * METAINT bytes of it are followed by an ICY metadata block, "StreamTitle='…';" when the title
 * changes, the titles being the lines of stream/&lt;name&gt;.txt in turn.</li>
 * </ul>
 * Likes and comments are kept in memory while it runs.
 */
public class ContentBackendStub {

	public static final int METAINT = 1024;
	private static final int BLOCKS_PER_TITLE = 20;
	private static final int MAX_STREAM_BLOCKS = 600;
	private static final long BLOCK_MS = 50;

	private final File dataDir;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "content-backend");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<String, Set<String>> likes = new ConcurrentHashMap<>();
	private final Map<String, List<String>> comments = new ConcurrentHashMap<>();

	public ContentBackendStub(File dataDir, int port) throws IOException {
		this.dataDir = dataDir.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/likes/")) {
				likes(exchange, path.substring("/likes/".length()));
			} else if (path.startsWith("/comments/")) {
				comments(exchange, path.substring("/comments/".length()));
			} else if (path.startsWith("/stream/")) {
				stream(exchange, path.substring("/stream/".length()));
			} else {
				file(exchange, path);
			}
		} catch (IOException e) {
			// The client went away.
		} finally {
			exchange.close();
		}
	}

	private void likes(HttpExchange exchange, String item) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String device = query != null && query.startsWith("device=") ? query.substring("device=".length()) : "";
		Set<String> devices = likes.computeIfAbsent(item, k -> ConcurrentHashMap.newKeySet());
		synchronized (devices) {
			if ("POST".equals(exchange.getRequestMethod()) && !devices.remove(device)) {
				devices.add(device);
			}
			respond(exchange, 200, "application/json", String.format("{\"count\": %d, \"liked\": %b}",
					devices.size(), devices.contains(device)).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void comments(HttpExchange exchange, String item) throws IOException {
		List<String> list = comments.computeIfAbsent(item, k -> Collections.synchronizedList(new ArrayList<>()));
		Object answer = list;
		if ("POST".equals(exchange.getRequestMethod())) {
			String comment = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			list.add(comment);
			answer = comment;
		}
		respond(exchange, 200, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	private void stream(HttpExchange exchange, String name) throws IOException {
		File titlesFile = new File(dataDir, "stream/" + name + ".txt");
		if (!titlesFile.isFile()) {
			respond(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		List<String> titles = Files.readAllLines(titlesFile.toPath(), StandardCharsets.UTF_8);
		boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		if (icy) {
			exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
		}
		exchange.sendResponseHeaders(200, 0);
		OutputStream os = exchange.getResponseBody();
		String sent = null;
		for (int block = 0; block < MAX_STREAM_BLOCKS; block++) {
			os.write(new byte[METAINT]);
			if (icy) {
				String title = titles.get(block / BLOCKS_PER_TITLE % titles.size());
				os.write(metadata(title.equals(sent) ? null : "StreamTitle='" + title + "';"));
				sent = title;
			}
			os.flush();
			try {
				Thread.sleep(BLOCK_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * A length byte counting 16-byte units, then the text padded with zeros; null gives length 0.
	 */
	static byte[] metadata(String text) {
		byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
		int units = (bytes.length + 15) / 16;
		byte[] block = new byte[1 + units * 16];
		block[0] = (byte) units;
		System.arraycopy(bytes, 0, block, 1, bytes.length);
		return block;
	}

	private void file(HttpExchange exchange, String path) throws IOException {
		File file = new File(dataDir, path).getCanonicalFile();
		if (!file.toPath().startsWith(dataDir.toPath()) || !file.isFile()) {
			respond(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".json") ? "application/json" : name.endsWith(".png") ? "image/png"
				: name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
		respond(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
