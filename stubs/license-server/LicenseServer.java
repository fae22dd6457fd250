// Stand-in for the licence server: it refuses every key (HTTP 403) and never accepts one.
// Run: java stubs/license-server/LicenseServer.java   (listens on localhost:8361, as the app's url_license_check)
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class LicenseServer {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8361), 0);
		server.createContext("/", exchange -> {
			byte[] body = "refused".getBytes("UTF-8");
			exchange.sendResponseHeaders(403, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("licence server stand-in on localhost:8361, refusing every key");
	}
}
