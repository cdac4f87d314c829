package com.zenderel.android.smarteralarm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.PreferenceObfuscator;
import com.zenderel.android.smarteralarm.Global;
import com.zenderel.android.smarteralarmfull.R;

public class GMailPreferences extends PreferenceActivity {
	
	public static final String KEY_GMAIL = "gmail";
	public static final String KEY_GMAIL_AUTHORIZE = "gmail_authorize";
	public static final String KEY_GOOGLE_USERNAME = "google_username";
	public static final String KEY_GOOGLE_PASSWORD = "google_password";
	public static final String KEY_DETAILED_GMAIL = "detailed_gmail";
	public static final String KEY_GMAIL_ITEMS = "gmail_items";
	
	public static final int GOOGLE_CLEAR_ID = Menu.FIRST;
	
	private PreferenceManager mPreferenceManager;
	/**
	 * Handles only the username and password; the plain list and checkbox options read the shared
	 * preferences directly.
	 */
	private PreferenceObfuscator mPreferenceObfuscator;
	private AlertDialog	mGoogleAlert;

	private CheckBoxPreference mDetailedGmailInformationPreference;
	private Preference mGMailAuthPreference;
	private ListPreference mGMailItemsPreference;
	private LayoutInflater mInflater;
	private Dialog mGMailAuthDialog;
	private EditText mGMailUsernameText;
	private EditText mGMailPasswordText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this comes before
		// super.onCreate and the preference inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		//Set the sharedpreferences file name.
        mPreferenceManager = getPreferenceManager();
        // Set before getSharedPreferences and addPreferencesFromResource below so that both the
        // wrapper and the inflated preferences use this file, which the news screen also uses.
        mPreferenceManager.setSharedPreferencesName("smarter_alarm_preferences");
        
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        String deviceID = tm.getDeviceId();
        Obfuscator obfuscator = null;
        // getDeviceId can return null, so an empty string is passed as the device part of the key
        // instead.
        if(deviceID == null){
        	obfuscator = new AESObfuscator(Global.SALT, getPackageName(), "");
		}else{
			obfuscator = new AESObfuscator(Global.SALT, getPackageName(), deviceID);
		}
        mPreferenceObfuscator = new PreferenceObfuscator(mPreferenceManager.getSharedPreferences(), obfuscator);
        addPreferencesFromResource(R.layout.gmail_preferences);
		// Must run before the click listener below can fire, because it creates mGMailAuthDialog
		// and the two text fields that the listener fills.
		setupViews();
		
