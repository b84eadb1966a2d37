// Stand-in for the ad network (an outside service that is not rebuilt here): a plain file server.
// Run: java stubs/AdNetworkStub.java [folder] [port] [holdMillis]
// It serves the files of the folder by request path (the query is ignored; a path ending in '/'
// gets that folder's index.xml), answers 404 for anything else, prints each request line it gets,
// and holds every answer for holdMillis before sending it.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AdNetworkStub {
	public static void main(String[] args) throws Exception {
		Path root = Paths.get(args.length > 0 ? args[0] : "stubs/adnetwork").toAbsolutePath().normalize();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		long hold = args.length > 2 ? Long.parseLong(args[2]) : 0;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getProtocol());
			try {
				Thread.sleep(hold);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			String path = exchange.getRequestURI().getPath();
			Path file = root.resolve(path.substring(1) + (path.endsWith("/") ? "index.xml" : "")).normalize();
			byte[] body = "not found\n".getBytes();
			int status = 404;
			if (file.startsWith(root) && Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
				status = 200;
			}
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		System.out.println("ad network stand-in serving " + root + " on 127.0.0.1:" + port
				+ ", holding answers " + hold + " ms");
	}
}
