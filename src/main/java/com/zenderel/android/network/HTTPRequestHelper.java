package com.zenderel.android.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Runs one HTTP request on the calling thread and hands the outcome to a Handler as the String
 * under "RESPONSE". A failure arrives there too, as a text starting with "Error - ", never as a
 * throw.
 */
public class HTTPRequestHelper {
	private ResponseHandler<String> mResponseHandler;
	private Handler mHandler;

	public HTTPRequestHelper(ResponseHandler<String> responseHandler, Handler handler) {
		mResponseHandler = responseHandler;
		mHandler = handler;
	}

	/**
	 * A 2xx response sends its body (UTF-8 unless the response names a charset); any other status
	 * sends "Error - " and the status line.
	 */
	public static ResponseHandler<String> getResponseHandlerInstance(final Handler handler) {
		return new ResponseHandler<String>() {
			public String handleResponse(HttpResponse response) throws IOException {
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				String result;
				if (status < 200 || status >= 300) {
					result = "Error - " + response.getStatusLine();
				} else if (entity == null) {
					result = "";
				} else {
					result = EntityUtils.toString(entity, StandardCharsets.UTF_8);
				}
				sendResponse(handler, result);
				return result;
			}
		};
	}

	/**
	 * user and pass, when user is not null, are sent as HTTP basic authentication; headers may be
	 * null.
	 */
	public void performGet(String url, String user, String pass, Map<String, String> headers) {
		try {
			execute(new HttpGet(url), user, pass, headers);
		} catch (Exception e) {
			sendResponse(mHandler, "Error - " + e.getMessage());
		}
	}

	/**
	 * formParams, when not null, are sent form-urlencoded in UTF-8.
	 */
	public void performPost(String url, String user, String pass, Map<String, String> headers,
			Map<String, String> formParams) {
		try {
			HttpPost post = new HttpPost(url);
			if (formParams != null) {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> param : formParams.entrySet()) {
					pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
				}
				post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
			}
			execute(post, user, pass, headers);
		} catch (Exception e) {
			sendResponse(mHandler, "Error - " + e.getMessage());
		}
	}

	private void execute(HttpRequestBase request, String user, String pass, Map<String, String> headers)
			throws IOException {
		if (user != null) {
			String credentials = user + ":" + pass;
			request.addHeader("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				request.addHeader(header.getKey(), header.getValue());
			}
		}
		try (CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties().build()) {
			client.execute(request, mResponseHandler);
		}
	}

	private static void sendResponse(Handler handler, String response) {
		Message message = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("RESPONSE", response);
		message.setData(bundle);
		handler.sendMessage(message);
	}
}
