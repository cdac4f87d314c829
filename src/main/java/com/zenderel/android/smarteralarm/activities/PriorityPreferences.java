/*
 * Lists twelve priority settings, each showing the priority label and its number as the summary.
 * onCreate binds the screen to the shared "smarter_alarm_preferences" file and inflates it.
 * setupViews then looks up every PriorityPreference by key, seeds its summary from the stored int
 * and attaches a listener that rewrites the summary whenever the value changes. The defaults
 * passed to getInt are used only for that first summary when a key was never stored: 2 for
 * weather, stock, news, sports and rss, 1 for birthday, calendar, gmail and tasks, and 3 for
 * history, quotes and http_requests.
 */
package com.zenderel.android.smarteralarm.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Window;

import com.zenderel.android.smarteralarmfull.R;
import com.hlidskialf.android.preference.PriorityPreference;

public class PriorityPreferences extends PreferenceActivity {
	/**
	 * Only read in this class, for the initial summaries.
	 */
	private SharedPreferences mSharedPreferences;

	/**
	 * The looked-up preferences are held in fields so each anonymous listener can update its own
	 * item's summary.
	 */
	private PriorityPreference mWeatherPriorityPreference;
	private PriorityPreference mStockPriorityPreference;
	private PriorityPreference mNewsPriorityPreference;
	private PriorityPreference mSportsPriorityPreference;
	private PriorityPreference mBirthdayPriorityPreference;
	private PriorityPreference mCalendarPriorityPreference;
	private PriorityPreference mGmailPriorityPreference;
	private PriorityPreference mTasksPriorityPreference;
	private PriorityPreference mRSSPriorityPreference;
	private PriorityPreference mHistoryPriorityPreference;
	private PriorityPreference mQuotesPriorityPreference;
	private PriorityPreference mHTTPRequestsPriorityPreference;

	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is added, hence before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		/* Work with the preference associated with the current main activity */
		PreferenceManager preferenceManager = getPreferenceManager();
		// The name matches OtherPreferences, so both screens read and write one store.
		preferenceManager.setSharedPreferencesName("smarter_alarm_preferences");
		// Fetched after the name is set so it reads the shared file rather than the default one.
		mSharedPreferences = preferenceManager.getSharedPreferences();

		addPreferencesFromResource(R.layout.priority_preferences);

