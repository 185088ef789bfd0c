package com.brilavik.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Replacement for the stats server (http://stats.example/timemachine/), which can't be had here.
 * It listens on loopback, accepts log_exec.php, noti.php and pns.php, records each request's
 * script and query parameters, prints them and answers 200. start() points the JVM's standard
 * http.proxyHost/http.proxyPort at it, so the app's requests for stats.example reach it.
 */
public final class StatsServer {
	/** One recorded request: the script and its parameters. */
	public static final class Report {
		public final String script;
		public final Map<String, String> params;

		Report(String script, Map<String, String> params) {
			this.script = script;
			this.params = params;
		}

		@Override
		public String toString() {
			return script + " " + params;
		}
	}

	private static final String[] SCRIPTS = { "log_exec.php", "noti.php", "pns.php" };
	private final HttpServer server;
	private final List<Report> reports = new ArrayList<Report>();

	private StatsServer(HttpServer server) {
		this.server = server;
	}

	public static StatsServer start() throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final StatsServer stats = new StatsServer(http);
		for (final String script : SCRIPTS) {
			http.createContext("/timemachine/" + script, exchange -> stats.record(script, exchange));
		}
		http.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
		return stats;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private void record(String script, HttpExchange exchange) throws IOException {
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		InputStream body = exchange.getRequestBody();
		while (body.read() != -1) {
			// the app posts an empty form; only the query string carries values
		}
		Report report = new Report(script, params);
		System.out.println("stats: " + report);
		synchronized (reports) {
			reports.add(report);
			reports.notifyAll();
		}
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

	private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return params;
	}

	/** The reports recorded so far. */
	public List<Report> reports() {
		synchronized (reports) {
			return Collections.unmodifiableList(new ArrayList<Report>(reports));
		}
	}

	/** Waits up to timeoutMs until at least count reports are recorded, and returns them. */
	public List<Report> await(int count, long timeoutMs) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
		synchronized (reports) {
			while (reports.size() < count && System.nanoTime() < end) {
				reports.wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime())));
			}
			return reports();
		}
	}
}
