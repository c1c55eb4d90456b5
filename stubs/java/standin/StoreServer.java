package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the app store (the page VersionChecker reads the current version from): a small
 * HTTP server on loopback that shows the version it is given for this app's id and nothing for
 * any other. Point the app at it with the system property mycamview.store.url = Url().
 */
public class StoreServer {
	public static final String APP_ID = "com.jaldemex.mycamview";
	private final HttpServer _Server;
	private volatile String _Version;

	public StoreServer(String version) throws Exception {
		_Version = version;
		_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		_Server.createContext("/store/apps/details", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			boolean known = query != null && ("&" + query + "&").contains("&id=" + APP_ID + "&");
			byte[] body = (known
					? "<html><body><h1>MyCamView</h1><div>Current Version</div><div itemprop=\"softwareVersion\"> " + _Version + " </div></body></html>"
					: "<html><body>Not found</body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(known ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		_Server.start();
	}

	public void SetVersion(String version) {
		_Version = version;
	}

	public String Url() {
		return "http://127.0.0.1:" + _Server.getAddress().getPort() + "/store/apps/details?id=" + APP_ID + "&hl=en";
	}

	public void Stop() {
		_Server.stop(0);
	}
}
