/*
 * Switches one activity among three layouts: the desk clock (main), the screen saver
 * (desk_clock_saver) and the alarm alert (alarm_alert). Each setContentView is followed by
 * bindViews, so the view fields always refer to the current layout. Broadcasts and timers become
 * messages to SmarterAlarmHandler. mAlarmMode, mScreenSaverMode and mTTSReady decide which screen
 * and which sound path are active. In alarm mode an optional looping ringtone plays first. Then
 * the briefing is queued on the speech engine, and when the last part finishes, ALARM_FINISHED is
 * sent. If speech is not ready yet, the briefing waits in mPendingLabel until configureTTS runs.
 */
package com.zenderel.android.smarteralarm.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.vending.licensing.LicenseChecker;
import com.androidlicenser.android.licenser.Licenser;
import com.zenderel.android.purchaser.Purchaser;
import com.zenderel.android.smarteralarm.AlarmInfo;
import com.zenderel.android.smarteralarm.AlarmInfoComparator;
import com.zenderel.android.smarteralarm.ParametersReflector;
import com.zenderel.android.smarteralarm.SAFullLicenserResponseHandler;
import com.zenderel.android.smarteralarm.SALicenseCheckerCallback;
import com.zenderel.android.smarteralarm.SmarterAlarmHandler;
import com.zenderel.android.smarteralarm.SmarterAlarmTTSOnInitListener;
import com.zenderel.android.smarteralarm.VisualizerSafeThread;
import com.zenderel.android.smarteralarm.broadcastreceivers.SmarterAlarmAlarmReceiver;
import com.zenderel.android.smarteralarm.modules.BirthdayModule;
import com.zenderel.android.smarteralarm.modules.CalendarModule;
import com.zenderel.android.smarteralarm.modules.GMailModule;
import com.zenderel.android.smarteralarm.modules.HTTPRequestsModule;
import com.zenderel.android.smarteralarm.modules.HistoryModule;
import com.zenderel.android.smarteralarm.modules.NewsModule;
import com.zenderel.android.smarteralarm.modules.QuotesModule;
import com.zenderel.android.smarteralarm.modules.RSSModule;
import com.zenderel.android.smarteralarm.modules.SportsModule;
import com.zenderel.android.smarteralarm.modules.StockModule;
import com.zenderel.android.smarteralarm.modules.TasksModule;
import com.zenderel.android.smarteralarm.modules.WeatherModule;
import com.zenderel.android.smarteralarm.services.SmarterAlarmService;
import com.zenderel.android.smarteralarm.views.WaveformView;
import com.zenderel.android.smarteralarmfull.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The launcher: a desk clock with battery, weather, screen saver and night mode, which also sets
 * the alarm and, in alarm mode, plays the pre-alarm and speaks the morning briefing.
 */
public class SmarterAlarm extends Activity {
	/**
	 * These keys store the alarm in mSharedPreferences. The hour is 0 to 23, as TimePickerDialog
	 * reports it, and the minute is 0 to 59.
	 */
	public static final String KEY_ALARM_HOUR = "alarm_hour";
	/**
	 * Read together with KEY_ALARM_HOUR by setAlarm's caller, updateCalendar and the time picker,
	 * whose defaults differ (7:00 in the picker, 0:00 in updateCalendar).
	 */
	public static final String KEY_ALARM_MINUTE = "alarm_minute";
	/**
	 * Saved from the label view when the time is set; read back by showClock, and by startAlarm
	 * for the briefing.
	 */
	public static final String KEY_ALARM_LABEL = "alarm_label";
	/**
	 * Set true only when a time is picked. updateCalendar shows an alarm time only while this is
	 * true.
	 */
	public static final String KEY_ALARM_ENABLED = "alarm_enabled";
	// Extra of the intent that starts the activity in alarm mode
	public static final String KEY_ALARM_MODE = "alarm_mode";

	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	private static final String LICENSER_APP_ID = "YOUR_LICENSER_APP_ID";
	/**
	 * Attached only to the briefing's last utterance. configureTTS's completion listener compares
	 * against it to know the whole briefing has been spoken.
	 */
	private static final String UTTERANCE_ID = "smarter_alarm_briefing";
	/**
	 * 5 × 60 × 1000 = 300000 ms of no interaction on the clock screen before
	 * SCREEN_SAVER_TIMEOUT_MSG is sent.
	 */
	private static final long SCREEN_SAVER_TIMEOUT = 5 * 60 * 1000;
	/**
	 * 60000 ms between two random moves of the screen saver.
	 */
	private static final long SCREEN_SAVER_MOVE_DELAY = 60 * 1000;

