package com.zenderel.android.smarteralarm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A local HTTP server on 127.0.0.1 for tests. Answers are chosen by the first registered key that
 * the request line contains (method + " " + URI, absolute when it arrives through the proxy
 * properties); an unmatched request gets 404. Every request is recorded with its body.
 */
public class TestServer {

	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> authorizations = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> mAnswers = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private final HttpServer mServer;

	public TestServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			requests.add(line + (body.size() > 0 ? " " + body.toString(StandardCharsets.UTF_8) : ""));
			authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
			String answer = null;
			synchronized (mAnswers) {
				for (Map.Entry<String, String> e : mAnswers.entrySet()) {
					if (line.contains(e.getKey())) {
						answer = e.getValue();
						break;
					}
				}
			}
			byte[] bytes = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		mServer.start();
	}

	/** Answers every request whose request line contains key with body. */
	public TestServer answer(String key, String body) {
		mAnswers.put(key, body);
		return this;
	}

	public String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	/** Sends the JVM's plain http:// requests (the modules' fixed addresses) to this server. */
	public TestServer asProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
		System.setProperty("http.nonProxyHosts", "");
		return this;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
		mServer.stop(0);
	}

	/** Idles the paused main looper until the condition holds, for at most ten seconds. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
