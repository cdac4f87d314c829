/*
 * Runs one refresh cycle of the alarm's information modules and then shuts itself down. A start
 * carrying setup_only, or a bound client's updateFeed, records the run time and either starts
 * location tracking or goes straight to updateCurrentLocation with zero accuracy. The first usable
 * fix builds the modules from preferences and three database tables, then a background thread
 * geocodes the position and asks twelve modules to cache their data. Each report through
 * moduleFinished lowers a pending count; reaching zero, or a five-minute watchdog, ends the run,
 * optionally broadcasts UPDATE_FINISHED, releases the shared wake lock and stops the service.
 */
package com.zenderel.android.smarteralarm.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.zenderel.android.smarteralarm.CurrentLocationManager;
import com.zenderel.android.smarteralarm.broadcastreceivers.ModuleFinishedReceiver;
import com.zenderel.android.smarteralarm.dbadapters.HTTPRequestDbAdapter;
import com.zenderel.android.smarteralarm.dbadapters.RSSDbAdapter;
import com.zenderel.android.smarteralarm.dbadapters.StockDbAdapter;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SmarterAlarmService extends Service {

	public final static String UPDATE_FINISHED = "update_finished";
	/**
	 * Fixes whose accuracy is at or above this are ignored; the no-GPS path passes 0, so it is
	 * always accepted.
	 */
	private final static double MIN_ACCURACY = 10000.0;
	/**
	 * Watchdog delay in milliseconds: 300000 ms is five minutes.
	 */
	private final static long KILL_TIMER = 300000;
	/**
	 * One day in milliseconds.
	 */
	public final static long DAY_IN_MS = 86400000;
	/**
	 * Preference key holding the wall-clock time at which the latest run began.
	 */
	public final static String KEY_LAST_UPDATE_TIME = "last_update_time";
	public static final String KEY_SETUP_ONLY = "setup_only";
	public static final String KEY_REQUEST_UPDATE = "request_update";

	private SharedPreferences mSharedPreferences;
	private CurrentLocationManager mCurrentLocationManager;
	private CalendarModule mCalendarModule;
	private BirthdayModule mBirthdayModule;
	private GMailModule mGMailModule;
	private WeatherModule mWeatherModule;
	private StockModule mStockModule;
	private NewsModule mNewsModule;
	private SportsModule mSportsModule;
	private RSSModule mRSSModule;
	private QuotesModule mQuotesModule;
	private HistoryModule mHistoryModule;
	private TasksModule mTasksModule;
	private HTTPRequestsModule mHTTPRequestsModule;
	private StockDbAdapter mStockDBHelper;
	private RSSDbAdapter mRSSDBHelper;
	private HTTPRequestDbAdapter mHTTPRequestsDBHelper;
	private Timer mWatchDogTimer;
	/**
	 * Modules of the current run that have not yet reported; set to twelve, one per
	 * cacheInformation call.
	 */
	private int mBroadcastsPending;
	/**
	 * Keeps runs from overlapping; set by startModuleWorkers and cleared only in
	 * moduleWorkersFinished.
	 */
	private boolean mWorkInProgress;
	// Set once the run has its location, so later fixes of that run start nothing
	private boolean mLocationFound;
	/**
	 * Taken from the request_update extra of the latest start intent; decides whether the end of a
	 * run is broadcast.
	 */
	private boolean mBroadcastOnUpdate;
	/**
	 * Run id passed to every module and compared in moduleFinished, so reports carrying any other
	 * id are ignored; it is set once per service instance, in onCreate.
	 */
	private long mId;
	/**
	 * Shared by all instances and created lazily by getLock.
	 */
	private static PowerManager.WakeLock sWakeLock = null;
	private ModuleFinishedReceiver mModuleFinishedReceiver;

	/**
	 * The isHeld check keeps at most one acquire outstanding, so a single releaseStaticLock frees
	 * the lock.
	 */
	public static void acquireStaticLock(Context context) {
		PowerManager.WakeLock wakeLock = getLock(context);
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	public static void releaseStaticLock(Context context) {
		PowerManager.WakeLock wakeLock = getLock(context);
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Synchronized so two threads cannot each create a separate wake lock.
	 */
	synchronized private static PowerManager.WakeLock getLock(Context context) {
		if (sWakeLock == null) {
			PowerManager mgr = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			sWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"com.zenderel.android.smarteralarmfull");
		}
		return sWakeLock;
	}

	@Override
	public void onCreate() {
		mCurrentLocationManager = new CurrentLocationManager(this);
		mSharedPreferences = getSharedPreferences("smarter_alarm_preferences",
				Context.MODE_PRIVATE);
		mWorkInProgress = false;
		mBroadcastsPending = 0;
		mBroadcastOnUpdate = false;
		mId = System.currentTimeMillis();

		// Create & register receivers
		mModuleFinishedReceiver = new ModuleFinishedReceiver(this);
		// Completion broadcasts with the action module_finished arrive through this receiver,
		// which onDestroy unregisters.
		registerReceiver(mModuleFinishedReceiver, new IntentFilter(
				"module_finished"));
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent, startId);
		// The system does not restart the service if it is killed, so an interrupted run is simply
		// dropped.
		return START_NOT_STICKY;
	}

	/**
	 * Only an intent with setup_only set starts a run; any other start only updates
	 * mBroadcastOnUpdate.
	 */
	private void handleStart(Intent intent, int startId) {
		this.mBroadcastOnUpdate = intent.getBooleanExtra(
				SmarterAlarmService.KEY_REQUEST_UPDATE, false);
		boolean setupOnly = intent.getBooleanExtra(
				SmarterAlarmService.KEY_SETUP_ONLY, false);
		if (setupOnly) {
			startModuleWorkers();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mModuleFinishedReceiver);
		releaseStaticLock(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Hands same-process clients the service instance itself, so they can call updateFeed
	 * directly.
	 */
	public class MyBinder extends Binder {
		SmarterAlarmService getService() {
			return SmarterAlarmService.this;
		}
	}

	private final IBinder mBinder = new MyBinder();

	/**
	 * Copies each of three tables into two parallel lists of equal length, one entry per row, and
	 * passes them to the matching module. Each adapter is opened and closed around its read. An
	 * empty table gives empty lists, because moveToFirst returns false.
	 */
	private void initializeModules() {
		// Create instances of all the modules
		mWeatherModule = new WeatherModule(this, mSharedPreferences, mId);

		mStockDBHelper = new StockDbAdapter(this);
		mStockDBHelper.open();

		ArrayList<String> stockSymbols = new ArrayList<String>();
		ArrayList<String> stockNames = new ArrayList<String>();
		Cursor stocks = mStockDBHelper.fetchStocks();

		int stockSymbolIndex = stocks
				.getColumnIndexOrThrow("symbol");
		int stockNameIndex = stocks
				.getColumnIndexOrThrow("name");

		if (stocks.moveToFirst()) {
			do {
				stockSymbols.add(stocks.getString(stockSymbolIndex));
				stockNames.add(stocks.getString(stockNameIndex));
			} while (stocks.moveToNext());
		}
		mStockModule = new StockModule(this, mSharedPreferences, mId,
				stockSymbols, stockNames);

		stocks.close();
		mStockDBHelper.close();

		mNewsModule = new NewsModule(this, mSharedPreferences, mId);
		mSportsModule = new SportsModule(this, mSharedPreferences, mId);
		mBirthdayModule = new BirthdayModule(this, mSharedPreferences, mId);
		mCalendarModule = new CalendarModule(this, mSharedPreferences, mId);
		mGMailModule = new GMailModule(this, mSharedPreferences, mId);

		mRSSDBHelper = new RSSDbAdapter(this);
		mRSSDBHelper.open();

		ArrayList<String> rssURLs = new ArrayList<String>();
		ArrayList<String> rssNames = new ArrayList<String>();
		Cursor rssfeeds = mRSSDBHelper.fetchRSSFeeds();

		int URLIndex = rssfeeds.getColumnIndexOrThrow("url");
		int nameIndex = rssfeeds.getColumnIndexOrThrow("name");

		if (rssfeeds.moveToFirst()) {
			do {
				rssURLs.add(rssfeeds.getString(URLIndex));
				rssNames.add(rssfeeds.getString(nameIndex));
			} while (rssfeeds.moveToNext());
		}
		mRSSModule = new RSSModule(this, mSharedPreferences, mId, rssURLs,
				rssNames);

		rssfeeds.close();
		mRSSDBHelper.close();

		mHistoryModule = new HistoryModule(this, mSharedPreferences, mId);
		mQuotesModule = new QuotesModule(this, mSharedPreferences, mId);
		mTasksModule = new TasksModule(this, mSharedPreferences, mId);

		mHTTPRequestsDBHelper = new HTTPRequestDbAdapter(this);
		mHTTPRequestsDBHelper.open();

		ArrayList<String> HTTPURLs = new ArrayList<String>();
		ArrayList<String> HTTPTypes = new ArrayList<String>();
		Cursor httprequests = mHTTPRequestsDBHelper.fetchHTTPRequests();

		int HTTPURLIndex = httprequests
				.getColumnIndexOrThrow("url");
		int HTTPTypeIndex = httprequests
				.getColumnIndexOrThrow("type");

		if (httprequests.moveToFirst()) {
			do {
				HTTPURLs.add(httprequests.getString(HTTPURLIndex));
				HTTPTypes.add(httprequests.getString(HTTPTypeIndex));
			} while (httprequests.moveToNext());
		}

		mHTTPRequestsModule = new HTTPRequestsModule(this, mSharedPreferences,
				mId, HTTPURLs, HTTPTypes);

		httprequests.close();
		mHTTPRequestsDBHelper.close();
	}

	public void updateFeed() {
		startModuleWorkers();
	}

	/**
	 * A call made while a run is in progress does nothing. The timestamp is committed
	 * synchronously before location work begins.
	 */
	private void startModuleWorkers() {
		// Only start work if work is not already in progress
		if (!mWorkInProgress) {
			mWorkInProgress = true;
			mLocationFound = false;
			scheduleWatchDogTimer();
			SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
			prefsEditor.putLong(KEY_LAST_UPDATE_TIME,
					System.currentTimeMillis());
			prefsEditor.commit();
			if (mSharedPreferences.getBoolean("use_gps", true)) {
				mCurrentLocationManager.start();
			} else {
				updateCurrentLocation(0, 0, 0);
			}
		}
	}

	/**
	 * A new Timer is created for each run; its task calls moduleWorkersFinished on the timer
	 * thread, so a run ends even if some module never reports.
	 */
	private void scheduleWatchDogTimer() {
		mWatchDogTimer = new Timer();
		mWatchDogTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				moduleWorkersFinished();
			}

		}, KILL_TIMER);
	}

	/**
	 * Only the first fix of a run with accuracy under 10000 is used. For example, 12000 is
	 * ignored, 50 is accepted, and a later 30 is ignored because mLocationFound is already set.
	 * Modules are built on the caller's thread, while geocoding and the module calls run on a new
	 * thread.
	 */
	public void updateCurrentLocation(final double latitude,
			final double longitude, double accuracy) {
		if (accuracy < MIN_ACCURACY && !mLocationFound) {
			mLocationFound = true;
			initializeModules();
			Thread initialization = new Thread() {
				@Override
				public void run() {
					if (mSharedPreferences.getBoolean("use_gps", true)) {
						// Geocode Current Location for Weather
						try {
							Geocoder geocoder = new Geocoder(
									SmarterAlarmService.this);
							// The coordinates are divided by 1E6, so they arrive in millionths of
							// a degree: 40712776 becomes 40.712776. setGeoPoint still receives the
							// unscaled values.
							List<Address> addresses = geocoder
									.getFromLocation(latitude / 1E6, longitude
											/ 1E6, 1);
							if (addresses.size() > 0) {
								// Uses the locality of the first address; with no result, or on
								// IOException, the placeholder your city is used.
								String city = addresses.get(0).getLocality();
								mWeatherModule.setGeoPoint(latitude, longitude,
										city);
							} else
								mWeatherModule.setGeoPoint(latitude, longitude,
										"your city");
						} catch (IOException e) {
							mWeatherModule.setGeoPoint(latitude, longitude,
									"your city");
							e.printStackTrace();
						}
					} else {
						// Without GPS, the stored zip code (empty if none) identifies the weather
						// location.
						mWeatherModule.setGeoPoint(mSharedPreferences
								.getString("weather_zip_code", ""),
								"your city");
					}

					// Schedule update of each module
					mBroadcastsPending = 12;
					// The pending count was set to twelve before any of these calls, one for each,
					// so early reports cannot bring it to zero while modules are still being
					// started.
					mBirthdayModule.cacheInformation(true);
					mCalendarModule.cacheInformation(true);
					mGMailModule.cacheInformation(true);
					mWeatherModule.cacheInformation(true);
					mStockModule.cacheInformation(true);
					mNewsModule.cacheInformation(true);
					mSportsModule.cacheInformation(true);
					mRSSModule.cacheInformation(true);
					mHistoryModule.cacheInformation(true);
					mQuotesModule.cacheInformation(true);
					mTasksModule.cacheInformation(true);
					mHTTPRequestsModule.cacheInformation(true);
					// Location updates are no longer needed once every module has been dispatched.
					mCurrentLocationManager.stop();
				}
			};
			initialization.start();
		}
	}

	public void broadcastUpdateFinished() {
		Intent intent = new Intent(UPDATE_FINISHED);
		sendBroadcast(intent);
	}

	/**
	 * Each matching report lowers the count; the twelfth brings it to zero and ends the run.
	 */
	public void moduleFinished(long id) {
		if (this.mId == id) {
			mBroadcastsPending--;
			if (mBroadcastsPending == 0) {
				moduleWorkersFinished();
			}
		}
	}

	/**
	 * Synchronized because both the watchdog thread and moduleFinished call it; the
	 * mWorkInProgress check turns a second call into a no-op.
	 */
	synchronized private void moduleWorkersFinished() {
		if (mWorkInProgress) {
			mWatchDogTimer.cancel();
			if (mBroadcastOnUpdate)
				broadcastUpdateFinished();
			releaseStaticLock(this);
			mWorkInProgress = false;
			mCurrentLocationManager.stop();
			// Stopping leads to onDestroy, whose second releaseStaticLock is harmless because the
			// lock is no longer held.
			stopSelf();
		}
	}
}