	// The feeds' cached information, their priority keys and the priorities PriorityPreferences
	// shows when none is stored
	private static final String[] INFORMATION_KEYS = { BirthdayModule.KEY_BIRTHDAY_INFORMATION,
			CalendarModule.KEY_CALENDAR_INFORMATION, GMailModule.KEY_GMAIL_INFORMATION,
			TasksModule.KEY_TASKS_INFORMATION, WeatherModule.KEY_WEATHER_INFORMATION,
			StockModule.KEY_STOCK_INFORMATION, NewsModule.KEY_NEWS_INFORMATION,
			SportsModule.KEY_SPORTS_SCORES_INFORMATION, RSSModule.KEY_RSS_INFORMATION,
			HistoryModule.KEY_HISTORY_INFORMATION, QuotesModule.KEY_QUOTES_INFORMATION,
			HTTPRequestsModule.KEY_HTTP_REQUESTS_INFORMATION };
	/**
	 * The arrays are parallel: index i of INFORMATION_KEYS, PRIORITY_KEYS and DEFAULT_PRIORITIES
	 * describes the same feed. All three must keep the same order and length (twelve), or
	 * playMainAlarm pairs text with the wrong priority or runs past the end.
	 */
	private static final String[] PRIORITY_KEYS = { BirthdayModule.KEY_BIRTHDAY_PRIORITY,
			CalendarModule.KEY_CALENDAR_PRIORITY, GMailModule.KEY_GMAIL_PRIORITY,
			TasksModule.KEY_TASKS_PRIORITY, WeatherModule.KEY_WEATHER_PRIORITY,
			StockModule.KEY_STOCK_PRIORITY, NewsModule.KEY_NEWS_PRIORITY,
			SportsModule.KEY_SPORTS_SCORES_PRIORITY, RSSModule.KEY_RSS_PRIORITY,
			HistoryModule.KEY_HISTORY_PRIORITY, QuotesModule.KEY_QUOTES_PRIORITY,
			HTTPRequestsModule.KEY_HTTP_REQUESTS_PRIORITY };
	/**
	 * For example, the weather feed at index 4 gets priority 2 unless one is stored under
	 * WeatherModule.KEY_WEATHER_PRIORITY.
	 */
	private static final int[] DEFAULT_PRIORITIES = { 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3 };

	// Clock times such as "7:05", "13:45" or "7:05 AM" (also "am", "a.m.")
	private static final Pattern TIME_PATTERN = Pattern.compile("\\b(\\d{1,2}):(\\d\\d)(\\s*([AaPp])\\.?\\s?[Mm]\\.?)?\\b");

	/**
	 * Read by onResume, onUserInteraction and moveScreenSaver. showClock and startAlarm reset it
	 * to false.
	 */
	public boolean mScreenSaverMode = false;

	private SharedPreferences mSharedPreferences;
	/**
	 * Created in onCreate, before anything that uses it. Every broadcast, timer and delayed alarm
	 * step goes through it as a message.
	 */
	private SmarterAlarmHandler mHandler;
	private TextToSpeech mTTS;
	/**
	 * Set only by configureTTS. Until then playMainAlarm parks its label in mPendingLabel instead
	 * of speaking.
	 */
	private boolean mTTSReady = false;
	/**
	 * A null value means no briefing is waiting for the speech engine. stopAlarmSounds clears it,
	 * so a snoozed or dismissed alarm does not start speaking when speech becomes ready.
	 */
	private String mPendingLabel;
	private LicenseChecker mLicenseChecker;
	private Licenser mLicenser;
	/**
	 * The hear button shows it. Whether it is still showing is how the receiver knows a "hear now"
	 * is waiting for UPDATE_FINISHED; cancelling it means no briefing.
	 */
	private ProgressDialog mUpdatingDialog;
	/**
	 * Non-null only while the pre-alarm ringtone is playing. stopAlarmSounds and playMainAlarm
	 * release it and set it back to null.
	 */
	private MediaPlayer mMediaPlayer;
	private VisualizerSafeThread mVisualizer;
	/**
	 * Chooses the view ids in bindViews and keeps the screen saver from being armed.
	 */
	private boolean mAlarmMode = false;
	/**
	 * Kept across layout switches; showClock reapplies the tint from it.
	 */
	private boolean mNightMode = false;
	private Random mRandom = new Random();

	// Battery, kept for when the clock is shown again
	private boolean mCharging;
	/**
	 * Battery broadcasts can arrive while the alarm or saver layout is shown. These values let
	 * showClock draw the battery without waiting for the next broadcast.
	 */
	private boolean mPlugged;
	private int mBatteryLevel;

	// Weather that WeatherModule last cached
	private String mWeatherTemperatureString;
	/**
	 * mWeatherTemperatureString is null when nothing is cached; the other three default to empty
	 * text.
	 */
	private String mWeatherLowTemperatureString;
	private String mWeatherHighTemperatureString;
	private String mWeatherCityString;

	// Views of the current screen (null where the screen has none)
	private TextView mTime;
	private TextView mMeridian;
	private TextView mDate;
	private TextView mAlarmTime;
	private TextView mBattery;
	private TextView mChargingText;
	private View mWeather;
	private TextView mWeatherTemperature;
	private TextView mWeatherLowTemperature;
	private TextView mWeatherHighTemperature;
	private TextView mWeatherLocation;
	private View mWindowTint;
	private WaveformView mWaveformView;

