/*
 * Runs HTTPRequestHelper against a local TestServer and checks what reaches a Handler on the main
 * looper, which appends each message's "RESPONSE" string to mResponses. That handler only runs
 * when the main looper is idled, so each test waits in TestServer.idleUntil until the expected
 * number of responses has arrived, then asserts on them and on what the server recorded.
 */
package com.zenderel.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenderel.android.smarteralarm.TestServer;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTTPRequestHelperTest {

	private TestServer mServer;
	private final List<String> mResponses = new ArrayList<String>();
	private HTTPRequestHelper mHelper;

	@Before
	public void setUp() throws Exception {
		// Keys match by substring of the request line, so a path containing neither key, such as
		// "/missing", gets a 404.
		mServer = new TestServer().answer("/feed", "feed body").answer("/form", "posted");
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				mResponses.add(msg.getData().getString("RESPONSE"));
			}
		};
		mHelper = new HTTPRequestHelper(HTTPRequestHelper.getResponseHandlerInstance(handler), handler);
	}

	@After
	public void tearDown() {
		// Also clears the proxy properties that asProxy sets, so they don't carry into the next
		// test.
		mServer.stop();
	}

	@Test
	public void getSendsHeadersAndBasicAuthAndHandsOnTheBody() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Test", "1");
		mHelper.performGet(mServer.url("/feed"), "user", "secret", headers);
		TestServer.idleUntil(() -> mResponses.size() == 1);
		assertEquals("feed body", mResponses.get(0));
		assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes()),
				mServer.authorizations.get(0));
	}

	@Test
	public void postSendsTheFormEncoded() {
		Map<String, String> form = new HashMap<String, String>();
		form.put("name", "a b&c");
		mHelper.performPost(mServer.url("/form"), null, null, null, form);
		TestServer.idleUntil(() -> mResponses.size() == 1);
		assertEquals("posted", mResponses.get(0));
		// In the form body "a b&c" is encoded as "a+b%26c", which TestServer appends after the
		// request line.
		assertEquals("POST /form name=a+b%26c", mServer.requests.get(0));
		// No user and password means no Authorization header, which TestServer records as the
		// string "null".
		assertEquals("null", mServer.authorizations.get(0));
	}

	@Test
	public void failedRequestsStillReachTheHandler() {
		// A 404, a refused connection on port 1 and an unparsable address must each still produce
		// one message starting with "Error".
		mHelper.performGet(mServer.url("/missing"), null, null, null);
		mHelper.performGet("http://127.0.0.1:1/refused", null, null, null);
		mHelper.performGet("not a url", null, null, null);
		TestServer.idleUntil(() -> mResponses.size() == 3);
		for (String response : mResponses) {
			assertTrue(response, response.startsWith("Error"));
		}
	}

	@Test
	public void fixedAddressesReachTheServerThroughTheProxyProperties() {
		mServer.asProxy();
		mHelper.performGet("http://news.example/feed", null, null, null);
		TestServer.idleUntil(() -> mResponses.size() == 1);
		// The absolute URI in the request line shows the request came through the proxy settings
		// to this server.
		assertEquals("GET http://news.example/feed", mServer.requests.get(0));
	}
}
