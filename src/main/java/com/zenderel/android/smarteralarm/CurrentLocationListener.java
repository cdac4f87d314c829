/*
 * Forwards each location fix to the alarm service, scaling latitude and longitude to millionths of
 * a degree and passing accuracy unchanged; provider and status events are ignored.
 */
package com.zenderel.android.smarteralarm;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.zenderel.android.smarteralarm.services.SmarterAlarmService;

public class CurrentLocationListener implements LocationListener {
	private final SmarterAlarmService mSmarterAlarmService;

	public CurrentLocationListener(SmarterAlarmService smarterAlarmService) {
		mSmarterAlarmService = smarterAlarmService;
	}

	@Override
	public void onLocationChanged(Location location) {
		// For example, 52.520008 degrees becomes 52520008.0; the result stays a double, so no
		// rounding happens here.
		double latitude = location.getLatitude() * 1000000;
		double longitude = location.getLongitude() * 1000000;
		double accuracy = location.getAccuracy();
		mSmarterAlarmService.updateCurrentLocation(latitude, longitude, accuracy);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
