// Stand-in for the Facebook Android SDK's Util class: openUrl() does the real HTTP request and
// parseJson() parses with org.json, throwing FacebookError for an error object.
package com.facebook.android;

import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	/** Sends params in the query string and returns the response body. */
	public static String openUrl(String url, String method, Bundle params) throws IOException {
		StringBuilder query = new StringBuilder();
		for (String key : params.keySet()) {
			query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(key, "UTF-8"))
					.append("=").append(URLEncoder.encode(params.getString(key), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
		connection.setRequestMethod(method);
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.optString("error"));
		}
		return json;
	}
}
