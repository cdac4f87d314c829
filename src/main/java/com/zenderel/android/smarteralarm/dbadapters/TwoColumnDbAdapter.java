package com.zenderel.android.smarteralarm.dbadapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One table of _id and two text columns, in a database of its own; the adapters name them.
 */
class TwoColumnDbAdapter {
	private static final int DATABASE_VERSION = 1;

	private final Context mContext;
	private final String mDatabaseName;
	private final String mTable;
	private final String[] mColumns;
	private SQLiteOpenHelper mDbHelper;
	private SQLiteDatabase mDb;

	TwoColumnDbAdapter(Context context, String databaseName, String table, String firstColumn, String secondColumn) {
		mContext = context;
		mDatabaseName = databaseName;
		mTable = table;
		mColumns = new String[] { "_id", firstColumn, secondColumn };
	}

	void openDatabase() {
		mDbHelper = new SQLiteOpenHelper(mContext, mDatabaseName, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + mTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ mColumns[1] + " TEXT NOT NULL, " + mColumns[2] + " TEXT NOT NULL)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		mDb = mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Returns the new row's id, or -1 when the row could not be stored.
	 */
	long insert(String first, String second) {
		ContentValues values = new ContentValues();
		values.put(mColumns[1], first);
		values.put(mColumns[2], second);
		return mDb.insert(mTable, null, values);
	}

	boolean delete(long rowId) {
		return mDb.delete(mTable, "_id = ?", new String[] { String.valueOf(rowId) }) > 0;
	}

	/**
	 * All rows in the order they were added. The rows are read before returning, so the cursor
	 * still holds them after close().
	 */
	Cursor fetch() {
		Cursor cursor = mDb.query(mTable, mColumns, null, null, null, null, "_id");
		cursor.getCount();
		return cursor;
	}
}
