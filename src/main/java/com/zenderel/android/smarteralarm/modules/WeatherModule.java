package com.zenderel.android.smarteralarm.modules;

import android.content.Context;
import android.content.SharedPreferences;

public class WeatherModule extends AlarmModule {

	public static final String KEY_WEATHER_INFORMATION = "weather_information";
	public static final String KEY_WEATHER_PRIORITY = "weather_priority";
	// The last weather, for the main screen's weather block
	public static final String KEY_WEATHER_TEMPERATURE = "weather_temperature";
	public static final String KEY_WEATHER_LOW_TEMPERATURE = "weather_low_temperature";
	public static final String KEY_WEATHER_HIGH_TEMPERATURE = "weather_high_temperature";
	public static final String KEY_WEATHER_CITY = "weather_city";

	public WeatherModule(Context context, SharedPreferences sharedPreferences, long serviceId) {
		super(context, sharedPreferences, serviceId);
	}

	public void setGeoPoint(double latitudeE6, double longitudeE6, String city) {
	}

	public void setGeoPoint(String zipCode, String city) {
	}
}