	/**
	 * Turns broadcasts into handler messages carrying flags in a Bundle. UPDATE_FINISHED is the
	 * exception: it is handled here directly and never reaches the handler.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (SmarterAlarmService.UPDATE_FINISHED.equals(action)) {
				// Only a "hear now" waiting for its update speaks
				if (mUpdatingDialog != null && mUpdatingDialog.isShowing()) {
					mUpdatingDialog.dismiss();
					// An empty label is never spoken, since playMainAlarm reads the label only
					// when it is not empty.
					playMainAlarm("");
				}
				return;
			}
			Bundle bundle = new Bundle();
			if (Intent.ACTION_DATE_CHANGED.equals(action)) {
				bundle.putBoolean(SmarterAlarmHandler.UPDATE_CALENDAR, true);
			} else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				bundle.putBoolean(SmarterAlarmHandler.UPDATE_BATTERY, true);
				// Charging is true only for BATTERY_STATUS_CHARGING. If an extra is missing, the
				// defaults give not charging, unplugged and level 0.
				bundle.putBoolean(SmarterAlarmHandler.BATTERY_CHARGING, intent.getIntExtra(ParametersReflector.EXTRA_STATUS(), BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING);
				bundle.putBoolean(SmarterAlarmHandler.BATTERY_PLUGGED, intent.getIntExtra(ParametersReflector.EXTRA_PLUGGED(), 0) != 0);
				bundle.putInt(SmarterAlarmHandler.BATTERY_LEVEL, intent.getIntExtra(ParametersReflector.EXTRA_LEVEL(), 0));
			} else {
				// Time tick, time or time zone changed
				bundle.putBoolean(SmarterAlarmHandler.UPDATE_TIME, true);
			}
			// The message's what stays 0; the handler tells updates apart only by the Bundle's
			// flags.
			Message msg = mHandler.obtainMessage();
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The preferences are read before super.onCreate, because a theme must be set before the
		// window is created.
		mSharedPreferences = getSharedPreferences(AlarmPreferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (mSharedPreferences.getBoolean(OtherPreferences.KEY_WALLPAPER_AS_BACKGROUND, false)) {
			setTheme(ParametersReflector.Theme_Wallpaper_NoTitleBar());
		}
		// Must come before any setContentView, which showClock and startAlarm call below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mHandler = new SmarterAlarmHandler(this);
		// Engine initialisation is asynchronous. playMainAlarm depends on configureTTS having run,
		// not on this line.
		mTTS = new TextToSpeech(this, new SmarterAlarmTTSOnInitListener(this));

		// Licence checks, until a licence has been activated
		if (!mSharedPreferences.getBoolean(OtherPreferences.KEY_ACTIVATED, false)) {
			// Once a licence is activated, mLicenseChecker and mLicenser stay null. onDestroy
			// checks the first; getLicenser returns the second as it is.
			mLicenseChecker = new LicenseChecker(this, BASE64_PUBLIC_KEY);
			mLicenseChecker.checkAccess(new SALicenseCheckerCallback(this));
			mLicenser = new Licenser(this, LICENSER_APP_ID, new SAFullLicenserResponseHandler(this));
			mLicenser.license();
		}

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		// getDeviceId can return null, for example on devices without telephony; "0" is sent
		// instead. The Purchaser is given mHandler to report on.
		new Purchaser(getPackageName(), deviceId == null ? "0" : deviceId, mHandler).getPurchases();

		// An alarm relaunched from the recent apps is over
		if (getIntent().getBooleanExtra(KEY_ALARM_MODE, false) && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			// This path is skipped on a relaunch from recent apps, even when the intent still
			// carries KEY_ALARM_MODE.
			startAlarm();
		} else {
			showClock();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.getBooleanExtra(KEY_ALARM_MODE, false)) {
			startAlarm();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ACTION_TIME_TICK can only be received by a receiver registered in code. The receiver is
		// registered here and unregistered in onPause, so each registration has exactly one
		// matching unregister.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(SmarterAlarmService.UPDATE_FINISHED);
		registerReceiver(mIntentReceiver, filter);

		// Ticks were missed while paused, so time and date are refreshed at once, and the weather
		// is read again.
		Message msg = mHandler.obtainMessage();
		msg.getData().putBoolean(SmarterAlarmHandler.UPDATE_TIME, true);
		msg.getData().putBoolean(SmarterAlarmHandler.UPDATE_CALENDAR, true);
		mHandler.sendMessage(msg);
		mHandler.sendEmptyMessage(SmarterAlarmHandler.QUERY_WEATHER_DATA_MSG);
		// Resuming either continues the saver's moves or restarts the 5-minute idle timer.
		if (mScreenSaverMode) {
			moveScreenSaver();
		} else {
			scheduleScreenSaver();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The three timers are removed so none fires while paused; onResume arms them again.
		// MAIN_ALARM_TIMEOUT_MSG and SNOOZE_WAKE are left queued.
		unregisterReceiver(mIntentReceiver);
		mHandler.removeMessages(SmarterAlarmHandler.QUERY_WEATHER_DATA_MSG);
		mHandler.removeMessages(SmarterAlarmHandler.SCREEN_SAVER_TIMEOUT_MSG);
		mHandler.removeMessages(SmarterAlarmHandler.SCREEN_SAVER_MOVE_MSG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases any ringtone and drops a pending main alarm before the speech engine is shut
		// down.
		stopAlarmSounds();
		mTTS.shutdown();
		if (mLicenseChecker != null) {
			mLicenseChecker.onDestroy();
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Any touch or key leaves the saver. On the clock it pushes the saver back another 5
		// minutes.
		if (mScreenSaverMode) {
			showClock();
		} else {
			scheduleScreenSaver();
		}
	}

	/**
	 * Shows the desk clock and arms the screen saver.
	 */
	private void showClock() {
		// The modes are reset before bindViews, which picks ids from mAlarmMode, and before
		// scheduleScreenSaver, which arms nothing while either mode is set.
		mAlarmMode = false;
		mScreenSaverMode = false;
		mHandler.removeMessages(SmarterAlarmHandler.SCREEN_SAVER_MOVE_MSG);
		// Undoes the lock-screen flags that startAlarm adds, so the clock no longer shows over the
		// keyguard.
		getWindow().clearFlags(ParametersReflector.FLAG_SHOW_WHEN_LOCKED() | ParametersReflector.FLAG_DISMISS_KEYGUARD());
		setContentView(R.layout.main);
		bindViews();
		// The new layout starts with its default tint visibility, so night mode has to be
		// reapplied.
		mWindowTint.setVisibility(mNightMode ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.label)).setText(mSharedPreferences.getString(KEY_ALARM_LABEL, ""));

