/*
 * Builds the main alarm settings screen from a preference XML resource and stores every value in
 * one named SharedPreferences file. Each feed's enable checkbox switches its settings entry on or
 * off, and that entry opens the feed's own preference activity. Four feeds (sports scores,
 * birthday, calendar and history) check a purchase flag: turning one on without the flag opens a
 * PayPal purchase dialog and rejects the change, and a later checkout result or IAP call sets the
 * flag. The PayPal library is initialised on a background thread that reports to
 * AlarmPreferencesHandler, and onResume builds the checkout button if the library is already
 * ready. onResume binds the alarm service, and onPause dismisses the dialogs, asks the service to
 * update its feed and unbinds.
 */
package com.zenderel.android.smarteralarm.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.NumberPickerPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenderel.android.smarteralarm.AlarmPreferencesHandler;
import com.zenderel.android.smarteralarm.AlarmPreferencesResultDelegate;
import com.zenderel.android.smarteralarm.services.SmarterAlarmService;
import com.zenderel.android.smarteralarm.services.SmarterAlarmServiceConnection;
import com.zenderel.android.smarteralarmfull.R;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Holds the dialogs, preference references and purchase state for the settings screen; the static
 * key and SKU constants are public so other classes can read the same preference file.
 */
public class AlarmPreferences extends PreferenceActivity {
	/**
	 * Every read and write in this class goes through this manager's shared preferences, which
	 * onCreate points at PREFERENCES_NAME.
	 */
	private PreferenceManager mPreferenceManager;
	/**
	 * The manager is given this name before the XML is inflated, so the XML-backed preferences and
	 * the manual reads and writes below use the same file.
	 */
	public final static String PREFERENCES_NAME = "smarter_alarm_preferences";
	
	/**
	 * Request code passed to startActivityForResult for checkout; onActivityResult handles only
	 * this code.
	 */
	public final static int PAYPAL_ACTIVITY = 1;
	/**
	 * Receives the success or failure message from the PayPal init thread, so that thread never
	 * works on views itself.
	 */
	private AlarmPreferencesHandler mHandler;
	
	/**
	 * Feature labels; askPurchase stores one in mPaypalPurchaseItem, setPaypalPurchased maps it
	 * back to a purchase flag, and the checkout click puts it into the invoice item's name, ID and
	 * description.
	 */
	public static final String FEATURE_BIRTHDAY = "Birthday";
	public static final String FEATURE_CALENDAR = "Calendar";
	public static final String FEATURE_HISTORY = "History";
	public static final String FEATURE_SPORTS_SCORES = "Sports scores";
	
	/**
	 * Used only in setupViews to inflate the name, custom message and PayPal purchase dialog
	 * layouts.
	 */
	private LayoutInflater mInflater;
	/**
	 * A new connection is created in each onResume and unbound in the matching onPause.
	 */
	private SmarterAlarmServiceConnection mSmarterAlarmServiceConnection;
	
	// Preferences
	public static final String KEY_FIRST_RUN = "first_run";
	/**
	 * The keys passed to findPreference must match keys in the alarm_preferences resource;
	 * findPreference returns null for an unknown key, and the casts and calls that follow would
	 * then fail.
	 */
	public static final String KEY_SECOND_RUN = "second_run";
    public static final String KEY_NAME = "name";
    public static final String KEY_CUSTOM_MESSAGE = "custom_message";	
	public static final String KEY_FEED_ORDER = "feed_order";
	public static final String KEY_PRE_ALARM_ENABLED = "pre_alarm_enabled";
    public static final String KEY_PRE_ALARM_TIME = "pre_alarm_time";
    public static final String KEY_PRE_ALARM_RINGTONE = "pre_alarm_ringtone";
    public static final String KEY_SNOOZE_TIME = "snooze_time";
	public static final String KEY_OTHER_SETTINGS = "other_settings";	
    public static final String KEY_WEATHER_ENABLED = "weather_enabled";
	public static final String KEY_WEATHER_SETTINGS = "weather_settings";
    public static final String KEY_STOCK_ENABLED = "stock_enabled";
	public static final String KEY_STOCK_SETTINGS = "stock_settings";
    public static final String KEY_NEWS_ENABLED = "news_enabled";
	public static final String KEY_NEWS_SETTINGS = "news_settings";
    public static final String KEY_SPORTS_SCORES_ENABLED = "sports_scores_enabled";
	public static final String KEY_SPORTS_SCORES_SETTINGS = "sports_scores_settings";
	public static final String KEY_BIRTHDAY_ENABLED = "birthday_enabled";
	public static final String KEY_BIRTHDAY_SETTINGS = "birthday_settings";
	public static final String KEY_CALENDAR_ENABLED = "calendar_enabled";
	public static final String KEY_CALENDAR_SETTINGS = "calendar_settings";		
    public static final String KEY_RSS_ENABLED = "generic_rss_feeds_enabled";
	public static final String KEY_RSS_SETTINGS = "generic_rss_feeds_settings";
    public static final String KEY_GMAIL_ENABLED = "gmail_enabled";
	public static final String KEY_GMAIL_SETTINGS = "gmail_settings";
	public static final String KEY_HISTORY_ENABLED = "history_enabled";
	public static final String KEY_HISTORY_SETTINGS = "history_settings";
    public static final String KEY_QUOTES_ENABLED = "quotes_enabled";
	public static final String KEY_QUOTES_SETTINGS = "quotes_settings";
	public static final String KEY_TASKS_ENABLED = "tasks_enabled";
	public static final String KEY_TASKS_SETTINGS = "tasks_settings";
	public static final String KEY_HTTP_REQUESTS_ENABLED = "http_requests_enabled";
	public static final String KEY_HTTP_REQUESTS_SETTINGS = "http_requests_settings";
	
