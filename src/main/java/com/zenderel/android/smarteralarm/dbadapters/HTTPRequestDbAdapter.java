package com.zenderel.android.smarteralarm.dbadapters;

import android.content.Context;
import android.database.Cursor;

/**
 * Stores the HTTP requests that the alarm fires: rows of _id, url and type.
 */
public class HTTPRequestDbAdapter extends TwoColumnDbAdapter {

	public HTTPRequestDbAdapter(Context context) {
		super(context, "smarter_alarm_http_requests", "http_requests", "url", "type");
	}

	public HTTPRequestDbAdapter open() {
		openDatabase();
		return this;
	}

	public long createHTTPRequest(String url, String type) {
		return insert(url, type);
	}

	public boolean deleteHTTPRequest(long rowId) {
		return delete(rowId);
	}

	public Cursor fetchHTTPRequests() {
		return fetch();
	}
}
