package com.zenderel.android.smarteralarm.dbadapters;

import android.content.Context;
import android.database.Cursor;

/**
 * Stores the stocks whose quotes the alarm reads: rows of _id, symbol and name.
 */
public class StockDbAdapter extends TwoColumnDbAdapter {

	public StockDbAdapter(Context context) {
		super(context, "smarter_alarm_stocks", "stocks", "symbol", "name");
	}

	public StockDbAdapter open() {
		openDatabase();
		return this;
	}

	public long createStock(String symbol, String name) {
		return insert(symbol, name);
	}

	public boolean deleteStock(long rowId) {
		return delete(rowId);
	}

	public Cursor fetchStocks() {
		return fetch();
	}
}
