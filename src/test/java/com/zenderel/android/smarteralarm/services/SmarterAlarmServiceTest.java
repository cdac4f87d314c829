/*
 * Robolectric tests that drive SmarterAlarmService through one update run, with HTTP going through
 * a local TestServer proxy and modules switched on or off in shared preferences. Each test takes
 * the static wake lock and starts the service via startRun(). It then waits in awaitEnd() until
 * the service stops itself, has broadcast UPDATE_FINISHED and has released the lock. Assertions
 * read the text the modules cached in preferences and the requests the server logged. Location
 * comes from shadowed LocationManager fixes, and the private wake lock and watchdog timer are
 * reached by reflection.
 */
package com.zenderel.android.smarteralarm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;

import com.zenderel.android.smarteralarm.TestServer;
import com.zenderel.android.smarteralarm.modules.QuotesModule;
import com.zenderel.android.smarteralarm.modules.WeatherModule;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Whole runs with every module but weather disabled (a disabled module still reports).
 */
@RunWith(RobolectricTestRunner.class)
public class SmarterAlarmServiceTest {

	/**
	 * The current conditions carry both Fahrenheit and Celsius, but the forecast is in Fahrenheit
	 * only, so the Celsius test checks converted forecast numbers.
	 */
	private static final String WEATHER = "<xml_api_reply version=\"1\"><weather>"
			+ "<current_conditions><condition data=\"Sunny\"/><temp_f data=\"72\"/><temp_c data=\"22\"/></current_conditions>"
			+ "<forecast_conditions><day_of_week data=\"Mon\"/><low data=\"50\"/><high data=\"77\"/><condition data=\"Rain\"/></forecast_conditions>"
			+ "</weather></xml_api_reply>";

	private Application mApp;
	private SharedPreferences mPrefs;
	private TestServer mServer;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// Mode 0 is Context.MODE_PRIVATE; the name must match the file the service and modules
		// read.
		mPrefs = mApp.getSharedPreferences("smarter_alarm_preferences", 0);
		SharedPreferences.Editor editor = mPrefs.edit();
		for (String module : new String[] { "birthday", "calendar", "gmail", "stock", "news", "sports_scores",
				"generic_rss_feeds", "history", "quotes", "tasks", "http_requests" }) {
			// These puts are only saved by the single commit() chained after the zip code below.
			editor.putBoolean(module + "_enabled", false);
		}
		editor.putString("weather_zip_code", "94043").commit();
		// No answer is registered here, so a test that registers none sees every request fail, as
		// the last test relies on.
		mServer = new TestServer().asProxy();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private SmarterAlarmService startRun() {
		// The lock is taken first, as a real caller would before starting the service, so that
		// awaitEnd() can check the run released it.
		SmarterAlarmService.acquireStaticLock(mApp);
		Intent intent = new Intent(mApp, SmarterAlarmService.class)
				.putExtra(SmarterAlarmService.KEY_SETUP_ONLY, true)
				.putExtra(SmarterAlarmService.KEY_REQUEST_UPDATE, true);
		// startCommand(0, 1) delivers the intent with no flags and start id 1, which runs
		// onStartCommand once.
		return Robolectric.buildService(SmarterAlarmService.class, intent).create().startCommand(0, 1).get();
	}

	/** The static lock is made once per class loader, so it is read from the service's field. */
	private static boolean lockHeld() throws Exception {
		Field lock = SmarterAlarmService.class.getDeclaredField("sWakeLock");
		lock.setAccessible(true);
		return ((PowerManager.WakeLock) lock.get(null)).isHeld();
	}

	private void awaitEnd(SmarterAlarmService service) throws Exception {
		// Blocks until the service calls stopSelf, which marks the end of the run.
		TestServer.idleUntil(() -> shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(mApp).getBroadcastIntents().stream()
				.anyMatch(i -> SmarterAlarmService.UPDATE_FINISHED.equals(i.getAction())));
		assertFalse(lockHeld());
	}

	private static Location fix(String provider, float accuracy) {
		Location fix = new Location(provider);
		fix.setLatitude(37.421998);
		fix.setLongitude(-122.084);
		fix.setAccuracy(accuracy);
		return fix;
	}

