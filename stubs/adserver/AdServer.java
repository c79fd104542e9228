/*
 * Stand-in for the ad service, which is not rebuilt here. It answers the SDK's ad requests from
 * its own data in stubs/adserver/ads (one file per siteId and kind of request), answers tracking
 * events with a 1x1 GIF, serves its own images from stubs/adserver/images, and prints every
 * request that it gets. Run it from the project's root: java stubs/adserver/AdServer.java
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer {

	public static final int PORT = 8090;
	static final Path HOME = Paths.get("stubs", "adserver");
	static final byte[] GIF = {
		'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff,
		(byte) 0xff, '!', (byte) 0xf9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';' };

	/** Every request line that the server got, in order. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static final AtomicInteger answers = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Stub ad server listening on 127.0.0.1:" + PORT);
	}

	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", AdServer::handle);
		server.start();
		return server;
	}

	static void handle(HttpExchange exchange) throws IOException {
		String uri = exchange.getRequestURI().toString();
		requests.add(uri);
		System.out.println("stub ad server: " + exchange.getRequestMethod() + " " + uri);
		String path = exchange.getRequestURI().getPath();
		String name = Paths.get(path).getFileName() == null ? "" : Paths.get(path).getFileName().toString();
		if (path.startsWith("/ads/event/")) {
			send(exchange, 200, "image/gif", GIF);
		} else if (path.startsWith("/images/") && Files.isRegularFile(HOME.resolve("images").resolve(name))) {
			send(exchange, 200, "image/png", Files.readAllBytes(HOME.resolve("images").resolve(name)));
		} else if (path.startsWith("/ads/mobile/cut.")) {
			// an answer that breaks off: its first part is sent, then the connection is dropped
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("{\"response\":true,".getBytes(StandardCharsets.UTF_8));
			exchange.getResponseBody().flush();
			throw new IOException("answer cut off");
		} else if (path.startsWith("/ads/mobile/") || path.startsWith("/ads/mobilejs/")) {
			Path ad = HOME.resolve("ads").resolve(name);
			byte[] body = Files.isRegularFile(ad) ? Files.readAllBytes(ad) : noAd(name);
			send(exchange, 200, "application/json", body);
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The answer for a siteId that has no ad: the ids that the SDK reports its no-ad event with. */
	static byte[] noAd(String name) {
		String siteId = name.substring(0, name.indexOf('.') < 0 ? name.length() : name.indexOf('.'));
		return ("{\"response\":false,\"oasId\":\"oas-" + siteId + "\",\"creativeId\":\"none\",\"asrId\":\"asr-"
				+ answers.incrementAndGet() + "\"}").getBytes(StandardCharsets.UTF_8);
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
