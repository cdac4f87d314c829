/*
 * Fetches the weather for the location set through setGeoPoint, which must be called before
 * cacheInformation. It caches the spoken text under weather_information, plus the temperatures and
 * city shown on the main screen. The download runs on its own thread. The response text comes back
 * through a Handler, which parses it on the thread that built the module. Each path ends by
 * broadcasting completion when the caller asked for it.
 */
package com.zenderel.android.smarteralarm.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.zenderel.android.network.HTTPRequestHelper;
import com.zenderel.android.smarteralarmfull.R;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.ResponseHandler;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fetches the current weather and today's forecast for the location the service sets, and caches
 * the spoken text plus the values the main screen shows.
 */
public class WeatherModule extends AlarmModule {

	public static final String KEY_WEATHER_INFORMATION = "weather_information";
	public static final String KEY_WEATHER_PRIORITY = "weather_priority";
	// The last weather, for the main screen's weather block
	public static final String KEY_WEATHER_TEMPERATURE = "weather_temperature";
	public static final String KEY_WEATHER_LOW_TEMPERATURE = "weather_low_temperature";
	public static final String KEY_WEATHER_HIGH_TEMPERATURE = "weather_high_temperature";
	public static final String KEY_WEATHER_CITY = "weather_city";

	private static String API_ENDPOINT = "http://www.google.com/ig/api";

	/**
	 * This is the value of the weather query parameter: either a zip code or ",,," followed by the
	 * two scaled coordinates.
	 */
	private String mLocation;
	private String mCity;

	private boolean mBroadcastOnUpdate = false;

	private Handler mHandler;

	public WeatherModule(Context context, SharedPreferences sharedPreferences, long serviceId) {
		super(context, sharedPreferences, serviceId);

		// A Handler created without a Looper binds to the constructing thread's Looper. A message
		// without a RESPONSE entry is ignored, and then nothing is cached or broadcast.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.getData().containsKey("RESPONSE")) {
					parseXMLResult(msg.getData().getString("RESPONSE"));
				}
			}
		};
	}

	/**
	 * Coordinates scaled by 1E6, sent as whole numbers.
	 */
	public void setGeoPoint(double latitudeE6, double longitudeE6, String city) {
		// For example, latitudeE6 51500000.4 and longitudeE6 -120000.0 give ",,,51500000,-120000".
		mLocation = ",,," + Math.round(latitudeE6) + "," + Math.round(longitudeE6);
		mCity = city;
	}

	public void setGeoPoint(String zipCode, String city) {
		mLocation = zipCode;
		mCity = city;
	}

	@Override
	public void cacheInformation(boolean broadcastOnUpdate) {
		mBroadcastOnUpdate = broadcastOnUpdate;
		// Unlike tasks, weather is on by default.
		if (mSharedPreferences.getBoolean("weather_enabled", true)) {
			final ResponseHandler<String> responseHandler = HTTPRequestHelper.getResponseHandlerInstance(mHandler);
			new Thread() {
				@Override
				public void run() {
					HTTPRequestHelper helper = new HTTPRequestHelper(responseHandler, mHandler);
					// Passing "," as allowed keeps the commas literal while other reserved
					// characters are percent-encoded.
					helper.performGet(API_ENDPOINT + "?weather=" + Uri.encode(mLocation, ","), null, null, null);
				}
			}.start();
		} else {
			putEmptyInformation();
		}
	}

	/**
	 * Deletes the cached information for when the module is disabled
	 */
	private void putEmptyInformation() {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_WEATHER_INFORMATION, "");
		editor.commit();

		if (mBroadcastOnUpdate) {
			broadcastModuleFinished();
		}
	}

	private static String data(Element parent, String name) {
		// If the element is absent, item(0) is null and getAttribute throws a
		// NullPointerException, which parseXMLResult catches.
		return ((Element) parent.getElementsByTagName(name).item(0)).getAttribute("data");
	}

	/**
	 * The forecast's low and high are read as Fahrenheit, the US units that the answer uses.
	 */
	private static String toCelsius(String fahrenheit) {
		// For example, "50" gives (50 - 32) * 5 / 9.0 = 10.0, which becomes "10", and "33" gives
		// 0.56, which rounds to "1". A value that is not a number throws, and the caller catches
		// it.
		return String.valueOf(Math.round((Integer.parseInt(fahrenheit) - 32) * 5 / 9.0));
	}

	/**
	 * An answer without current conditions caches weather_fetch_failure and leaves the main
	 * screen's last weather as it was.
	 */
	private void parseXMLResult(String xmlString) {
		// Fahrenheit is the default. The current temperature is read in the chosen unit directly,
		// while the forecast values are converted.
		boolean celsius = mSharedPreferences.getBoolean("celsius", false);
		String information;
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		try {
			Element weather = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xmlString))).getDocumentElement();
			// When the answer has no current_conditions, data() throws, which leads to the failure
			// text below.
			Element current = (Element) weather.getElementsByTagName("current_conditions").item(0);
			String temperature = data(current, celsius ? "temp_c" : "temp_f");
			information = mContext.getString(celsius ? R.string.current_weather_c : R.string.current_weather_f,
					mCity, data(current, "condition"), temperature);
			editor.putString(KEY_WEATHER_TEMPERATURE, temperature + "\u00b0");
			editor.putString(KEY_WEATHER_CITY, mCity);

			NodeList forecasts = weather.getElementsByTagName("forecast_conditions");
			// Without a forecast, the stored low and high keep their previous values while the
			// temperature and city are updated.
			if (forecasts.getLength() > 0) {
				Element today = (Element) forecasts.item(0);
				String low = data(today, "low");
				String high = data(today, "high");
				if (celsius) {
					low = toCelsius(low);
					high = toCelsius(high);
				}
				editor.putString(KEY_WEATHER_LOW_TEMPERATURE, low + "\u00b0");
				editor.putString(KEY_WEATHER_HIGH_TEMPERATURE, high + "\u00b0");
				// The low and high are stored for the main screen whether or not the forecast is
				// also spoken.
				if (mSharedPreferences.getBoolean("forecast", false)) {
					information += mContext.getString(celsius ? R.string.forecast_weather_c : R.string.forecast_weather_f,
							data(today, "condition"), high, low);
				}
			}
		} catch (Exception e) {
			// A fresh editor drops the values put above
			editor = mSharedPreferences.edit();
			// A failure at any step, including the forecast, replaces the whole text, even when
			// the current conditions were parsed.
			information = mContext.getString(R.string.weather_fetch_failure);
		}
		// Both the success path and the failure path reach this write and the broadcast that
		// follows.
		editor.putString(KEY_WEATHER_INFORMATION, information);
		editor.commit();

		if (mBroadcastOnUpdate) {
			broadcastModuleFinished();
		}
	}
}
