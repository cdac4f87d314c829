/*
 * Replaces Google's servers for google-api-client, and tests install it with
 * HttpTransport.setLowLevelHttpTransport. Only GET requests are served; the delete, post and put
 * builders return null. mAnswers, mBody and mStatus are read when a request executes, not when it
 * is built. So a test can change them after installing the server, as the calendar test does with
 * mStatus. mRequests interleaves each URL with the headers added to it afterwards.
 */
package com.zenderel.android.smarteralarm.modules;

import com.google.api.client.http.HttpContent;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.http.LowLevelHttpTransport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Google's servers for google-api-client (HttpTransport.setLowLevelHttpTransport): answers each GET
 * with the body of the first key its URL contains (else mBody), with mStatus and mContentType, and
 * records the URLs and "Name: value" headers in order.
 */
class GoogleServer extends LowLevelHttpTransport {
	/**
	 * Kept in insertion order, so when a URL contains several keys the one added first wins.
	 */
	final Map<String, String> mAnswers = new LinkedHashMap<String, String>();
	final List<String> mRequests = new ArrayList<String>();
	String mBody;
	String mContentType;
	int mStatus = 200;

	GoogleServer(String contentType, String body) {
		mContentType = contentType;
		mBody = body;
	}

	@Override
	public LowLevelHttpRequest buildGetRequest(final String url) {
		// Recorded at build time, before addHeader runs, so each URL is followed by its own
		// headers in mRequests.
		mRequests.add(url);
		return new LowLevelHttpRequest() {
			@Override
			public void addHeader(String name, String value) {
				mRequests.add(name + ": " + value);
			}

			@Override
			public void setContent(HttpContent content) {
			}

			@Override
			public LowLevelHttpResponse execute() {
				// Falls back to mBody when no key is contained in the URL; TasksModuleTest relies
				// on this to answer unlisted paths with "{}".
				String body = mBody;
				for (Map.Entry<String, String> answer : mAnswers.entrySet()) {
					if (url.contains(answer.getKey())) {
						body = answer.getValue();
						break;
					}
				}
				// Encoded once with the platform charset, so the reported content length matches
				// the stream's byte count.
				final byte[] bytes = body.getBytes();
				return new LowLevelHttpResponse() {
					public InputStream getContent() { return new ByteArrayInputStream(bytes); }
					public String getContentEncoding() { return null; }
					public long getContentLength() { return bytes.length; }
					public String getContentType() { return mContentType; }
					// The same mStatus feeds the status line and the status code, so a test
					// setting 401 sees it in both.
					public String getStatusLine() { return "HTTP/1.1 " + mStatus; }
					public int getStatusCode() { return mStatus; }
					public String getReasonPhrase() { return ""; }
					public int getHeaderCount() { return 0; }
					public String getHeaderName(int index) { return null; }
					public String getHeaderValue(int index) { return null; }
				};
			}
		};
	}

	@Override
	public LowLevelHttpRequest buildDeleteRequest(String url) { return null; }

	@Override
	public LowLevelHttpRequest buildPostRequest(String url) { return null; }

	@Override
	public LowLevelHttpRequest buildPutRequest(String url) { return null; }
}
