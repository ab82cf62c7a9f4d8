// Stand-in for the LiveView server (a host program, not part of this repository): it plays the
// server's publish web service on loopback so the LiveView client's table publishers can be run
// and tested. It keeps what is published and can be told to refuse requests.
package com.melnodor.liveview.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers POST (a publish: one JSON tuple per line) and DELETE (a publisher closed) under
 * /tables/{table}/publishers/{publisher} on the loopback address, on a free port. With a failure
 * status set, every request is answered with that status instead.
 */
public class LiveViewServerStandIn implements AutoCloseable {
	private final HttpServer server;
	private final List<String> published = new CopyOnWriteArrayList<>();
	private final List<String> closedPublishers = new CopyOnWriteArrayList<>();
	private volatile int failureStatus;

	public LiveViewServerStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/tables/", this::handle);
		server.start();
	}

	/** The root URI of the web service. */
	public URI getURI() {
		InetSocketAddress a = server.getAddress();
		return URI.create("http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/");
	}

	/** Each published tuple, as the JSON line it came as. */
	public List<String> getPublished() {
		return published;
	}

	/** The paths of the publishers closed by DELETE. */
	public List<String> getClosedPublishers() {
		return closedPublishers;
	}

	/** Answers every later request with this HTTP status (0 answers normally again). */
	public void setFailureStatus(int status) {
		this.failureStatus = status;
	}

	private void handle(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			String path = ex.getRequestURI().getPath();
			int status;
			if (failureStatus != 0) {
				status = failureStatus;
			} else if (!path.matches("/tables/[^/]+/publishers/[^/]+")) {
				status = 404;
			} else if ("POST".equals(ex.getRequestMethod())) {
				for (String line : body.split("\n")) {
					if (!line.trim().isEmpty()) {
						published.add(line.trim());
					}
				}
				status = 200;
			} else if ("DELETE".equals(ex.getRequestMethod())) {
				closedPublishers.add(path);
				status = 204;
			} else {
				status = 405;
			}
			ex.sendResponseHeaders(status, -1);
		} finally {
			ex.close();
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
