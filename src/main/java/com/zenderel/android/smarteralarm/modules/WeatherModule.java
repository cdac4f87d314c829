package com.zenderel.android.smarteralarm.modules;

import android.content.Context;
import android.content.SharedPreferences;

public class WeatherModule extends AlarmModule {

	public WeatherModule(Context context, SharedPreferences sharedPreferences, long serviceId) {
		super(context, sharedPreferences, serviceId);
	}

	public void setGeoPoint(double latitudeE6, double longitudeE6, String city) {
	}

	public void setGeoPoint(String zipCode, String city) {
	}
}
