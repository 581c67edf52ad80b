// Stand-in for the demo (trial) licence server that demo.URLCall asks about this device. It
// listens on 127.0.0.1 and, being a licence server's stand-in, always refuses: every request gets
// HTTP 403 with REFUSAL as its body. The caller passes demo.URLCall a URL such as
// "http://127.0.0.1:" + port() + "/demo?".
package com.ralnebex.android.dev.common.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
	public static final String REFUSAL = "Trial refused: this device has no licence.";

	// The raw query of the latest request (id, lng and fidh from demo.URLCall), or null before any.
	public volatile String lastQuery;
	private HttpServer server;

	// Starts listening on 127.0.0.1; port 0 picks a free port (see port()).
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				lastQuery = exchange.getRequestURI().getRawQuery();
				byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				exchange.sendResponseHeaders(403, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
