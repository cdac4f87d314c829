/*
 * Shows the stored HTTP requests, each a URL with a type of get or post, read through
 * HTTPRequestDbAdapter, which is opened in onCreate and closed in onDestroy. fillData queries
 * every row and binds it to R.layout.http_request_row through a SimpleCursorAdapter whose
 * HTTPRequestViewBinder fills the URL and type views. The list is reloaded on each onResume and
 * after every insert or delete. The options menu opens an add dialog built once by setupViews,
 * whose Save button inserts a row, and a long press on a row opens a context menu that deletes it
 * by its database id.
 */
package com.zenderel.android.smarteralarm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zenderel.android.smarteralarm.dbadapters.HTTPRequestDbAdapter;
import com.zenderel.android.smarteralarmfull.R;

public class HTTPRequestsPreferences extends Activity {
	
	/**
	 * ADD_ID and DELETE_ID share the value Menu.FIRST; they are told apart by the callback that
	 * receives them, options menu or context menu.
	 */
	public static final int ADD_ID = Menu.FIRST;
	
	public static final int DELETE_ID = Menu.FIRST;
	
	private LayoutInflater mInflater;
	private AlertDialog	mAddHTTPRequestDialog;
	private HTTPRequestDbAdapter mDbHelper;
	private ListView mListView;
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mDbHelper = new HTTPRequestDbAdapter(this);
		// Opened before setupViews and fillData use it and closed in onDestroy, so the database
		// stays open for the activity's whole lifetime.
		mDbHelper.open();
		mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();	
		}
        
        // Content must be set before findViewById below can return the list view.
        setContentView(R.layout.http_requests_preferences);
		setupViews();
		mListView = (ListView) findViewById(R.id.http_requests);
		// Registering makes a long press on a row call onCreateContextMenu, with menu info
		// carrying that row's position and id.
		registerForContextMenu(mListView);
	}
	
	@Override	
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is first filled here, after onCreate has assigned mListView, and reloaded
		// whenever the activity comes back to the foreground.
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
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, DELETE_ID, 0, R.string.menu_delete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the pressed row's _id supplied by the cursor adapter, so the delete targets
		// the database row rather than the list position.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch(item.getItemId()) {
		case DELETE_ID:
			// Re-queried right away so the deleted row disappears from the list.
			mDbHelper.deleteHTTPRequest(info.id);
			fillData();
			return true;
		}
		return super.onContextItemSelected(item);
	}
		
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		menu.clear();
		menu.add(0, ADD_ID, 0, R.string.menu_add_http_request).setIcon(android.R.drawable.ic_menu_add);
		return result;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case ADD_ID:
            	mAddHTTPRequestDialog.show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	private void fillData() {
    	Cursor HTTPRequestsCursor = mDbHelper.fetchHTTPRequests();
    	
    	// The activity deactivates, requeries and closes this cursor with its own lifecycle; each
    	// fillData call creates and hands over a new cursor.
    	startManagingCursor(HTTPRequestsCursor);

        // _id is in the projection because the cursor adapter needs it to supply row ids, such as
        // the one used for deletion.
        String[] from = new String[] { 
        								"url", 
        								"type",
        								"_id"
        							};
        						
    	int[] to = new int[] { 
    							R.id.http_requst_url, 
    							R.id.http_requst_type,
    							R.id.http_request_id
    						}; 
        
        SimpleCursorAdapter HTTPRequests = new SimpleCursorAdapter(this, R.layout.http_request_row, HTTPRequestsCursor, from, to);
        // The binder takes over binding for every column, replacing the adapter's default text
        // binding.
        HTTPRequests.setViewBinder(new HTTPRequestViewBinder());
        
        mListView.setAdapter(HTTPRequests);
       	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
		});
	}
	
	private void setupViews() {
		// The dialog and its fields are created once and reused, so the URL typed last time is
		// still there when the dialog next opens.
		final View addHTTPRequest = mInflater.inflate(R.layout.add_http_request, null);
		final Button addHTTPRequestSaveButton = (Button) addHTTPRequest.findViewById(R.id.save_button);
		final Button addHTTPRequestCancelButton = (Button) addHTTPRequest.findViewById(R.id.cancel_button);
		final EditText addHTTPRequestURLText = (EditText) addHTTPRequest.findViewById(R.id.url);
		final RadioButton addHTTPRequestTypeGet = (RadioButton) addHTTPRequest.findViewById(R.id.type_get);
		final RadioButton addHTTPRequestTypePost = (RadioButton) addHTTPRequest.findViewById(R.id.type_post);
		// On click listener for Save button. 
		addHTTPRequestSaveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The type comes from the checked radio button; if neither is checked no row is
				// inserted, yet the dialog still closes and the list reloads.
				if(addHTTPRequestTypeGet.isChecked()){
					mDbHelper.createHTTPRequest(addHTTPRequestURLText.getText().toString(), "get");
				}else if(addHTTPRequestTypePost.isChecked()){
					mDbHelper.createHTTPRequest(addHTTPRequestURLText.getText().toString(), "post");
				}
				mAddHTTPRequestDialog.dismiss();
				fillData();
			} 
		});
		
		//On click listener for Cancel button.
		addHTTPRequestCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mAddHTTPRequestDialog.dismiss();
			} 
		});
		
		//Build the add request dialog around the inflated layout.
		AlertDialog.Builder addHTTPRequestDialogBuilder = new AlertDialog.Builder(this);  
		addHTTPRequestDialogBuilder.setView(addHTTPRequest);
		
		mAddHTTPRequestDialog = addHTTPRequestDialogBuilder.create();
	}
	
	// Custom view binder for the HTTP requests list view.
	class HTTPRequestViewBinder implements SimpleCursorAdapter.ViewBinder {
		// Binds the Cursor column defined by the specified index to the specified view
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			
			// Indexes are looked up by name on every call; getColumnIndexOrThrow throws if the
			// query lacks a column.
			int urlColumnIndex = cursor.getColumnIndexOrThrow("url");
			int typeColumnIndex = cursor.getColumnIndexOrThrow("type");
			cursor.getColumnIndexOrThrow("_id");
			
			// A null url or type makes equals throw; the exception is caught and printed, and the
			// view keeps whatever text it had.
			try{
				if (columnIndex == urlColumnIndex) {
					TextView tv = (TextView) view;
					String url = cursor.getString(columnIndex);
					// An empty value hides its view with GONE so the row collapses; for example,
					// an empty type leaves only the URL visible.
					tv.setVisibility(url.equals("") ? View.GONE : View.VISIBLE);
					tv.setText(url);
				}else if (columnIndex == typeColumnIndex) {
					TextView tv = (TextView) view;
					String type = cursor.getString(columnIndex);
					tv.setVisibility(type.equals("") ? View.GONE : View.VISIBLE);
					tv.setText(type);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returning true for every column tells the adapter the binding is done, so it sets no
			// text of its own for any column.
			return true;
		}
	}	
}
