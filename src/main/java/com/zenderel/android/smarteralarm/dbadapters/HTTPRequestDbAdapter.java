package com.zenderel.android.smarteralarm.dbadapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores the HTTP requests that the alarm fires: rows of _id, url and type, in a database of their own.
 */
public class HTTPRequestDbAdapter {
	private static final String DATABASE_NAME = "smarter_alarm_http_requests";
	private static final String DATABASE_TABLE = "http_requests";
	private static final int DATABASE_VERSION = 1;

	private Context mContext;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + DATABASE_TABLE
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL, type TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public HTTPRequestDbAdapter(Context context) {
		mContext = context;
	}

	public HTTPRequestDbAdapter open() {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Returns the new row's id, or -1 when the row could not be stored.
	 */
	public long createHTTPRequst(String url, String type) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("type", type);
		return mDb.insert(DATABASE_TABLE, null, values);
	}

	public boolean deleteHTTPRequest(long rowId) {
		return mDb.delete(DATABASE_TABLE, "_id = ?", new String[] { String.valueOf(rowId) }) > 0;
	}

	/**
	 * All rows in the order they were added. The rows are read before returning, so the cursor
	 * still holds them after close().
	 */
	public Cursor fetchHTTPRequests() {
		Cursor cursor = mDb.query(DATABASE_TABLE, new String[] { "_id", "url", "type" },
				null, null, null, null, "_id");
		cursor.getCount();
		return cursor;
	}
}
