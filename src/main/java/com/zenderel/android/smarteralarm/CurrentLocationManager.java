/*
 * Gets the alarm service a current position. start first reports the last known fix from any
 * enabled provider, and only if none exists does it subscribe the shared listener to GPS and
 * network updates; stop unsubscribes that listener. Coordinates reach the service in millionths of
 * a degree, the same scale the listener uses.
 */
package com.zenderel.android.smarteralarm;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zenderel.android.smarteralarm.services.SmarterAlarmService;

import java.util.List;

public class CurrentLocationManager {
	public static final int GPS_UPDATE_TIME = 500; 
	public static final int GPS_UPDATE_DISTANCE = 0;
	public static final int NETWORK_UPDATE_TIME = 500; 
	public static final int NETWORK_UPDATE_DISTANCE = 0;

	private SmarterAlarmService mSmarterAlarmService;
	private CurrentLocationListener mCurrentLocationListener;
	private LocationManager mLocationManager;

	public CurrentLocationManager(SmarterAlarmService smarterAlarmService) {
		mSmarterAlarmService = smarterAlarmService;
		mCurrentLocationListener = new CurrentLocationListener(mSmarterAlarmService);
	}

	public void start() {
		mLocationManager = (LocationManager)mSmarterAlarmService.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = mLocationManager.getProviders(true);

		Location l = null;
		// Walks the enabled providers from the end of the list and stops at the first one with a
		// cached fix.
		for (int i = providers.size() - 1; i >= 0; i--) {
			l = mLocationManager.getLastKnownLocation(providers.get(i));
			if (l != null) {
				break;
			}
		}

		if (l == null) {
			// Each request is wrapped separately, so a missing provider or denied permission on
			// one still lets the other register.
			try {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_UPDATE_TIME,
						GPS_UPDATE_DISTANCE, mCurrentLocationListener);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, NETWORK_UPDATE_TIME,
						NETWORK_UPDATE_DISTANCE, mCurrentLocationListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			mSmarterAlarmService.updateCurrentLocation(l.getLatitude() * 1000000, l.getLongitude() * 1000000, l.getAccuracy());
		}
	}

	public void stop() {
		// Null until start has run, so calling stop before start does nothing.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mCurrentLocationListener);
		}
	}
}