	private LocationManager locationManager() {
		return (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
	}

	private void setFix(float accuracy) {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Only a last-known fix is set, so the service reads it when it starts instead of waiting
		// for an update.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, accuracy));
	}

	@Test
	public void runWithZipCodeCachesTheWeatherAndEnds() throws Exception {
		mServer.answer("/ig/api", WEATHER);
		mPrefs.edit().putBoolean("use_gps", false).commit();
		awaitEnd(startRun());
		// With use_gps off, the query is the zip code stored in setUp().
		assertEquals("GET http://www.google.com/ig/api?weather=94043", mServer.requests.get(0));
		assertEquals("The weather in your city is Sunny and 72 degrees Fahrenheit. ",
				mPrefs.getString(WeatherModule.KEY_WEATHER_INFORMATION, null));
		assertEquals("72\u00b0", mPrefs.getString(WeatherModule.KEY_WEATHER_TEMPERATURE, null));
		assertEquals("50\u00b0", mPrefs.getString(WeatherModule.KEY_WEATHER_LOW_TEMPERATURE, null));
		assertEquals("77\u00b0", mPrefs.getString(WeatherModule.KEY_WEATHER_HIGH_TEMPERATURE, null));
		// No geocoding happens without a fix, so the city falls back to this generic phrase.
		assertEquals("your city", mPrefs.getString(WeatherModule.KEY_WEATHER_CITY, null));
	}

	/** ShadowGeocoder's answers are per instance, and the service makes its own Geocoder. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * Replaces getFromLocation on every Geocoder, including the one the service creates.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setLocality("Mountain View");
			return Arrays.asList(address);
		}
	}

	@Test
	@Config(shadows = CityGeocoder.class)
	public void runWithGpsFixSendsCoordinatesAndNamesTheGeocodedCityInCelsiusWithForecast() throws Exception {
		mServer.answer("/ig/api", WEATHER);
		mPrefs.edit().putBoolean("celsius", true).putBoolean("forecast", true).commit();
		setFix(5);
		awaitEnd(startRun());
		// The coordinates are scaled by a million: 37.421998 gives 37421998 and -122.084 gives
		// -122084000.
		assertEquals("GET http://www.google.com/ig/api?weather=,,,37421998,-122084000", mServer.requests.get(0));
		assertEquals("The weather in Mountain View is Sunny and 22 degrees Celsius. "
				+ "Today's forecast is Rain with a high of 25 and a low of 10 degrees Celsius. ",
				mPrefs.getString(WeatherModule.KEY_WEATHER_INFORMATION, null));
		assertEquals("22\u00b0", mPrefs.getString(WeatherModule.KEY_WEATHER_TEMPERATURE, null));
		assertEquals("10\u00b0", mPrefs.getString(WeatherModule.KEY_WEATHER_LOW_TEMPERATURE, null));
		assertEquals("Mountain View", mPrefs.getString(WeatherModule.KEY_WEATHER_CITY, null));
	}

	@Test
	public void secondGoodFixOfARunStartsNothing() throws Exception {
		mServer.answer("/ig/api", WEATHER).answer("/link/quotebr.rss", "<rss><channel><item><title>Ann Author</title>"
				+ "<description>Less is more</description></item></channel></rss>");
		mPrefs.edit().putBoolean("quotes_enabled", true).commit();
		SmarterAlarmService service = startRun();
		// A coarser network fix arrives first, then a finer GPS fix; both reach the service's
		// listener.
		shadowOf(locationManager()).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 60));
		shadowOf(locationManager()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 10));
		awaitEnd(service);
		// One weather fetch and one quotes fetch, so only one of the two fixes set the modules
		// going.
		assertEquals(2, mServer.requests.size());
		assertEquals(1, shadowOf(mApp).getBroadcastIntents().stream()
				.filter(i -> SmarterAlarmService.UPDATE_FINISHED.equals(i.getAction())).count());
		assertTrue(mPrefs.getString(WeatherModule.KEY_WEATHER_INFORMATION, "").startsWith("The weather in"));
		// The author and the description come from the first RSS item's title and description.
		assertEquals("Quotes of the day. . . . Ann Author once said Less is more. . . ", mPrefs.getString(QuotesModule.KEY_QUOTES_INFORMATION, null));
	}

	@Test
	public void coarseFixStartsNothingUntilTheWatchdogEndsTheRun() throws Exception {
		// An accuracy of 10000 metres is coarse enough that the service starts no module.
		setFix(10000);
		SmarterAlarmService service = startRun();
		// Runs any work already posted to the main thread, so the checks below see everything the
		// fix could trigger.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mPrefs.contains(WeatherModule.KEY_WEATHER_INFORMATION));
		assertTrue(mServer.requests.isEmpty());
		assertFalse(shadowOf(service).isStoppedBySelf());
		// The run is still open, so the lock stays held until the watchdog ends it.
		assertTrue(lockHeld());
		fireWatchdog(service);
		awaitEnd(service);
	}

	/** Runs the task that the watchdog timer holds for KILL_TIMER, as the timer would then. */
	private static void fireWatchdog(SmarterAlarmService service) throws Exception {
		Field timer = SmarterAlarmService.class.getDeclaredField("mWatchDogTimer");
		timer.setAccessible(true);
		Field queue = Timer.class.getDeclaredField("queue");
		queue.setAccessible(true);
		// Reads the private task queue of the service's own Timer instance.
		Object taskQueue = queue.get(timer.get(service));
		Field tasks = taskQueue.getClass().getDeclaredField("queue");
		// In the JDK Timer, the task queue is a heap whose first slot is index 1, so that slot
		// holds the task due soonest.
		tasks.setAccessible(true);
		((TimerTask[]) tasks.get(taskQueue))[1].run();
	}

	@Test
	public void failedAnswerSpeaksTheFailureAndKeepsTheLastWeather() throws Exception {
		// A temperature is stored beforehand so that the check below can show a failed fetch
		// leaves it untouched.
		mPrefs.edit().putBoolean("use_gps", false).putString(WeatherModule.KEY_WEATHER_TEMPERATURE, "60\u00b0").commit();
		// No /ig/api answer is registered, so the weather request fails.
		awaitEnd(startRun());
		assertEquals("The weather could not be retrieved. ", mPrefs.getString(WeatherModule.KEY_WEATHER_INFORMATION, null));
		assertEquals("60\u00b0", mPrefs.getString(WeatherModule.KEY_WEATHER_TEMPERATURE, null));
	}
}
