/*
 * Shows the news preferences inflated from R.layout.news_preferences, stored in the shared
 * smarter_alarm_preferences file. Items per topic is a list whose summary mirrors its stored
 * value. The custom search term is edited through a dialog built once in setupViews: clicking the
 * preference fills the dialog from storage and shows it, and Save writes the typed text back and
 * refreshes the summary. All reads and writes go straight to the shared preferences.
 */
package com.zenderel.android.smarteralarm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.zenderel.android.smarteralarmfull.R;

public class NewsPreferences extends PreferenceActivity{
	
	public static final String KEY_PREFERRED_NEWS_LANGUAGE = "preferred_news_language_and_region";
	public static final String KEY_NEWS_ITEMS_PER_TOPIC = "news_items_per_topic";
	public static final String KEY_CUSTOM_NEWS_SEARCH_TERM = "custom_news_search_term";
		
	private PreferenceManager mPreferenceManager;
				
	private ListPreference mNewsItemsPerTopicPreference;
	private ListPreference mPreferredNewsLanguagePreference;
	private Preference mSearchTermPreference;
	
	private LayoutInflater mInflater;
	private AlertDialog	mCustomNewsSearchDialog;
	private EditText mSearchTermText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
				
		//Set the sharedpreferences file name.
        mPreferenceManager = getPreferenceManager();
        // Set before addPreferencesFromResource so the inflated preferences read and write this
        // file rather than the default one.
        mPreferenceManager.setSharedPreferencesName("smarter_alarm_preferences");
        mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        addPreferencesFromResource(R.layout.news_preferences);
        // Must run before the click listener below can fire, because it creates
        // mCustomNewsSearchDialog and mSearchTermText.
        setupViews();
        
        mNewsItemsPerTopicPreference = (ListPreference) findPreference(KEY_NEWS_ITEMS_PER_TOPIC);
		// Falls back to "3" when nothing is stored; the summary shows the raw stored string, so a
		// stored "5" appears as 5.
		String newsItems = mPreferenceManager.getSharedPreferences().getString(KEY_NEWS_ITEMS_PER_TOPIC, "3");
		setNewsItemsPerTopicPreferenceSummary(newsItems);
		mNewsItemsPerTopicPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The change listener runs before the new value is saved, so the summary uses
				// newValue; returning true lets it be persisted.
				setNewsItemsPerTopicPreferenceSummary(newValue.toString());				
				return true;
			}
		});
		
		mPreferredNewsLanguagePreference = (ListPreference) findPreference(KEY_PREFERRED_NEWS_LANGUAGE);
		
		mSearchTermPreference = findPreference(KEY_CUSTOM_NEWS_SEARCH_TERM);
		// The summary is empty when no search term has been stored.
		setCustomNewsSearchSummary();
		mSearchTermPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Refilled from storage on each click because the dialog is reused, so text left
				// by a cancelled edit is replaced by the saved term.
				mSearchTermText.setText(mPreferenceManager.getSharedPreferences().getString(KEY_CUSTOM_NEWS_SEARCH_TERM, ""));
				mCustomNewsSearchDialog.show();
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
	
	private void setupViews() {
				
		// Inflated once with no parent; the same view and dialog serve every showing.
		final View customSearchTerm = mInflater.inflate(R.layout.custom_search_term, null);
		final Button searchTermSaveButton = (Button) customSearchTerm.findViewById(R.id.save_button);
		final Button searchTermCancelButton = (Button) customSearchTerm.findViewById(R.id.cancel_button);
		mSearchTermText = (EditText) customSearchTerm.findViewById(R.id.search_term);
		
		// On click listener for Save button.
		searchTermSaveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCustomNewsSearchDialog.dismiss();
				// commit writes the term before setCustomNewsSearchSummary re-reads it below, so
				// the summary shows what was just saved.
				SharedPreferences.Editor editor = mPreferenceManager.getSharedPreferences().edit();
				editor.putString(KEY_CUSTOM_NEWS_SEARCH_TERM, mSearchTermText.getText().toString());
				editor.commit();
				setCustomNewsSearchSummary();
			} 
		});
		
		//On click listener for Cancel button.
		searchTermCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel only closes the dialog; nothing is written and the summary keeps the
				// saved term.
				mCustomNewsSearchDialog.dismiss();
			} 
		});
		
		//Build the search term dialog around the inflated layout.
		AlertDialog.Builder searchTermDialogBuilder = new AlertDialog.Builder(this);  
		searchTermDialogBuilder.setView(customSearchTerm);
		mCustomNewsSearchDialog = searchTermDialogBuilder.create();
	}
	
	/**
	 * Reads the term from storage instead of the text field, so the summary always matches what
	 * was committed, empty when nothing is stored.
	 */
	private void setCustomNewsSearchSummary() {
		String summary = mPreferenceManager.getSharedPreferences().getString(KEY_CUSTOM_NEWS_SEARCH_TERM, "");
		mSearchTermPreference.setSummary(summary);
	}
	
	private void setNewsItemsPerTopicPreferenceSummary(String items) {
		// The summary is the stored list value itself, not the label of the matching entry.
		mNewsItemsPerTopicPreference.setSummary(items);
	}
}
