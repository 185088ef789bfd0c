package com.brilavik.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Replacement for the stats server (https://stats.example/timemachine/), which can't be had here.
 * It listens on loopback, accepts log_exec.php, noti.php and pns.php, records each request's
 * script, query parameters and whether it came over TLS, prints them and answers 200.
 * start() points the JVM's standard https.proxyHost/https.proxyPort at a loopback CONNECT tunnel
 * to its HTTPS port, whose self-signed certificate for stats.example (made on first use with the
 * JDK's keytool) HttpsURLConnection is set to trust, so the app's requests for stats.example reach
 * it; http.proxyHost/http.proxyPort point at its plain HTTP port, where a cleartext report lands.
 */
public final class StatsServer {
	/** One recorded request: the script, its parameters and whether it came over TLS. */
	public static final class Report {
		public final String script;
		public final Map<String, String> params;
		public final boolean secure;

		Report(String script, Map<String, String> params, boolean secure) {
			this.script = script;
			this.params = params;
			this.secure = secure;
		}

		@Override
		public String toString() {
			return script + " " + params;
		}
	}

	private static final String[] SCRIPTS = { "log_exec.php", "noti.php", "pns.php" };
	private static final char[] PASSWORD = "stats-pw".toCharArray();
	private static SSLContext tlsContext;
	private final HttpServer server;
	private final HttpsServer httpsServer;
	private final ServerSocket tunnel;
	private final SSLSocketFactory previousFactory;
	private final List<Report> reports = new ArrayList<Report>();

	private StatsServer(HttpServer server, HttpsServer httpsServer, ServerSocket tunnel) {
		this.server = server;
		this.httpsServer = httpsServer;
		this.tunnel = tunnel;
		this.previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	}

	public static StatsServer start() throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		SSLContext tls = tls();
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		final StatsServer stats = new StatsServer(http, https, new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")));
		for (final String script : SCRIPTS) {
			http.createContext("/timemachine/" + script, exchange -> stats.record(script, exchange));
			https.createContext("/timemachine/" + script, exchange -> stats.record(script, exchange));
		}
		http.start();
		https.start();
		daemon(stats::acceptTunnels);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(stats.tunnel.getLocalPort()));
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		return stats;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
		try {
			tunnel.close();
		} catch (IOException e) {
			// nothing more to close
		}
		server.stop(0);
		httpsServer.stop(0);
	}

	/**
	 * The key and trust for stats.example: a self-signed certificate (CN and SAN dns:stats.example)
	 * that the JDK's keytool makes into a temporary PKCS12 file on first use.
	 */
	private static synchronized SSLContext tls() throws IOException {
		if (tlsContext == null) {
			File file = File.createTempFile("stats", ".p12");
			file.delete(); // keytool makes it
			try {
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
						"-alias", "stats", "-keyalg", "RSA", "-dname", "CN=stats.example", "-ext", "SAN=dns:stats.example",
						"-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD))
						.redirectErrorStream(true).start();
				String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool failed: " + output);
				}
				KeyStore store = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(file)) {
					store.load(in, PASSWORD);
				}
				KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keys.init(store, PASSWORD);
				TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trust.init(store);
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
				tlsContext = context;
			} catch (InterruptedException | GeneralSecurityException e) {
				throw new IOException(e);
			} finally {
				file.delete();
			}
		}
		return tlsContext;
	}

	/** Takes connections on the tunnel port until stop() closes it. */
	private void acceptTunnels() {
		try {
			while (true) {
				Socket client = tunnel.accept();
				daemon(() -> connect(client));
			}
		} catch (IOException e) {
			// stopped
		}
	}

	/** Reads a CONNECT request, answers it and pipes the bytes to and from the HTTPS port. */
	private void connect(Socket client) {
		try (Socket c = client; Socket target = new Socket("127.0.0.1", httpsServer.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			StringBuilder head = new StringBuilder();
			for (int b; head.indexOf("\r\n\r\n") < 0 && (b = in.read()) != -1; ) {
				head.append((char) b);
			}
			if (!head.toString().startsWith("CONNECT ")) {
				return;
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread back = daemon(() -> pipe(target, c));
			pipe(c, target);
			back.join();
		} catch (IOException | InterruptedException e) {
			// the connection ended
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// one side closed
		}
	}

	private static Thread daemon(Runnable run) {
		Thread thread = new Thread(run, "stats-tunnel");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private void record(String script, HttpExchange exchange) throws IOException {
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		InputStream body = exchange.getRequestBody();
		while (body.read() != -1) {
			// the app posts an empty form; only the query string carries values
		}
		// answer before recording, so a test that stops the server once it sees the report
		// doesn't cut the answer off (the client would then send the request again)
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
		Report report = new Report(script, params, exchange instanceof HttpsExchange);
		System.out.println("stats: " + report);
		synchronized (reports) {
			reports.add(report);
			reports.notifyAll();
		}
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
