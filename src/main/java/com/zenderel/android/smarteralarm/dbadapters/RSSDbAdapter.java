package com.zenderel.android.smarteralarm.dbadapters;

import android.content.Context;
import android.database.Cursor;

/**
 * Stores the RSS feeds that the alarm reads: rows of _id, url and name.
 */
public class RSSDbAdapter extends TwoColumnDbAdapter {

	public RSSDbAdapter(Context context) {
		super(context, "smarter_alarm_rss_feeds", "rss_feeds", "url", "name");
	}

	public RSSDbAdapter open() {
		openDatabase();
		return this;
	}

	public long createRSSFeed(String url, String name) {
		return insert(url, name);
	}

	public boolean deleteRSSFeed(long rowId) {
		return delete(rowId);
	}

	public Cursor fetchRSSFeeds() {
		return fetch();
	}
}
