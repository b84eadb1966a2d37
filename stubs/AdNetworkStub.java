// Stand-in for the ad network (an outside service that is not rebuilt here): a plain file server.
// Run: java stubs/AdNetworkStub.java [folder] [port] [holdMillis] [httpsPort]
// It serves the files of the folder by request path (the query is ignored; a path ending in '/'
// gets that folder's index.xml), answers 404 for anything else, prints each request line it gets
// (with " over TLS" after one that came by https), and holds every answer for holdMillis before
// sending it. It serves http on port (80) and https on httpsPort (443) with the self-signed key of
// <folder>.p12 (password "adnetwork"), which names the ad hosts and localhost; a client trusts it by
// taking that file as its trust store.
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AdNetworkStub {
	public static void main(String[] args) throws Exception {
		Path root = Paths.get(args.length > 0 ? args[0] : "stubs/adnetwork").toAbsolutePath().normalize();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		long hold = args.length > 2 ? Long.parseLong(args[2]) : 0;
		int httpsPort = args.length > 3 ? Integer.parseInt(args[3]) : 443;
		char[] password = "adnetwork".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(root + ".p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		com.sun.net.httpserver.HttpHandler files = exchange -> {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getProtocol() + (exchange instanceof HttpsExchange ? " over TLS" : ""));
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
		};
		for (HttpServer each : new HttpServer[] { server, secure }) {
			each.createContext("/", files);
			each.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			each.start();
		}
		System.out.println("ad network stand-in serving " + root + " on 127.0.0.1:" + port
				+ " (http) and " + httpsPort + " (https), holding answers " + hold + " ms");
	}
}
