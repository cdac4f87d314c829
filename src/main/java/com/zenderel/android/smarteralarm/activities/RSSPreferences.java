/*
 * Shows the stored RSS feeds in a list, and lets the user add a feed through a dialog or delete
 * one through a long-press context menu. One database adapter, opened in onCreate and closed in
 * onDestroy, serves all three. fillData queries it and rebinds the list, and every write is
 * followed by fillData so the list shows the change. onCreate must build the dialog and find the
 * list before onResume first calls fillData. A custom view binder hides an empty name or URL in
 * each row.
 */
package com.zenderel.android.smarteralarm.activities;

import android.app.Activity;
import android.app.AlertDialog;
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

import com.zenderel.android.smarteralarm.dbadapters.RSSDbAdapter;
import com.zenderel.android.smarteralarmfull.R;

public class RSSPreferences extends Activity {
	
	public final static String KEY_STORIES_PER_TOPIC = "stories_per_topic";
	
	private LayoutInflater mInflater;
	private AlertDialog mAddRSSFeedDialog;
	private RSSDbAdapter mDbHelper;
	private ListView mListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because window features cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// This adapter stays open for the activity's lifetime and is closed in onDestroy. The list
		// reads through it, and the add dialog and the delete menu item write through it.
		mDbHelper = new RSSDbAdapter(this);
		mDbHelper.open();

		// setupViews inflates the dialog layout with this inflater, so it is set before that call.
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
		}
		
		setContentView(R.layout.rss_preferences);
        setupViews();
        // Looked up after setContentView, since findViewById searches the content view. fillData,
        // first called from onResume, depends on this field.
        mListView = (ListView)findViewById(R.id.rss_feeds);
        // Long-pressing a row now calls onCreateContextMenu, and the menu info then carries that
        // row's id.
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
		// For a list row, info.id is the row's _id value from the cursor, which is the key
		// deleteRSSFeed takes.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
		switch(item.getItemId()) {
			case DELETE_ID:
				mDbHelper.deleteRSSFeed(info.id);
				// Re-queries so the deleted feed leaves the list.
				fillData();
				return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Shares its value with DELETE_ID without conflict, because one is used only in the options
	 * menu and the other only in the context menu.
	 */
	public final static int ADD_ID = Menu.FIRST;
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) { 
		boolean result = super.onPrepareOptionsMenu(menu);
		// This runs each time the menu is about to show, so it is cleared first. Without the
		// clear, the add item would be appended again on every opening.
		menu.clear(); 
		menu.add(0, ADD_ID, 0, R.string.menu_add_rss_feed).setIcon(android.R.drawable.ic_menu_add); 
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case ADD_ID:
				// The same dialog, built once in setupViews, is shown again each time.
				mAddRSSFeedDialog.show();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	private void fillData() {
		Cursor rssFeedsCursor = mDbHelper.fetchRSSFeeds();
		// The activity deactivates, requeries and closes this cursor along with its own lifecycle,
		// so each call can open a new cursor without closing the last one by hand.
		startManagingCursor(rssFeedsCursor);

		String[] from = new String[]{"name", 
				                     "url", 
				                     "_id"};
		// Paired by position with from: name goes to feed_name, url to feed_url, and _id to
		// feed_id.
		int[] to = new int[]{R.id.feed_name, R.id.feed_url, R.id.feed_id};
		
		SimpleCursorAdapter rssFeeds = new SimpleCursorAdapter(this, 
				                                               R.layout.rss_row, 
				                                               rssFeedsCursor, from, to);
        rssFeeds.setViewBinder(new RSSViewBinder());
        mListView.setAdapter(rssFeeds);

        // Row clicks do nothing; only the context menu acts on a row.
        mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					                long id) {
			}
        });
	}
	
	private void setupViews() {
		// Inflated with no parent, because the dialog hosts this layout.
		View addRSSFeed = mInflater.inflate(R.layout.add_rss, null);
		Button addRSSFeedSaveButton = (Button)addRSSFeed.findViewById(R.id.save_button);
		Button addRSSFeedCancelButton = (Button)addRSSFeed.findViewById(R.id.cancel_button);
		final EditText addRSSFeedNameText = (EditText)addRSSFeed.findViewById(R.id.name);
		final EditText addRSSFeedURLText = (EditText)addRSSFeed.findViewById(R.id.url);
		
		addRSSFeedSaveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// createRSSFeed takes the URL first, then the name.
				mDbHelper.createRSSFeed(addRSSFeedURLText.getText().toString(), 
						                addRSSFeedNameText.getText().toString());
				mAddRSSFeedDialog.dismiss();
				// The new feed appears in the list only after this re-query.
				fillData();
			}
		});
		
		addRSSFeedCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mAddRSSFeedDialog.dismiss();
			}
		});
		
		AlertDialog.Builder addRSSFeedDialogBuilder = new AlertDialog.Builder(this);
		addRSSFeedDialogBuilder.setView(addRSSFeed);
		mAddRSSFeedDialog = addRSSFeedDialogBuilder.create();
	}
	
	class RSSViewBinder implements SimpleCursorAdapter.ViewBinder {
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			int feedURLColumnIndex = 
				cursor.getColumnIndexOrThrow("url");
			int nameColumnIndex = 
				cursor.getColumnIndexOrThrow("name");
			// The result is unused; the call throws IllegalArgumentException if the cursor has no
			// _id column.
			cursor.getColumnIndexOrThrow("_id");
			try {
				if (columnIndex == feedURLColumnIndex) {
					TextView textView = (TextView)view;
					String feedURL = cursor.getString(columnIndex);
					// An empty URL sets the view to GONE, so it takes no room in the row.
					textView.setVisibility(feedURL.equals("") ? View.GONE : View.VISIBLE);
					textView.setText(feedURL);
				} else if (columnIndex == nameColumnIndex) {
					TextView textView = (TextView)view;
					String name = cursor.getString(columnIndex);
					textView.setVisibility(name.equals("") ? View.GONE : View.VISIBLE);
					textView.setText(name);
				}
			} catch (Exception e){
				e.printStackTrace();
			}
			// Returning true for every column, _id included, tells the adapter not to bind it
			// itself, so feed_id is never filled in.
			return true;
		}
	}
}