		findViewById(R.id.alarm_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker opens at the stored time, or 7:00 if none is stored, in the 12- or
				// 24-hour mode from AlarmPreferences.
				new TimePickerDialog(SmarterAlarm.this, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						SharedPreferences.Editor editor = mSharedPreferences.edit();
						editor.putInt(KEY_ALARM_HOUR, hourOfDay);
						editor.putInt(KEY_ALARM_MINUTE, minute);
						// The label is read from the view when the time is set; it shows the
						// stored label from showClock.
						editor.putString(KEY_ALARM_LABEL, ((TextView) findViewById(R.id.label)).getText().toString());
						editor.putBoolean(KEY_ALARM_ENABLED, true);
						editor.commit();
						// Schedules the next occurrence; updateCalendar then shows the new alarm
						// time under the date.
						setAlarm(SmarterAlarm.this, hourOfDay, minute);
						updateCalendar();
					}
				}, mSharedPreferences.getInt(KEY_ALARM_HOUR, 7), mSharedPreferences.getInt(KEY_ALARM_MINUTE, 0),
						AlarmPreferences.get24HourMode(SmarterAlarm.this)).show();
			}
		});
		findViewById(R.id.hear_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The service is asked for an update. Its UPDATE_FINISHED broadcast lets the
				// receiver close this dialog and speak.
				Intent service = new Intent(SmarterAlarm.this, SmarterAlarmService.class);
				service.putExtra(SmarterAlarmService.KEY_SETUP_ONLY, true);
				service.putExtra(SmarterAlarmService.KEY_REQUEST_UPDATE, true);
				startService(service);
				// The dialog is indeterminate and cancelable. Cancelling it makes isShowing false,
				// so the receiver then skips the briefing.
				mUpdatingDialog = ProgressDialog.show(SmarterAlarm.this, getString(R.string.updating_title),
						getString(R.string.updating_message), true, true);
			}
		});
		findViewById(R.id.preferences_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SmarterAlarm.this, AlarmPreferences.class));
			}
		});
		findViewById(R.id.night_mode_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Night mode overrides both screen and button brightness with the values
				// ParametersReflector supplies, and shows the tint. Turning it off puts back the
				// no-override values.
				mNightMode = !mNightMode;
				float brightness = mNightMode ? ParametersReflector.BRIGHTNESS_OVERRIDE_OFF() : ParametersReflector.BRIGHTNESS_OVERRIDE_NONE();
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.screenBrightness = brightness;
				ParametersReflector.setButtonBrightness(params, brightness);
				getWindow().setAttributes(params);
				mWindowTint.setVisibility(mNightMode ? View.VISIBLE : View.GONE);
			}
		});

		// Fills the new views from the cached battery and weather, not from fresh broadcasts.
		updateTime();
		updateCalendar();
		updateBattery(mCharging, mPlugged, mBatteryLevel);
		updateWeatherDisplay();
		scheduleScreenSaver();
	}

	private void bindViews() {
		// The alarm alert layout uses other ids for the time and AM/PM views. Any view a layout
		// lacks is null after findViewById. updateTime has no null check, so every layout needs
		// both time views.
		mTime = (TextView) findViewById(mAlarmMode ? R.id.time_display : R.id.time);
		mMeridian = (TextView) findViewById(mAlarmMode ? R.id.am_pm : R.id.meridian);
		mDate = (TextView) findViewById(R.id.date);
		mAlarmTime = (TextView) findViewById(R.id.alarm_time);
		mBattery = (TextView) findViewById(R.id.battery);
		mChargingText = (TextView) findViewById(R.id.charging_text);
		mWeather = findViewById(R.id.weather);
		mWeatherTemperature = (TextView) findViewById(R.id.weather_temperature);
		mWeatherLowTemperature = (TextView) findViewById(R.id.weather_low_temperature);
		mWeatherHighTemperature = (TextView) findViewById(R.id.weather_high_temperature);
		mWeatherLocation = (TextView) findViewById(R.id.weather_location);
		mWindowTint = findViewById(R.id.window_tint);
		mWaveformView = (WaveformView) findViewById(R.id.waveform);
	}

	private void scheduleScreenSaver() {
		// Removing first keeps at most one timeout pending. Nothing is armed in alarm or saver
		// mode.
		mHandler.removeMessages(SmarterAlarmHandler.SCREEN_SAVER_TIMEOUT_MSG);
		if (!mAlarmMode && !mScreenSaverMode) {
			mHandler.sendEmptyMessageDelayed(SmarterAlarmHandler.SCREEN_SAVER_TIMEOUT_MSG, SCREEN_SAVER_TIMEOUT);
		}
	}

	public void updateTime() {
		Calendar now = Calendar.getInstance();
		boolean is24 = AlarmPreferences.get24HourMode(this);
		// In 12-hour mode the hour has no leading zero and AM/PM goes to its own view. For
		// example, 13:05 shows "1:05" and "PM"; in 24-hour mode the meridian view is hidden.
		mTime.setText(DateFormat.format(is24 ? "HH:mm" : "h:mm", now));
		mMeridian.setText(DateFormat.format("aa", now));
		mMeridian.setVisibility(is24 ? View.GONE : View.VISIBLE);
	}

	public void updateCalendar() {
		// Layouts without a date view skip this whole update, alarm time included.
		if (mDate == null) {
			return;
		}
		mDate.setText(DateFormat.format(getString(R.string.full_wday_month_day_no_year), Calendar.getInstance()));
		// Today's date only carries the stored hour and minute for formatting. For example, 7 and
		// 5 give "7:05 AM" in 12-hour mode and "07:05" in 24-hour mode.
		if (mSharedPreferences.getBoolean(KEY_ALARM_ENABLED, false)) {
			Calendar alarm = Calendar.getInstance();
			alarm.set(Calendar.HOUR_OF_DAY, mSharedPreferences.getInt(KEY_ALARM_HOUR, 0));
			alarm.set(Calendar.MINUTE, mSharedPreferences.getInt(KEY_ALARM_MINUTE, 0));
			mAlarmTime.setText(DateFormat.format(AlarmPreferences.get24HourMode(this) ? "HH:mm" : "h:mm aa", alarm));
		} else {
			mAlarmTime.setText("");
		}
	}

	public void updateBattery(boolean charging, boolean plugged, int level) {
		// Cached before the null check, so a later showClock can draw values that arrived while no
		// battery view existed.
		mCharging = charging;
		mPlugged = plugged;
		mBatteryLevel = level;
		if (mBattery == null) {
			return;
		}
		mBattery.setText(level + "%");
		mChargingText.setText(charging ? R.string.charging : R.string.not_charging);
		// INVISIBLE rather than GONE, so the layout keeps its space when the charger is unplugged.
		mBattery.setVisibility(plugged ? View.VISIBLE : View.INVISIBLE);
		mChargingText.setVisibility(plugged ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Runs off the UI thread: reads the weather WeatherModule last cached.
	 */
	public void queryWeatherData() {
		// Only preferences are read here, with no views touched. The display update is posted as
		// UPDATE_WEATHER_DISPLAY_MSG. A null temperature marks that nothing is cached.
		mWeatherTemperatureString = mSharedPreferences.getString(WeatherModule.KEY_WEATHER_TEMPERATURE, null);
		mWeatherLowTemperatureString = mSharedPreferences.getString(WeatherModule.KEY_WEATHER_LOW_TEMPERATURE, "");
		mWeatherHighTemperatureString = mSharedPreferences.getString(WeatherModule.KEY_WEATHER_HIGH_TEMPERATURE, "");
		mWeatherCityString = mSharedPreferences.getString(WeatherModule.KEY_WEATHER_CITY, "");
		mHandler.sendEmptyMessage(SmarterAlarmHandler.UPDATE_WEATHER_DISPLAY_MSG);
	}

	public void scheduleWeatherQueryDelayed(long delay) {
		// Removing first keeps a single query pending, whatever delay was asked for before.
		mHandler.removeMessages(SmarterAlarmHandler.QUERY_WEATHER_DATA_MSG);
		mHandler.sendEmptyMessageDelayed(SmarterAlarmHandler.QUERY_WEATHER_DATA_MSG, delay);
	}

	public void updateWeatherDisplay() {
		if (mWeather == null) {
			return;
		}
		// The weather block is visible by default; the preference can hide it.
		mWeather.setVisibility(mSharedPreferences.getBoolean(AlarmPreferences.KEY_WEATHER_ENABLED, true) ? View.VISIBLE : View.GONE);
		if (mWeatherTemperatureString == null) {
			// Nothing cached: the failure text replaces the temperature and the other fields are
			// blanked.
			mWeatherTemperature.setText(R.string.weather_fetch_failure);
			mWeatherLowTemperature.setText("");
			mWeatherHighTemperature.setText("");
			mWeatherLocation.setText("");
		} else {
			mWeatherTemperature.setText(mWeatherTemperatureString);
			mWeatherLowTemperature.setText(mWeatherLowTemperatureString);
			mWeatherHighTemperature.setText(mWeatherHighTemperatureString);
			mWeatherLocation.setText(mWeatherCityString);
		}
	}

	public void saveScreen() {
		// The idle timeout has fired or is no longer needed; it is removed so it cannot trigger
		// again.
		mHandler.removeMessages(SmarterAlarmHandler.SCREEN_SAVER_TIMEOUT_MSG);
		setContentView(R.layout.desk_clock_saver);
		bindViews();
		// The colour chosen for the saver, with this value as the default, is applied to all four
		// text views.
		int color = mSharedPreferences.getInt(OtherPreferences.KEY_SCREENSAVER_COLOR, 0xff308030);
		mTime.setTextColor(color);
		mMeridian.setTextColor(color);
		mDate.setTextColor(color);
		mAlarmTime.setTextColor(color);
		updateTime();
		updateCalendar();
		// The saver view is positioned only when mScreenSaverMode is set.
		moveScreenSaver();
	}

	public void moveScreenSaver() {
		// A move still queued when the clock came back
		if (!mScreenSaverMode) {
			return;
		}
		View saverView = findViewById(R.id.saver_view);
		// Before its first layout the view has no size yet
		saverView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// For example, a 480-pixel-wide display and a 300-pixel-wide view give x in 0..179. If the
		// view is wider than the display, Math.max keeps the range at 0, so x is 0.
		int x = (int) (mRandom.nextFloat() * Math.max(0, metrics.widthPixels - saverView.getMeasuredWidth()));
		int y = (int) (mRandom.nextFloat() * Math.max(0, metrics.heightPixels - saverView.getMeasuredHeight()));
		// The x and y take effect only when saver_view's parent is an AbsoluteLayout.
		saverView.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, x, y));
		// The move reschedules itself every minute. The chain stops when the saver mode ends or
		// onPause removes the message.
		mHandler.sendEmptyMessageDelayed(SmarterAlarmHandler.SCREEN_SAVER_MOVE_MSG, SCREEN_SAVER_MOVE_DELAY);
	}

	/**
	 * Sets the AlarmManager alarm to the receiver for the next occurrence of the given time.
	 */
	public static void setAlarm(Context context, int hour, int minute) {
		Calendar alarm = Calendar.getInstance();
		alarm.set(Calendar.HOUR_OF_DAY, hour);
		alarm.set(Calendar.MINUTE, minute);
		alarm.set(Calendar.SECOND, 0);
		alarm.set(Calendar.MILLISECOND, 0);
		// A time already past today, or exactly now, moves to tomorrow. For example, at 8:00 an
		// alarm for 7:30 is set for 7:30 the next day.
		if (alarm.getTimeInMillis() <= System.currentTimeMillis()) {
			alarm.add(Calendar.DAY_OF_YEAR, 1);
		}
		// Request code 0 and the same intent give the same PendingIntent each time, so
		// AlarmManager replaces any earlier alarm rather than adding one. Each alarm is one-shot.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(context, SmarterAlarmAlarmReceiver.class), 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), sender);
	}

	/**
	 * Alarm mode: the alert screen over the lock screen, the pre-alarm if enabled, then the
	 * briefing.
	 */
	private void startAlarm() {
		// A second alarm intent can arrive through onNewIntent, so any ringtone, visualizer or
		// pending main alarm from the first is stopped.
		stopAlarmSounds();
		mAlarmMode = true;
		mScreenSaverMode = false;
		mHandler.removeMessages(SmarterAlarmHandler.SCREEN_SAVER_TIMEOUT_MSG);
		mHandler.removeMessages(SmarterAlarmHandler.SCREEN_SAVER_MOVE_MSG);
		// Lets the alert screen appear over the lock screen and dismiss the keyguard; showClock
		// clears both flags.
		getWindow().addFlags(ParametersReflector.FLAG_SHOW_WHEN_LOCKED() | ParametersReflector.FLAG_DISMISS_KEYGUARD());
		setContentView(R.layout.alarm_alert);
		bindViews();
		updateTime();
		final String label = mSharedPreferences.getString(KEY_ALARM_LABEL, "");

		findViewById(R.id.snooze).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopAlarmSounds();
				mTTS.stop();
				// The snooze time is in minutes, and the default 10 gives 600000 ms. The long
				// multiplier keeps large values from overflowing int.
				mHandler.sendEmptyMessageDelayed(SmarterAlarmHandler.SNOOZE_WAKE,
						mSharedPreferences.getInt(AlarmPreferences.KEY_SNOOZE_TIME, 10) * 60000L);
				// Back to the clock while SNOOZE_WAKE waits in the handler.
				alarmFinished();
			}
		});
		findViewById(R.id.skip_pre_alarm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// playMainAlarm removes the pending timeout and releases the ringtone, so the main
				// alarm starts only once.
				playMainAlarm(label);
			}
		});
		findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopAlarmSounds();
				mTTS.stop();
				alarmFinished();
			}
		});
		findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SmarterAlarm.this, AlarmPreferences.class));
			}
		});

		if (mSharedPreferences.getBoolean(AlarmPreferences.KEY_PRE_ALARM_ENABLED, false)) {
			playPreAlarm();
			// The label travels as the message's obj. The pre-alarm time is in seconds, and the
			// default 60 gives 60000 ms. stopAlarmSounds and playMainAlarm remove this message.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(SmarterAlarmHandler.MAIN_ALARM_TIMEOUT_MSG, label),
					mSharedPreferences.getInt(AlarmPreferences.KEY_PRE_ALARM_TIME, 60) * 1000L);
		} else {
			playMainAlarm(label);
		}
	}

	private void playPreAlarm() {
		// Without a stored choice, the system default alarm sound is used.
		String ringtone = mSharedPreferences.getString(AlarmPreferences.KEY_PRE_ALARM_RINGTONE, Settings.System.DEFAULT_ALARM_ALERT_URI.toString());
		// An empty ringtone is "silent"
		if (ringtone.length() == 0) {
			return;
		}
		// The ringtone loops on the alarm stream until stopAlarmSounds or playMainAlarm releases
		// it.
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(this, Uri.parse(ringtone));
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			// A ringtone that can't be played leaves the pre-alarm silent
			e.printStackTrace();
		}
	}

	/**
	 * Stops the pre-alarm and visualizer, and drops a pending main alarm.
	 */
	private void stopAlarmSounds() {
		mHandler.removeMessages(SmarterAlarmHandler.MAIN_ALARM_TIMEOUT_MSG);
		mPendingLabel = null;
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		stopVisualization();
	}

	/**
	 * Speaks the briefing: the label (if read_label), greeting, time, date, custom message, then
	 * every feed's cached information by priority.
	 */
	public void playMainAlarm(String label) {
		// Whether called by the timeout, the skip button or configureTTS, the main alarm then
		// cannot start a second time from the timeout.
		mHandler.removeMessages(SmarterAlarmHandler.MAIN_ALARM_TIMEOUT_MSG);
		if (mAlarmMode) {
			// On the clock layout there is no skip button, so this step runs only in alarm mode.
			findViewById(R.id.skip_pre_alarm).setVisibility(View.GONE);
		}
		// The speech engine isn't ready yet: configureTTS plays it
		if (!mTTSReady) {
			// configureTTS later calls this method again with the saved label.
			mPendingLabel = label;
			return;
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		ArrayList<String> briefing = new ArrayList<String>();
		// The label is spoken only when the read-label setting is on and the label is not empty.
		if (mSharedPreferences.getBoolean(OtherPreferences.KEY_READ_LABEL, false) && label.length() > 0) {
			briefing.add(label);
		}
		briefing.add(getString(R.string.good_morning, mSharedPreferences.getString(AlarmPreferences.KEY_NAME, "")));
		Calendar now = Calendar.getInstance();
		boolean is24 = AlarmPreferences.get24HourMode(this);
		// In 12-hour mode, 7:05 is written "7:05 AM" and spoken "7 oh 5 A M". In 24-hour mode
		// "H:mm" already drops the hour's leading zero. The date goes through formatTimeForTTS as
		// well, which changes only clock times in it.
		briefing.add(formatTimeForTTS(getString(R.string.the_time_is, DateFormat.format(is24 ? "H:mm" : "h:mm aa", now))));
		briefing.add(formatTimeForTTS(getString(R.string.today_is, DateFormat.format(getString(R.string.full_wday_month_day_no_year), now))));
		String customMessage = mSharedPreferences.getString(AlarmPreferences.KEY_CUSTOM_MESSAGE, "");
		if (customMessage.length() > 0) {
			briefing.add(customMessage);
		}
		ArrayList<AlarmInfo> infos = new ArrayList<AlarmInfo>();
		for (int i = 0; i < INFORMATION_KEYS.length; i++) {
			// A feed with no cached text is left out.
			String information = mSharedPreferences.getString(INFORMATION_KEYS[i], "");
			if (information.length() > 0) {
				infos.add(new AlarmInfo(mSharedPreferences.getInt(PRIORITY_KEYS[i], DEFAULT_PRIORITIES[i]), information));
			}
		}
		// The sort is stable: feeds of equal priority keep their order above
		Collections.sort(infos, new AlarmInfoComparator());
		for (AlarmInfo info : infos) {
			briefing.add(info.mInfo);
		}

		// Only the last part carries the id whose end sends ALARM_FINISHED
		HashMap<String, String> params = new HashMap<String, String>();
		// Speech uses the alarm stream, so the alarm volume applies.
		params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
		for (int i = 0; i < briefing.size(); i++) {
			if (i == briefing.size() - 1) {
				// The id is added to the shared map just before the last speak call, so only that
				// call passes it.
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTERANCE_ID);
			}
			// QUEUE_FLUSH on the first part drops anything still queued from an earlier briefing;
			// the rest are appended in order.
			mTTS.speak(briefing.get(i), i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params);
		}

		stopVisualization();
		// The visualizer runs only when the current layout has a waveform view and the setting is
		// on.
		if (mWaveformView != null && mSharedPreferences.getBoolean(OtherPreferences.KEY_VOICE_VISUALIZATION, false)) {
			mVisualizer = new VisualizerSafeThread(mWaveformView);
			mVisualizer.start();
			mVisualizer.setRecording(true);
		}
	}

	private void stopVisualization() {
		if (mVisualizer != null) {
			// The reference is dropped after recording is turned off, so a repeat call does
			// nothing.
			mVisualizer.setRecording(false);
			mVisualizer = null;
		}
	}

	/**
	 * The briefing has been spoken, snoozed or dismissed: back to the clock.
	 */
	public void alarmFinished() {
		stopVisualization();
		// Recreating the activity must not sound it again
		getIntent().removeExtra(KEY_ALARM_MODE);
		SmarterAlarmService.releaseStaticLock(this);
		// showClock resets the modes and the lock-screen flags and rearms the screen saver.
		showClock();
	}

	public void updatePurchases(String[] purchases) {
		// Null is ignored. Unknown feature names are skipped. Known ones are only ever set to
		// true, never cleared.
		if (purchases == null) {
			return;
		}
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		for (String purchase : purchases) {
			if (AlarmPreferences.FEATURE_BIRTHDAY.equals(purchase)) {
				editor.putBoolean(AlarmPreferences.KEY_BIRTHDAY_PURCHASED, true);
			} else if (AlarmPreferences.FEATURE_CALENDAR.equals(purchase)) {
				editor.putBoolean(AlarmPreferences.KEY_CALENDAR_PURCHASED, true);
			} else if (AlarmPreferences.FEATURE_HISTORY.equals(purchase)) {
				editor.putBoolean(AlarmPreferences.KEY_HISTORY_PURCHASED, true);
			} else if (AlarmPreferences.FEATURE_SPORTS_SCORES.equals(purchase)) {
				editor.putBoolean(AlarmPreferences.KEY_SPORTS_PURCHASED, true);
			}
		}
		editor.commit();
	}

	public void configureTTS() {
		// The British-accent setting picks the UK or US locale.
		mTTS.setLanguage(mSharedPreferences.getBoolean(OtherPreferences.KEY_BRITISH_ACCENT, false) ? Locale.UK : Locale.US);
		// Pitch and rate are stored in percent of the normal voice
		mTTS.setPitch(mSharedPreferences.getInt(OtherPreferences.KEY_PITCH, 100) / 100f);
		mTTS.setSpeechRate(mSharedPreferences.getInt(OtherPreferences.KEY_SPEECH_RATE, 100) / 100f);
		mTTS.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
			public void onUtteranceCompleted(String utteranceId) {
				// Earlier parts carry no id, so only the end of the whole briefing sends
				// ALARM_FINISHED.
				if (UTTERANCE_ID.equals(utteranceId)) {
					mHandler.sendEmptyMessage(SmarterAlarmHandler.ALARM_FINISHED);
				}
			}
		});
		// Set before the pending call, so playMainAlarm speaks now instead of parking the label
		// again.
		mTTSReady = true;
		if (mPendingLabel != null) {
			playMainAlarm(mPendingLabel);
		}
	}

	public void configurationError() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(R.string.tts_configuration_error)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	public void createLicense(String key) {
		// Passes the key to the Licenser made in onCreate; its SAFullLicenserResponseHandler
		// receives the result.
		mLicenser.createLicense(key);
	}

	public Licenser getLicenser() {
		return mLicenser;
	}

	/**
	 * Rewrites clock times for speech: the hour loses a leading zero, ":00" is said "o'clock",
	 * ":01" to ":09" "oh 1" to "oh 9", other minutes as a number, and AM/PM letter by letter
	 * ("7:05 AM" gives "7 oh 5 A M", "13:45" gives "13 45"). Other text is left as it is.
	 */
	public static String formatTimeForTTS(String text) {
		// Each match is replaced in place. Text between matches is copied unchanged by
		// appendReplacement, and the text after the last match by appendTail. The replacement
		// holds no "$" or "\", so appendReplacement copies it literally.
		Matcher matcher = TIME_PATTERN.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			int minutes = Integer.parseInt(matcher.group(2));
			// parseInt drops leading zeros, so "07:00" becomes "7 o'clock" and "12:09" becomes "12
			// oh 9".
			String spoken = Integer.parseInt(matcher.group(1)) + (minutes == 0 ? " o'clock" : (minutes < 10 ? " oh " : " ") + minutes);
			if (matcher.group(4) != null) {
				// Group 4 is the single a or p letter. For example, "7:05 p.m." gives "7 oh 5 P
				// M".
				spoken += " " + matcher.group(4).toUpperCase() + " M";
			}
			matcher.appendReplacement(result, spoken);
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