		mDetailedGmailInformationPreference = (CheckBoxPreference) findPreference(KEY_DETAILED_GMAIL);
        
        
		mGMailAuthPreference = findPreference(KEY_GMAIL_AUTHORIZE);
		mGMailAuthPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// The dialog is reused, so its fields are refilled from storage on each click,
				// blank when nothing is stored.
				mGMailUsernameText.setText(mPreferenceObfuscator.getString(KEY_GOOGLE_USERNAME, ""));
				mGMailPasswordText.setText(mPreferenceObfuscator.getString(KEY_GOOGLE_PASSWORD, ""));
				mGMailAuthDialog.show();
				return true;
			}
        	
        });
		
		mGMailItemsPreference = (ListPreference) findPreference(KEY_GMAIL_ITEMS);
		// Falls back to "0" when nothing is stored; the summary shows the raw stored string, so a
		// stored "5" appears as 5.
		String gmailItems = mPreferenceManager.getSharedPreferences().getString(KEY_GMAIL_ITEMS, "0");
		setGMailItemsPreferenceSummary(gmailItems);
		mGMailItemsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The change listener runs before the new value is saved, so the summary uses
				// newValue; returning true lets the ListPreference persist it.
				setGMailItemsPreferenceSummary(newValue.toString());
				
				return true;
			}
		});
		
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();	
		}
	}
	
	@Override	
	protected void onStart() {
		super.onStart();
		
		// If user information is missing, then authorization hasn't been given.
		String userName = mPreferenceObfuscator.getString(KEY_GOOGLE_USERNAME, null);
		String password = mPreferenceObfuscator.getString(KEY_GOOGLE_PASSWORD, null);
		
		// The null defaults tell a missing entry from a stored empty string, so credentials saved
		// with blank fields still count as authorized here.
		if (userName != null && password != null ){
			mGMailAuthPreference.setSummary(R.string.gmail_authorized);
			
		} else {
			mGMailAuthPreference.setSummary(R.string.gmail_not_authorized);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setTitle(R.string.gmail_required);
	        alert.setIcon(android.R.drawable.ic_dialog_info);    
	        alert.setMessage(R.string.gmail_required_message);
	        // Back does not close this notice; only the OK button does, and its listener adds
	        // nothing beyond the button's default dismiss.
	        alert.setCancelable(false);
	        alert.setNegativeButton(
	        		getResources().getString(R.string.ok), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
	        // onStart runs each time the activity becomes visible, so this notice reappears on
	        // every return while either credential is missing.
	        mGoogleAlert = alert.create();
            mGoogleAlert.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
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
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		// onPrepareOptionsMenu runs before every display of the menu, so clearing first keeps the
		// item from being added again each time.
		menu.clear();
		menu.add(0, GOOGLE_CLEAR_ID, 0, R.string.remove_gmail).setIcon(android.R.drawable.ic_menu_delete);
		return result;
	}
		
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case GOOGLE_CLEAR_ID:
            	// The summary is set directly instead of being re-read from storage; the next
            	// onStart decides again from what getString returns.
            	mGMailAuthPreference.setSummary(R.string.gmail_not_authorized);
            	mPreferenceObfuscator.putString(KEY_GOOGLE_USERNAME, null);
            	mPreferenceObfuscator.putString(KEY_GOOGLE_PASSWORD, null);
            	// Both puts go to the wrapper's editor and are written to the file only by this
            	// commit.
            	mPreferenceObfuscator.commit();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
	
	private void setupViews() {
				
		// Inflated once with no parent and reused for every showing, so text from the last showing
		// stays until onPreferenceClick overwrites it.
		final View gmailCredentials = mInflater.inflate(R.layout.gmail_credentials, null);
		final Button credentialsSaveButton = (Button) gmailCredentials.findViewById(R.id.save_button);
		final Button credentialsCancelButton = (Button) gmailCredentials.findViewById(R.id.cancel_button);
		mGMailUsernameText = (EditText) gmailCredentials.findViewById(R.id.gmail_username);
		mGMailPasswordText = (EditText) gmailCredentials.findViewById(R.id.gmail_password);
		
		// On click listener for Save button.
		credentialsSaveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mGMailAuthDialog.dismiss();
				// Values are stored exactly as typed, with no check, so empty input is saved too.
				mPreferenceObfuscator.putString(KEY_GOOGLE_USERNAME, mGMailUsernameText.getText().toString());
				mPreferenceObfuscator.putString(KEY_GOOGLE_PASSWORD, mGMailPasswordText.getText().toString());
				mPreferenceObfuscator.commit();
				// Marked authorized from the entered values alone, without checking them against
				// the account.
				mGMailAuthPreference.setSummary(R.string.gmail_authorized);
			} 
		});
		
		//On click listener for Cancel button.
		credentialsCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mGMailAuthDialog.dismiss();
			} 
		});
		
		//Build the credentials dialog around the inflated layout.
		AlertDialog.Builder gmailCredentialsDialogBuilder = new AlertDialog.Builder(this);  
		gmailCredentialsDialogBuilder.setView(gmailCredentials);
		mGMailAuthDialog = gmailCredentialsDialogBuilder.create();
	}
	/**
	 * The summary is the stored list value itself, not the label of the matching entry.
	 */
	private void setGMailItemsPreferenceSummary(String items) {
		mGMailItemsPreference.setSummary(items);
	}
}