	// PayPal
	public static final String KEY_PAYPAL_PURCHASE_ITEM = "paypal_purchase_item";	
	/**
	 * Boolean purchase flags; purchased() reads them with a default of false, so a feed counts as
	 * unpaid until one of the purchase paths writes true.
	 */
	public static final String KEY_BIRTHDAY_PURCHASED = "birthday_purchase";
	public static final String KEY_CALENDAR_PURCHASED = "calendar_purchase";
	public static final String KEY_HISTORY_PURCHASED = "history_purchase";
	public static final String KEY_SPORTS_PURCHASED = "sports_scores_purchase";	
	
	// IAP
	public static final String KEY_CURRENT_IAP_USER = "current_iap_user";
	/**
	 * Bundle and extras key for the IAP request-id map, which is saved and restored together with
	 * the pending PayPal item and the current IAP user.
	 */
	public static final String KEY_IAP_REQUEST_IDS = "iap_request_ids";
    public static final String KEY_IAP_UPDATED = "iap_updated";
	/**
	 * Compared with the sku argument in setIAPPurchased to decide which purchase flag to set.
	 */
	public static final String ENTITLEMENT_SKU_BIRTHDAY = "com.example.android.smarteralarm.skus.birthday";
	public static final String ENTITLEMENT_SKU_CALENDAR = "com.example.android.smarteralarm.skus.calendar";
	public static final String ENTITLEMENT_SKU_HISTORY = "com.example.android.smarteralarm.skus.history";
	public static final String ENTITLEMENT_SKU_SPORTS_SCORES = "com.example.android.smarteralarm.skus.sports_scores";

	// Number of times saved
	public static final String KEY_NUMBER_TIMES_SAVED = "number_times_saved";
	
	// Name dialog
	private AlertDialog mNameDialog;
	/**
	 * Reused for every opening of the name dialog; the click listener reloads the stored name
	 * first, so text from a cancelled edit is not shown again.
	 */
	private EditText mNameText;
	
	// Custom message dialog
	private AlertDialog mCustomMessageDialog;
	/**
	 * Reloaded from the stored custom message each time its dialog opens, like mNameText.
	 */
	private EditText mCustomMessageText;
	
	// Paypal 
	private TextView mPaypalPurchaseError;
	/**
	 * setupPaypalButtons and showPaypalFailure switch between these text views and fill or empty
	 * the button wrapper.
	 */
	private TextView mPaypalPurchaseSuccess;
	private LinearLayout mPaypalPurchaseButtonWrapper;
	private CheckoutButton mLaunchSimplePayment;
	private AlertDialog mPaypalPurchaseDialog;
	/**
	 * Label of the feature being bought. askPurchase sets it and the checkout click and
	 * setPaypalPurchased read it; it is kept in the instance-state bundle so it is still known
	 * when the checkout result comes back after a restart.
	 */
	private String mPaypalPurchaseItem;

	// IAP 
	private HashMap<String, String> mIAPRequestIds;
	/**
	 * Together with mIAPRequestIds, this is restored from extras or saved state in onCreate and
	 * read or changed only through the public IAP accessors.
	 */
	private String mCurrentIAPUser;
	
	// Weather
	private CheckBoxPreference mWeatherEnabledPreference;
	/**
	 * Each feed keeps its enable checkbox and the Preference that opens its sub-screen; the
	 * sub-screen entry is enabled only while the checkbox is on.
	 */
	private Preference mWeatherSettingsPreference;

    // Stocks
	private CheckBoxPreference mStockEnabledPreference;
	private Preference mStockSettingsPreference;
	
    // News	
	private CheckBoxPreference mNewsEnabledPreference;
	private Preference mNewsSettingsPreference;
	
    // Pre alarm
	private CheckBoxPreference mPreAlarmEnabledPreference;
	/**
	 * Pre-alarm lead time in seconds (0 to 300); its summary is rendered as minutes and seconds.
	 */
	private NumberPickerPreference mPreAlarmTimePreference;
	/**
	 * Enabled together with the time picker, following the pre-alarm checkbox.
	 */
	private RingtonePreference mPreAlarmRingtonePreference;
	
	// Snooze
	private NumberPickerPreference mSnoozeTimePreference;

	// Sports
	private CheckBoxPreference mSportsEnabledPreference;
	private Preference mSportsSettingsPreference;

	// Birthday
	private CheckBoxPreference mBirthdayEnabledPreference;
	private Preference mBirthdaySettingsPreference;

	// Calendar 
	private CheckBoxPreference mCalendarEnabledPreference;
	private Preference mCalendarSettingsPreference;
	
	// Generic RSS feeds
	private Preference mRSSSettingsPreference;
	private CheckBoxPreference mRSSEnabledPreference;

	// GMail
	private Preference mGMailSettingsPreference;
	private CheckBoxPreference mGMailEnabledPreference;
	
	// HTTP Requests
	private Preference mHTTPRequestsSettingsPreference;
	private CheckBoxPreference mHTTPRequestsEnabledPreference;
	
	// History
	private Preference mHistorySettingsPreference;
	private CheckBoxPreference mHistoryEnabledPreference;	

	// Quotes
	private Preference mQuotesSettingsPreference;
	private CheckBoxPreference mQuotesEnabledPreference;	
	
	// Tasks
	private Preference mTasksSettingsPreference;
	private CheckBoxPreference mTasksEnabledPreference;	
	
	// Other settings
	private Preference mOtherSettingsPreference;

	// Name
	private Preference mNamePreference;

