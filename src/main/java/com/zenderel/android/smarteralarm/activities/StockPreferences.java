/*
 * Lists saved stocks, each with a name and a symbol. The user can add one through a dialog, delete
 * one from a long-press context menu, or open a separate stock settings screen from the options
 * menu. A single database adapter, opened in onCreate and closed in onDestroy, serves the list
 * query and both writes, and each write calls fillData so the list re-queries. onCreate builds the
 * dialog and finds the list before onResume first calls fillData. A view binder hides the name or
 * symbol text when it is empty.
 */
package com.zenderel.android.smarteralarm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zenderel.android.smarteralarm.dbadapters.StockDbAdapter;
import com.zenderel.android.smarteralarmfull.R;

public class StockPreferences extends Activity {

	private LayoutInflater mInflater;
	private AlertDialog mAddStockDialog;
	private StockDbAdapter mDbHelper;
	private ListView mListView;
	
	/**
	 * Request code passed with the settings launch; onActivityResult receives it back but takes no
	 * action on it.
	 */
	public final static int STOCK_SETTINGS_ACTIVITY_REQUEST_CODE = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since window features cannot be requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// Open for the activity's lifetime and closed in onDestroy. The list, the save button and the
		// delete menu item use it.
		mDbHelper = new StockDbAdapter(this);
		mDbHelper.open();

		// setupViews inflates the add-stock layout with this inflater, so it must be set first.
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
		}
		
		setContentView(R.layout.stock_preferences);
        setupViews();
        // Set after setContentView so findViewById can find it; fillData needs it from the first
        // onResume on.
        mListView = (ListView)findViewById(R.id.stocks);
        // Enables long-press on rows, so onCreateContextMenu builds the delete menu.
        registerForContextMenu(mListView);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		fillData();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		mDbHelper.close();
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	// int group_Id, int item_Id, int order, int title
	public final static int DELETE_ID = Menu.FIRST;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, DELETE_ID, 0, R.string.menu_delete);	
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the long-pressed row's _id, the key that deleteStock removes.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
		switch(item.getItemId()) {
			case DELETE_ID:
				mDbHelper.deleteStock(info.id);
				// Re-queries so the removed stock leaves the list.
				fillData();
				return true;
		}
		return super.onContextItemSelected(item);
	}
	
	public final static int ADD_ID = Menu.FIRST;
	/**
	 * Distinct from ADD_ID because both sit in the same options menu and are told apart by item
	 * id.
	 */
	public final static int SETTINGS_ID = Menu.FIRST + 1;
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) { 
		boolean result = super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt on each showing; clearing first keeps the two items from being added
		// again.
		menu.clear(); 
		menu.add(0, ADD_ID, 0, R.string.menu_add_stock).setIcon(android.R.drawable.ic_menu_add); 
		// Order 1 places settings after add, which has order 0.
		menu.add(0, SETTINGS_ID, 1, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case ADD_ID:
				result = true;
				mAddStockDialog.show();
				break;
			case SETTINGS_ID:
				result = true;
				Intent intent = new Intent(this, StockSettings.class);
				// Started for a result, so the reply arrives in onActivityResult with this request
				// code.
				startActivityForResult(intent, STOCK_SETTINGS_ACTIVITY_REQUEST_CODE);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Nothing to do when returning from the settings activity
	}

	private void fillData() {
		Cursor stocksCursor = mDbHelper.fetchStocks();
		// The activity manages this cursor's lifecycle, so each fillData call can open a fresh
		// one.
		startManagingCursor(stocksCursor);

		String[] from = new String[]{"name", 
									 "symbol",
									 "_id"};
		// Matched by position with from: name goes to stock_name, symbol to stock_symbol, and _id
		// to stock_id. The adapter needs the _id column to give rows their ids.
		int[] to = new int[]{R.id.stock_name, R.id.stock_symbol, R.id.stock_id};
		
		SimpleCursorAdapter stocks = new SimpleCursorAdapter(this, 
				                                               R.layout.stock_row, 
				                                               stocksCursor, from, to);
        stocks.setViewBinder(new StocksViewBinder());
        mListView.setAdapter(stocks);

        mListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
			}
        });
	}
	
	private void setupViews() {
		// No parent view is given, because the dialog hosts this layout.
		View addStock = mInflater.inflate(R.layout.add_stock, null);
		Button addStockSaveButton = (Button)addStock.findViewById(R.id.save_button);
		Button addStockCancelButton = (Button)addStock.findViewById(R.id.cancel_button);
		final EditText addStockNameText = (EditText)addStock.findViewById(R.id.name);
		final EditText addStockSymbolText = (EditText)addStock.findViewById(R.id.symbol);
		
		addStockSaveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// createStock takes the symbol first, then the name.
				mDbHelper.createStock(addStockSymbolText.getText().toString(), 
						                addStockNameText.getText().toString());
				mAddStockDialog.dismiss();
				// The new stock shows in the list only after this re-query.
				fillData();
			}
		});
		
		addStockCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mAddStockDialog.dismiss();
			}
		});
		
		AlertDialog.Builder addStockDialogBuilder = new AlertDialog.Builder(this);
		addStockDialogBuilder.setView(addStock);
		// Built once here and reused by every add from the options menu.
		mAddStockDialog = addStockDialogBuilder.create();
	}
	
	class StocksViewBinder implements SimpleCursorAdapter.ViewBinder {
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			int symbolColumnIndex = 
				cursor.getColumnIndexOrThrow("symbol");
			int nameColumnIndex = 
				cursor.getColumnIndexOrThrow("name");
			// The result is unused; the call throws IllegalArgumentException if _id is missing
			// from the cursor.
			cursor.getColumnIndexOrThrow("_id");
			try {
				if (columnIndex == symbolColumnIndex) {
					TextView textView = (TextView)view;
					String symbol = cursor.getString(columnIndex);
					// An empty symbol sets the view to GONE, so that line collapses in the row.
					textView.setVisibility(symbol.equals("") ? View.GONE : View.VISIBLE);
					textView.setText(symbol);
				} else if (columnIndex == nameColumnIndex) {
					TextView textView = (TextView)view;
					String name = cursor.getString(columnIndex);
					textView.setVisibility(name.equals("") ? View.GONE : View.VISIBLE);
					textView.setText(name);
				}
			} catch (Exception e){
				e.printStackTrace();
			}
			// Returns true for every column, _id included, so the adapter never binds stock_id
			// itself.
			return true;
		}
	}
}