		// Must follow addPreferencesFromResource because findPreference only sees inflated items,
		// and a missing key would make the setSummary calls fail on null.
		setupViews();

		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
		}
	} // onCreate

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
		// The key passed to findPreference is the same one read from mSharedPreferences, so the
		// summary shows the stored value for this item.
		mWeatherPriorityPreference = (PriorityPreference) findPreference("weather_priority");
		// Example: with nothing stored under weather_priority, the summary reads the priority
		// label, a space and 2.
		mWeatherPriorityPreference.setSummary(getString(R.string.priority) + " " + mSharedPreferences.getInt("weather_priority", 2));
		mWeatherPriorityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The change listener runs before the value is persisted, so the summary is built
				// from newValue. The cast requires the preference to report an Integer, and
				// returning true lets the new value be saved.
				mWeatherPriorityPreference.setSummary(getString(R.string.priority) + " " + ((Integer) newValue).toString());
				return true;
			}
		});
		// Stock follows the weather pattern: lookup, summary seeded with default 2, then a
		// listener that rewrites only this item's summary.
		mStockPriorityPreference = (PriorityPreference) findPreference("stock_priority");
		mStockPriorityPreference.setSummary(getString(R.string.priority) + " " + mSharedPreferences.getInt("stock_priority", 2));
		mStockPriorityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mStockPriorityPreference.setSummary(getString(R.string.priority) + " " + ((Integer) newValue).toString());
				return true;
			}
		});
		mNewsPriorityPreference = (PriorityPreference) findPreference("news_priority");
		mNewsPriorityPreference.setSummary(getString(R.string.priority) + " " + mSharedPreferences.getInt("news_priority", 2));
		mNewsPriorityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mNewsPriorityPreference.setSummary(getString(R.string.priority) + " " + ((Integer) newValue).toString());
				return true;
			}
		});
		mSportsPriorityPreference = (PriorityPreference) findPreference("sports_priority");
		mSportsPriorityPreference.setSummary(getString(R.string.priority) + " " + mSharedPreferences.getInt("sports_priority", 2));
		mSportsPriorityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mSportsPriorityPreference.setSummary(getString(R.string.priority) + " " + ((Integer) newValue).toString());
				return true;
			}
		});
		// From here the fallback number differs per key, so copying a block means changing the key
		// in findPreference, the key in getInt and the default together.
		mBirthdayPriorityPreference = (PriorityPreference) findPreference("birthday_priority");
		mBirthdayPriorityPreference.setSummary(getString(R.string.priority) + " " + mSharedPreferences.getInt("birthday_priority", 1));
		mBirthdayPriorityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mBirthdayPriorityPreference.setSummary(getString(R.string.priority) + " " + ((Integer) newValue).toString());
				return true;
			}
		});
		// The fallback of 1 only shapes the first summary; once a value exists the stored number
		// is shown.
		mCalendarPriorityPreference = (PriorityPreference) findPreference("calendar_priority");
		mCalendarPriorityPreference.setSummary(getString(R.string.priority) + " " + mSharedPreferences.getInt("calendar_priority", 1));
		mCalendarPriorityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mCalendarPriorityPreference.setSummary(getString(R.string.priority) + " " + ((Integer) newValue).toString());
				return true;
			}
		});
		// The listener ignores its preference argument and updates the field directly, which is
		// why each item needs its own listener instance.
		mGmailPriorityPreference = (PriorityPreference) findPreference("gmail_priority");
		mGmailPriorityPreference.setSummary(getString(R.string.priority) + " " + mSharedPreferences.getInt("gmail_priority", 1));
		mGmailPriorityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mGmailPriorityPreference.setSummary(getString(R.string.priority) + " " + ((Integer) newValue).toString());
				return true;
			}
		});
		mTasksPriorityPreference = (PriorityPreference) findPreference("tasks_priority");
		mTasksPriorityPreference.setSummary(getString(R.string.priority) + " " + mSharedPreferences.getInt("tasks_priority", 1));
		mTasksPriorityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mTasksPriorityPreference.setSummary(getString(R.string.priority) + " " + ((Integer) newValue).toString());
				return true;
			}
		});
		// rss returns to the fallback of 2 used by the first four items.
		mRSSPriorityPreference = (PriorityPreference) findPreference("rss_priority");
		mRSSPriorityPreference.setSummary(getString(R.string.priority) + " " + mSharedPreferences.getInt("rss_priority", 2));
		mRSSPriorityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mRSSPriorityPreference.setSummary(getString(R.string.priority) + " " + ((Integer) newValue).toString());
				return true;
			}
		});
		// The fallback of 3 starts here and holds for the last three items.
		mHistoryPriorityPreference = (PriorityPreference) findPreference("history_priority");
		mHistoryPriorityPreference.setSummary(getString(R.string.priority) + " " + mSharedPreferences.getInt("history_priority", 3));
		mHistoryPriorityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mHistoryPriorityPreference.setSummary(getString(R.string.priority) + " " + ((Integer) newValue).toString());
				return true;
			}
		});
		mQuotesPriorityPreference = (PriorityPreference) findPreference("quotes_priority");
		mQuotesPriorityPreference.setSummary(getString(R.string.priority) + " " + mSharedPreferences.getInt("quotes_priority", 3));
		mQuotesPriorityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mQuotesPriorityPreference.setSummary(getString(R.string.priority) + " " + ((Integer) newValue).toString());
				return true;
			}
		});
		// The key string here is "http_requests_priority", and the same spelling must appear in
		// both the lookup and the getInt call.
		mHTTPRequestsPriorityPreference = (PriorityPreference) findPreference("http_requests_priority");
		mHTTPRequestsPriorityPreference.setSummary(getString(R.string.priority) + " " + mSharedPreferences.getInt("http_requests_priority", 3));
		mHTTPRequestsPriorityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Last of the twelve items; a new priority key needs its own lookup, seeding and
				// listener added to this method in the same shape.
				mHTTPRequestsPriorityPreference.setSummary(getString(R.string.priority) + " " + ((Integer) newValue).toString());
				return true;
			}
		});
	}
}