	// Custom message
	private Preference mCustomMessagePreference;
	
	// Feed order
	private Preference mFeedOrderPreference;
	
	/**
	 * Order matters: the window feature is requested before super.onCreate, the preference file
	 * name is set before the XML is inflated, and setupViews runs before any listener that shows a
	 * dialog is attached.
	 */
	public void onCreate(Bundle savedInstanceState) {
        // Android only accepts window features before content is added, so this call comes before
        // super.onCreate and before the preferences are inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        // Preferences
        mPreferenceManager = getPreferenceManager();
        // If this name were set after addPreferencesFromResource, the XML preferences would
        // persist to the default file while the manual reads below used this one.
        mPreferenceManager.setSharedPreferencesName(PREFERENCES_NAME);
        
        // Layout inflater
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Handler
        mHandler = new AlarmPreferencesHandler(this);
        
        // Preferences
        addPreferencesFromResource(R.layout.alarm_preferences);
        
        // Prepare views
        setupViews();
        
        // PayPal library, initialized off the UI thread
        new Thread() {
        	// Runs off the UI thread because initWithAppID may block, then reports the outcome as
        	// one of two empty messages.
        	public void run() {
        		initLibrary();
        		// Checks the library's own initialised state rather than whether initLibrary
        		// created it, so an instance that already existed also counts as success.
        		if (PayPal.getInstance().isLibraryInitialized()) {
        			mHandler.sendEmptyMessage(AlarmPreferencesHandler.PAYPAL_INITIALIZE_SUCCESS);
        		} else {
        			mHandler.sendEmptyMessage(AlarmPreferencesHandler.PAYPAL_INITIALIZE_FAILURE);
        		}
        	}
        }.start();
        
        // Pre alarm enabled
        mPreAlarmEnabledPreference = (CheckBoxPreference) findPreference(KEY_PRE_ALARM_ENABLED);
        // Defaults to false, so the time and ringtone entries stay disabled until the user enables
        // the pre-alarm.
        boolean preAlarmEnabled = mPreferenceManager.getSharedPreferences().getBoolean(KEY_PRE_ALARM_ENABLED, false);
		findPreference(KEY_PRE_ALARM_TIME).setEnabled(preAlarmEnabled);
		findPreference(KEY_PRE_ALARM_RINGTONE).setEnabled(preAlarmEnabled);
        mPreAlarmEnabledPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		// For a checkbox newValue is a Boolean, and equals(true) autoboxes true, so the
        		// dependants are enabled only when the box is being checked.
        		findPreference(KEY_PRE_ALARM_TIME).setEnabled(newValue.equals(true));
        		findPreference(KEY_PRE_ALARM_RINGTONE).setEnabled(newValue.equals(true));
				// Returning true lets the checkbox store the new value; false would discard it.
				return true;
        	}
        });
		
        // Pre Alarm time
        mPreAlarmTimePreference = (NumberPickerPreference) findPreference(KEY_PRE_ALARM_TIME);
        // Default 60 seconds and a range of 0 to 300 seconds, so the picker allows up to five
        // minutes.
        mPreAlarmTimePreference.setDefaultValue(60);
        mPreAlarmTimePreference.setRange(0, 300);
        mPreAlarmTimePreference.setLabel(getString(R.string.seconds_label));
        // Reads with the same default of 60 as the picker, so the first summary matches what the
        // picker would show before anything is saved.
        int preAlarmTime = mPreferenceManager.getSharedPreferences().getInt(KEY_PRE_ALARM_TIME, 60);
        setPreAlarmTimeSummary(preAlarmTime);
        mPreAlarmTimePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
        		// The cast assumes the picker reports an Integer; any other type would throw
        		// ClassCastException here.
        		setPreAlarmTimeSummary((Integer) newValue);
				return true;
        	}
        });        
        
        // Pre Alarm ringtone
        mPreAlarmRingtonePreference = (RingtonePreference) findPreference(KEY_PRE_ALARM_RINGTONE);
        
        // Snooze time
        mSnoozeTimePreference = (NumberPickerPreference) findPreference(KEY_SNOOZE_TIME);
        // Snooze defaults to 10 minutes and is limited to 1 to 30 minutes; zero is not allowed
        // here, unlike the pre-alarm.
        mSnoozeTimePreference.setDefaultValue(10);
        mSnoozeTimePreference.setRange(1, 30);
        mSnoozeTimePreference.setLabel(getString(R.string.minutes_label));
        // Uses the same default of 10 so the initial summary agrees with the picker.
        int snoozeTime = mPreferenceManager.getSharedPreferences().getInt(KEY_SNOOZE_TIME, 10);
        setSnoozeTimeSummary(snoozeTime);
        mSnoozeTimePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
        		setSnoozeTimeSummary((Integer) newValue);
				return true;
        	}
        });
        
        // Name
        mNamePreference = findPreference(KEY_NAME);
        setNameSummary();
        mNamePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// An empty string is shown when no name has been saved yet.
				mNameText.setText(mPreferenceManager.getSharedPreferences().getString(KEY_NAME, ""));
				mNameDialog.show();
				return true;
			}
		});
        
        // Custom message
        mCustomMessagePreference = findPreference(KEY_CUSTOM_MESSAGE);
        setCustomMessageSummary();
        mCustomMessagePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				mCustomMessageText.setText(mPreferenceManager.getSharedPreferences().getString(KEY_CUSTOM_MESSAGE, ""));
				mCustomMessageDialog.show();
				return true;
			}
		});
        
        // Feed ordering
        mFeedOrderPreference = findPreference(KEY_FEED_ORDER);
        mFeedOrderPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Feed ordering has no enable checkbox; a click always opens PriorityPreferences.
				startActivity(new Intent(AlarmPreferences.this, PriorityPreferences.class));
				return true;
			}
		});       
        
        // Other settings
        mOtherSettingsPreference = findPreference(KEY_OTHER_SETTINGS);
        mOtherSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Opens OtherPreferences; nothing on this screen reflects those settings.
				startActivity(new Intent(AlarmPreferences.this, OtherPreferences.class));
				return true;
			}
		});        
        
		// Weather feed
		mWeatherEnabledPreference = (CheckBoxPreference) findPreference(KEY_WEATHER_ENABLED);
        // Weather, stock and news default to true when no value is stored, so their settings
        // entries start enabled on first run; most other feeds default to false.
        boolean weatherEnabled = mPreferenceManager.getSharedPreferences().getBoolean(KEY_WEATHER_ENABLED, true);
		findPreference(KEY_WEATHER_SETTINGS).setEnabled(weatherEnabled);
		
        mWeatherEnabledPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		findPreference(KEY_WEATHER_SETTINGS).setEnabled(newValue.equals(true));
				return true;
        	}
        });
   
        mWeatherSettingsPreference = findPreference(KEY_WEATHER_SETTINGS);
        mWeatherSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(AlarmPreferences.this, WeatherPreferences.class));
				return true;
			}
		});
		
        // Stock feed
		mStockEnabledPreference = (CheckBoxPreference) findPreference(KEY_STOCK_ENABLED);
        boolean stockEnabled = mPreferenceManager.getSharedPreferences().getBoolean(KEY_STOCK_ENABLED, true);
		findPreference(KEY_STOCK_SETTINGS).setEnabled(stockEnabled);
		
        mStockEnabledPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		findPreference(KEY_STOCK_SETTINGS).setEnabled(newValue.equals(true));
				return true;
        	}
        });
        
        mStockSettingsPreference = findPreference(KEY_STOCK_SETTINGS);
        mStockSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(AlarmPreferences.this, StockPreferences.class));
				return true;
			}
		});
		
        // News feed
		mNewsEnabledPreference = (CheckBoxPreference) findPreference(KEY_NEWS_ENABLED);
        boolean newsEnabled = mPreferenceManager.getSharedPreferences().getBoolean(KEY_NEWS_ENABLED, true);
		findPreference(KEY_NEWS_SETTINGS).setEnabled(newsEnabled);
		
        mNewsEnabledPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		findPreference(KEY_NEWS_SETTINGS).setEnabled(newValue.equals(true));
				return true;
        	}
        });
        mNewsSettingsPreference = findPreference(KEY_NEWS_SETTINGS);
        mNewsSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(AlarmPreferences.this, NewsPreferences.class));
				return true;
			}
		});
		
        // Sports feed
		mSportsEnabledPreference = (CheckBoxPreference) findPreference(KEY_SPORTS_SCORES_ENABLED);
        boolean sportsEnabled = mPreferenceManager.getSharedPreferences().getBoolean(KEY_SPORTS_SCORES_ENABLED, false);
		findPreference(KEY_SPORTS_SCORES_SETTINGS).setEnabled(sportsEnabled);
        // Returning false reports the click as not handled, so the checkbox's normal
        // toggle-and-change handling still runs.
        mSportsEnabledPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				return false;
			}
		});
        mSportsEnabledPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
        		// The purchase check runs only when the box is being turned on. If askPurchase
        		// finds no purchase flag, it shows the purchase dialog and returns true, and
        		// returning false here rejects the change so the box stays unchecked. Turning the
        		// box off never asks.
        		if (newValue.equals(true) && askPurchase(KEY_SPORTS_PURCHASED, FEATURE_SPORTS_SCORES)) {
        			return false;
        		}
        		// This is reached when the box is turned off or the feature is already bought; the
        		// settings entry then follows the new state.
        		findPreference(KEY_SPORTS_SCORES_SETTINGS).setEnabled(newValue.equals(true));
				return true;
        	}
        });
        mSportsSettingsPreference = findPreference(KEY_SPORTS_SCORES_SETTINGS);
        mSportsSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(AlarmPreferences.this, SportsPreferences.class));
				return true;
			}
		});
        
        // Birthday feed
		mBirthdayEnabledPreference = (CheckBoxPreference) findPreference(KEY_BIRTHDAY_ENABLED);
        // A missing value reads as true here, unlike the other purchasable feeds, so the birthday
        // settings entry starts enabled.
        boolean birthdayEnabled = mPreferenceManager.getSharedPreferences().getBoolean(KEY_BIRTHDAY_ENABLED, true);
		findPreference(KEY_BIRTHDAY_SETTINGS).setEnabled(birthdayEnabled);
        mBirthdayEnabledPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				return false;
			}
		});
        mBirthdayEnabledPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
        		// Uses the same purchase gate as sports scores, with the birthday flag and label.
        		if (newValue.equals(true) && askPurchase(KEY_BIRTHDAY_PURCHASED, FEATURE_BIRTHDAY)) {
        			return false;
        		}
        		findPreference(KEY_BIRTHDAY_SETTINGS).setEnabled(newValue.equals(true));
				return true;
        	}
        });
        mBirthdaySettingsPreference = findPreference(KEY_BIRTHDAY_SETTINGS);
        mBirthdaySettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(AlarmPreferences.this, BirthdayPreferences.class));
				return true;
			}
		});
        
        // Calendar feed
		mCalendarEnabledPreference = (CheckBoxPreference) findPreference(KEY_CALENDAR_ENABLED);
        boolean calendarEnabled = mPreferenceManager.getSharedPreferences().getBoolean(KEY_CALENDAR_ENABLED, false);
		findPreference(KEY_CALENDAR_SETTINGS).setEnabled(calendarEnabled);
        mCalendarEnabledPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				return false;
			}
		});
        mCalendarEnabledPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		// Uses the same purchase gate with the calendar flag and label.
        		if (newValue.equals(true) && askPurchase(KEY_CALENDAR_PURCHASED, FEATURE_CALENDAR)) {
        			return false;
        		}
        		findPreference(KEY_CALENDAR_SETTINGS).setEnabled(newValue.equals(true));
				return true;
        	}
        });
        mCalendarSettingsPreference = findPreference(KEY_CALENDAR_SETTINGS);
        mCalendarSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(AlarmPreferences.this, CalendarPreferences.class));
				return true;
			}
		});
        	
        // Generic RSS feeds
		mRSSEnabledPreference = (CheckBoxPreference) findPreference(KEY_RSS_ENABLED);
        // RSS, GMail, tasks and HTTP request feeds have no purchase gate; their checkbox only
        // toggles the settings entry.
        boolean RSSEnabled = mPreferenceManager.getSharedPreferences().getBoolean(KEY_RSS_ENABLED, false);
		findPreference(KEY_RSS_SETTINGS).setEnabled(RSSEnabled);
		
        mRSSEnabledPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		findPreference(KEY_RSS_SETTINGS).setEnabled(newValue.equals(true));
				return true;
        	}
        });
        mRSSSettingsPreference = findPreference(KEY_RSS_SETTINGS);
        mRSSSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(AlarmPreferences.this, RSSPreferences.class));
				return true;
			}
		});
        	
        // GMail
		mGMailEnabledPreference = (CheckBoxPreference) findPreference(KEY_GMAIL_ENABLED);
        boolean GMailEnabled = mPreferenceManager.getSharedPreferences().getBoolean(KEY_GMAIL_ENABLED, false);
		findPreference(KEY_GMAIL_SETTINGS).setEnabled(GMailEnabled);
		
        mGMailEnabledPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		findPreference(KEY_GMAIL_SETTINGS).setEnabled(newValue.equals(true));
				return true;
        	}
        });
        mGMailSettingsPreference = findPreference(KEY_GMAIL_SETTINGS);
        mGMailSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(AlarmPreferences.this, GMailPreferences.class));
				return true;
			}
		});
		
        // History feed
		mHistoryEnabledPreference = (CheckBoxPreference) findPreference(KEY_HISTORY_ENABLED);
        boolean historyEnabled = mPreferenceManager.getSharedPreferences().getBoolean(KEY_HISTORY_ENABLED, false);
		findPreference(KEY_HISTORY_SETTINGS).setEnabled(historyEnabled);
        mHistoryEnabledPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				return false;
			}
		});
	        mHistoryEnabledPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
        		// Uses the same purchase gate with the history flag and label.
        		if (newValue.equals(true) && askPurchase(KEY_HISTORY_PURCHASED, FEATURE_HISTORY)) {
        			return false;
        		}
        		findPreference(KEY_HISTORY_SETTINGS).setEnabled(newValue.equals(true));
				return true;
	        	}
	});
        mHistorySettingsPreference = findPreference(KEY_HISTORY_SETTINGS);
        mHistorySettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(AlarmPreferences.this, HistoryPreferences.class));
				return true;
			}
		});
        
        // Quotes feed
		mQuotesEnabledPreference = (CheckBoxPreference) findPreference(KEY_QUOTES_ENABLED);
        boolean quotesEnabled = mPreferenceManager.getSharedPreferences().getBoolean(KEY_QUOTES_ENABLED, false);
		findPreference(KEY_QUOTES_SETTINGS).setEnabled(quotesEnabled);
        // Quotes has the same pass-through click listener as the paid feeds, but its change
        // listener has no purchase check.
        mQuotesEnabledPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				return false;
			}
		});
	        mQuotesEnabledPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
        		findPreference(KEY_QUOTES_SETTINGS).setEnabled(newValue.equals(true));
				return true;
	        	}
	});
        mQuotesSettingsPreference = findPreference(KEY_QUOTES_SETTINGS);
        mQuotesSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(AlarmPreferences.this, QuotesPreferences.class));
				return true;
			}
		});        
        
		// Tasks feed
		mTasksEnabledPreference = (CheckBoxPreference) findPreference(KEY_TASKS_ENABLED);
        boolean tasksEnabled = mPreferenceManager.getSharedPreferences().getBoolean(KEY_TASKS_ENABLED, false);
		findPreference(KEY_TASKS_SETTINGS).setEnabled(tasksEnabled);
		
        mTasksEnabledPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		findPreference(KEY_TASKS_SETTINGS).setEnabled(newValue.equals(true));
				return true;
        	}
        });
        
        mTasksSettingsPreference = findPreference(KEY_TASKS_SETTINGS);
        mTasksSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(AlarmPreferences.this, TasksPreferences.class));
				return true;
			}
		});
                
        // HTTP Requests feed
		mHTTPRequestsEnabledPreference = (CheckBoxPreference) findPreference(KEY_HTTP_REQUESTS_ENABLED);
        boolean HTTPRequestsEnabled = mPreferenceManager.getSharedPreferences().getBoolean(KEY_HTTP_REQUESTS_ENABLED, false);
		findPreference(KEY_HTTP_REQUESTS_SETTINGS).setEnabled(HTTPRequestsEnabled);
		
        mHTTPRequestsEnabledPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		findPreference(KEY_HTTP_REQUESTS_SETTINGS).setEnabled(newValue.equals(true));
				return true;
        	}
        });
   
        mHTTPRequestsSettingsPreference = findPreference(KEY_HTTP_REQUESTS_SETTINGS);
        mHTTPRequestsSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(AlarmPreferences.this, HTTPRequestsPreferences.class));
				return true;
			}
		});              
        
        // Restore state if Activity restarted prematurely
        if (savedInstanceState == null) {
        	// On a fresh start, state comes from the launching intent's extras if there are any.
        	Bundle extras = getIntent().getExtras();
        	if (extras == null) {
        		// With no extras, the request-id map starts empty and there is no IAP user, so
        		// getIAPRequestId returns null for any id.
        		mIAPRequestIds = new HashMap<String, String>();
        		mCurrentIAPUser = null;
        	} else {
        		mPaypalPurchaseItem = extras.getString(KEY_PAYPAL_PURCHASE_ITEM);
        		// This is an unchecked cast, and it yields null if the extras lack this key.
        		mIAPRequestIds = (HashMap<String, String>) extras.getSerializable(KEY_IAP_REQUEST_IDS);
        		mCurrentIAPUser = extras.getString(KEY_CURRENT_IAP_USER);
        	}
        } else {
        	// On recreation, the values are restored from what onSaveInstanceState wrote.
        	mPaypalPurchaseItem = savedInstanceState.getString(KEY_PAYPAL_PURCHASE_ITEM);
    		mIAPRequestIds = (HashMap<String, String>) savedInstanceState.getSerializable(KEY_IAP_REQUEST_IDS);
    		mCurrentIAPUser = savedInstanceState.getString(KEY_CURRENT_IAP_USER);
        }
    }
	
	protected void onStart() {
		super.onStart();
	}
	
	protected void onResume() {
		super.onResume();

		// Set up paypal purchase button only if library has been initialized
		if (PayPal.getInstance() != null && PayPal.getInstance().isLibraryInitialized()) {
			setupPaypalButtons();
		} 
		
		// Bind to the alarm service
		mSmarterAlarmServiceConnection = new SmarterAlarmServiceConnection();
    	Intent bindIntent = new Intent(this, SmarterAlarmService.class);
    	bindService(bindIntent, mSmarterAlarmServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	protected void onPause() {
		super.onPause();
		// Open dialogs are dismissed on pause so they are not left attached to a window that is
		// going away.
		if (mPaypalPurchaseDialog.isShowing()) {
			mPaypalPurchaseDialog.dismiss();
		}
		
		if (mNameDialog.isShowing()) {
			mNameDialog.dismiss();
		}
		
		if (mCustomMessageDialog.isShowing()) {
			mCustomMessageDialog.dismiss();
		}
		
		// updateFeed is called while the connection is still bound; after unbindService the
		// service may no longer be reachable through it.
		mSmarterAlarmServiceConnection.updateFeed();
		unbindService(mSmarterAlarmServiceConnection);
	}
	
	protected void onStop() {
		super.onStop();
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
    /**
     * Saves the three pieces of purchase state that onCreate restores from savedInstanceState.
     */
    protected void onSaveInstanceState (Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString(KEY_PAYPAL_PURCHASE_ITEM, mPaypalPurchaseItem);
    	outState.putSerializable(KEY_IAP_REQUEST_IDS, mIAPRequestIds);
    	outState.putString(KEY_CURRENT_IAP_USER, mCurrentIAPUser);
    }

	/**
	 * Handles only the PayPal checkout request; results for other request codes fall through to
	 * the default case and are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case PAYPAL_ACTIVITY: {
				switch (resultCode) {
					// A successful checkout records the purchase flag for the pending item and
					// shows the success dialog.
					case RESULT_OK : {
						setPaypalPurchased();
						return;
					}
					// PayPal checkout failure
					case 2 :
						showPurcasedFailed();
						return;
					// Other result codes, such as a cancelled checkout, change nothing.
					default :
						return;
				}
			}
			default :
				break;
		}
	}
		
	/**
	 * The summary shows the stored name, or an empty string when none is saved.
	 */
	private void setNameSummary() {
        mNamePreference.setSummary(mPreferenceManager.getSharedPreferences().getString(KEY_NAME, ""));
    }
	
	private void setCustomMessageSummary() {
        mCustomMessagePreference.setSummary(mPreferenceManager.getSharedPreferences().getString(KEY_CUSTOM_MESSAGE, ""));
    }
    
    /**
     * Converts seconds into minutes and seconds, for example 90 gives "1m 30s" and 300 gives "5m
     * 0s".
     */
    private void setPreAlarmTimeSummary(int time) {
    	int seconds = time % 60;
    	int minutes = time / 60;
    	mPreAlarmTimePreference.setSummary(minutes + "m " + seconds + "s");
    }    
    
    private void setSnoozeTimeSummary(int time) {
    	// Formats the minutes string resource with the count passed as a string, for example "10".
    	mSnoozeTimePreference.setSummary(getString(R.string.minutes, Integer.toString(time)));
    }

	/**
	 * Builds the name, custom message and PayPal purchase dialogs once per activity instance; the
	 * click listeners and onPause use these fields directly, so this must run first.
	 */
	private void setupViews() {
		// Name
		View name = mInflater.inflate(R.layout.name, null);
		Button nameSaveButton = (Button) name.findViewById(R.id.save_button);
		Button nameCancelButton = (Button) name.findViewById(R.id.cancel_button);
		mNameText = (EditText) name.findViewById(R.id.name);
		
		nameSaveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The dialog is dismissed first; commit then writes synchronously, so
				// setNameSummary reads the value just saved.
				mNameDialog.dismiss();
				SharedPreferences.Editor editor = mPreferenceManager.getSharedPreferences().edit();
				editor.putString(KEY_NAME, mNameText.getText().toString());
				editor.commit();
				setNameSummary();
			}
		});
		
		// Cancel only dismisses; nothing is written, and the next open reloads the stored name.
		nameCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mNameDialog.dismiss();
			}
		});
		
		// The dialog uses the inflated view as its whole content, so saving and cancelling go only
		// through the layout's own buttons.
		AlertDialog.Builder nameDialogBuilder = new AlertDialog.Builder(this);
		nameDialogBuilder.setView(name);
		mNameDialog = nameDialogBuilder.create();
		
		// Custom message
		View customMessage = mInflater.inflate(R.layout.custom_message, null);
		Button customMessageSaveButton = (Button) customMessage.findViewById(R.id.save_button);
		Button customMessageCancelButton = (Button) customMessage.findViewById(R.id.cancel_button);
		mCustomMessageText = (EditText) customMessage.findViewById(R.id.custom_message);
		
		customMessageSaveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mCustomMessageDialog.dismiss();
				SharedPreferences.Editor editor = mPreferenceManager.getSharedPreferences().edit();
				// Saves the custom message exactly as typed, including an empty string, then
				// refreshes the summary from the stored value.
				editor.putString(KEY_CUSTOM_MESSAGE, mCustomMessageText.getText().toString());
				editor.commit();
				setCustomMessageSummary();
			}
		});
		
		customMessageCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mCustomMessageDialog.dismiss();
			}
		});
		
		AlertDialog.Builder customMessageDialogBuilder = new AlertDialog.Builder(this);
		customMessageDialogBuilder.setView(customMessage);
		mCustomMessageDialog = customMessageDialogBuilder.create();
		
		// Purchase through paypal dialog
		View paypalPurchase = mInflater.inflate(R.layout.paypal_purchase, null);
		// The wrapper receives the checkout button from setupPaypalButtons; the error and success
		// text views are shown or hidden depending on whether PayPal started.
		mPaypalPurchaseButtonWrapper = (LinearLayout) paypalPurchase.findViewById(R.id.purchase_through_paypal);
		mPaypalPurchaseError = (TextView) paypalPurchase.findViewById(R.id.purchase_through_paypal_error);
		mPaypalPurchaseSuccess = (TextView) paypalPurchase.findViewById(R.id.purchase_through_paypal_success);
		AlertDialog.Builder paypalPurchaseDialogBuilder = new AlertDialog.Builder(this);
		paypalPurchaseDialogBuilder.setView(paypalPurchase);
		// The purchase dialog is only shown by askPurchase; its content is filled in by
		// setupPaypalButtons or showPaypalFailure.
		mPaypalPurchaseDialog = paypalPurchaseDialogBuilder.create();
		
	}
	
	/**
	 * Static so other classes can ask whether the device uses a 24-hour clock without an instance
	 * of this activity.
	 */
	public static boolean get24HourMode(final Context context) {
        return DateFormat.is24HourFormat(context);
    }
	
	/**
	 * Runs on the background thread from onCreate. The library is created and configured only if
	 * no instance exists yet, so repeated calls reuse the first configuration.
	 */
	private void initLibrary() {
		PayPal pp = PayPal.getInstance();
		if (pp == null) {
			pp = PayPal.initWithAppID(this, "YOUR_PAYPAL_APP_ID", 1);
			pp.setLanguage("en_US");
			pp.setFeesPayer(0);
			pp.setShippingEnabled(false);
			pp.setDynamicAmountCalculationEnabled(false);
		}
	}
	
	/**
	 * A missing flag counts as not purchased.
	 */
	private boolean purchased(String key) {
       return mPreferenceManager.getSharedPreferences().getBoolean(key, false);
	}

	/**
	 * A feed not yet purchased: shows the purchase dialog for it and returns true.
	 */
	private boolean askPurchase(String key, String feature) {
		// If the feature is already bought, askPurchase returns false and the caller accepts the
		// checkbox change.
		if (purchased(key)) {
			return false;
		}
		// Records which feature the dialog is for before showing it, because the checkout button
		// and the result handler both read this field.
		mPaypalPurchaseItem = feature;
		mPaypalPurchaseDialog.show();
		return true;
	}
	
    /**
     * Shows a failure alert with only an OK button; no purchase flag changes.
     */
    public void showPurcasedFailed() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.purchase_failed))
                .setMessage(getString(R.string.purchase_failed_message)).setNegativeButton(R.string.ok, null).show();
    }
	
	/**
	 * Maps the pending feature label to its purchase flag, for example "History" sets
	 * KEY_HISTORY_PURCHASED. An unknown label writes nothing, but the success dialog is still
	 * shown. The checkbox is not checked here, so the user ticks it again and the gate then
	 * passes.
	 */
	public void setPaypalPurchased() {
		SharedPreferences.Editor editor = mPreferenceManager.getSharedPreferences().edit();
		if (mPaypalPurchaseItem.equals(FEATURE_SPORTS_SCORES)) {
			editor.putBoolean(KEY_SPORTS_PURCHASED, true);
		} else if (mPaypalPurchaseItem.equals(FEATURE_CALENDAR)) {
			editor.putBoolean(KEY_CALENDAR_PURCHASED, true);
		} else if (mPaypalPurchaseItem.equals(FEATURE_HISTORY)) {
			editor.putBoolean(KEY_HISTORY_PURCHASED, true);
		} else if (mPaypalPurchaseItem.equals(FEATURE_BIRTHDAY)) {
			editor.putBoolean(KEY_BIRTHDAY_PURCHASED, true);
		}
		editor.commit();
        new AlertDialog.Builder(this).setTitle(getString(R.string.purchase_success))
                .setMessage(getString(R.string.purchase_success_message)).setNegativeButton(R.string.ok, null).show();
	}
	
	/**
	 * Shows the same success alert as the PayPal path, without writing any flag.
	 */
	public void showIAPPurchasedMessage() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.purchase_success))
                .setMessage(getString(R.string.purchase_success_message)).setNegativeButton(R.string.ok, null).show();
	}
	
	/**
	 * Maps an entitlement SKU to its purchase flag and always writes true; an unknown SKU commits
	 * an empty edit.
	 */
	public void setIAPPurchased(String sku, boolean purchased) {		
		SharedPreferences.Editor editor = mPreferenceManager.getSharedPreferences().edit();
		if (sku.equals(ENTITLEMENT_SKU_SPORTS_SCORES)) {
			editor.putBoolean(KEY_SPORTS_PURCHASED, true);
		} else if (sku.equals(ENTITLEMENT_SKU_CALENDAR)) {
			editor.putBoolean(KEY_CALENDAR_PURCHASED, true);
		} else if (sku.equals(ENTITLEMENT_SKU_HISTORY)) {
			editor.putBoolean(KEY_HISTORY_PURCHASED, true);
		} else if (sku.equals(ENTITLEMENT_SKU_BIRTHDAY)) {
			editor.putBoolean(KEY_BIRTHDAY_PURCHASED, true);
		}
		editor.commit();
	}
	
	/**
	 * Removes any checkout button and shows the error text in place of the success text.
	 */
	public void showPaypalFailure() {
		mPaypalPurchaseButtonWrapper.removeAllViews();
		mPaypalPurchaseError.setVisibility(View.VISIBLE);
		mPaypalPurchaseSuccess.setVisibility(View.GONE);
	}
	
	/**
	 * Clears the wrapper before adding a new button, so calling this on every resume never leaves
	 * two buttons.
	 */
	public void setupPaypalButtons() {
		mPaypalPurchaseButtonWrapper.removeAllViews();
		mPaypalPurchaseError.setVisibility(View.GONE);
		mPaypalPurchaseSuccess.setVisibility(View.VISIBLE);		
        mLaunchSimplePayment = PayPal.getInstance().getCheckoutButton(this, 1, 0);
        mLaunchSimplePayment.setOnClickListener(new View.OnClickListener() {
                // The onClick method launches the PayPalActivity by calling checkout().
        		public void onClick(View v) {
                // The payment is built at click time from mPaypalPurchaseItem, so it describes
                // whichever feature askPurchase last set.
                PayPalPayment payment = new PayPalPayment();
                payment.setCurrencyType("USD");
                payment.setRecipient("merchant@shop.example"); 
                // The subtotal and the single invoice item both use the same fixed price, with
                // zero tax and zero shipping, so the totals agree.
                payment.setSubtotal(new BigDecimal(1.49));
                payment.setPaymentType(0);
                PayPalInvoiceData invoice = new PayPalInvoiceData();
                invoice.setTax(new BigDecimal(0));
                invoice.setShipping(new BigDecimal(0));
                PayPalInvoiceItem item1 = new PayPalInvoiceItem();
                item1.setName(mPaypalPurchaseItem + " feed for Smarter Alarm");
                item1.setID(mPaypalPurchaseItem);
                item1.setTotalPrice(new BigDecimal(1.49));
                item1.setUnitPrice(new BigDecimal(1.49));
                item1.setQuantity(1);
                invoice.getInvoiceItems().add(item1);
                payment.setInvoiceData(invoice);
                payment.setMerchantName("Sample Merchant");
                payment.setDescription(mPaypalPurchaseItem + " feed for Smarter Alarm");
                TelephonyManager tm = (TelephonyManager) AlarmPreferences.this.getSystemService(Context.TELEPHONY_SERVICE);
                // getDeviceId can return null, for example on devices without telephony; "0" is
                // used as the custom ID in that case.
                String deviceID = tm.getDeviceId();
                if (deviceID == null) {
                	deviceID = "0"; 
                }
                payment.setCustomID(deviceID);
				payment.setIpnUrl("http://www.shop.example/android/instant_purchase_notification.php");
                // checkout returns the intent for the PayPal activity; its result comes back to
                // onActivityResult under PAYPAL_ACTIVITY, while the delegate gets the library's
                // own callbacks.
                Intent checkoutIntent = PayPal.getInstance().checkout(payment, AlarmPreferences.this, new AlarmPreferencesResultDelegate(AlarmPreferences.this));
                startActivityForResult(checkoutIntent, PAYPAL_ACTIVITY);
            }
        });
        
        mPaypalPurchaseButtonWrapper.addView(mLaunchSimplePayment);
	}
	
	/**
	 * Maps an IAP request id to a key in the map that onSaveInstanceState saves.
	 */
	private void storeIAPRequestId(String IAPRequestId, String key) {
		mIAPRequestIds.put(IAPRequestId, key);
	}
	
	/**
	 * Returns the key stored for this request id, or null if the id was never stored.
	 */
	public String getIAPRequestId(String IAPRequestId) {
		return mIAPRequestIds.get(IAPRequestId);
	}
	
	/**
	 * Returns the IAP user restored in onCreate or set through setCurrentIAPUser; it may be null.
	 */
	public String getCurrentIAPUser() {
		return mCurrentIAPUser;
	}
	
	/**
	 * The value set here is saved in onSaveInstanceState along with the request-id map.
	 */
	public void setCurrentIAPUser(String currentIAPUser) {
		mCurrentIAPUser = currentIAPUser;
	}
}
