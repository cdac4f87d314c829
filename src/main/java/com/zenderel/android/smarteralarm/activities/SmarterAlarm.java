package com.zenderel.android.smarteralarm.activities;

import android.app.Activity;

import com.androidlicenser.android.licenser.Licenser;

public class SmarterAlarm extends Activity {

	public boolean mScreenSaverMode = false;

	public void updateTime() {
	}

	public void updateCalendar() {
	}

	public void updateBattery(boolean charging, boolean plugged, int level) {
	}

	public void queryWeatherData() {
	}

	public void scheduleWeatherQueryDelayed(long delay) {
	}

	public void updateWeatherDisplay() {
	}

	public void saveScreen() {
	}

	public void moveScreenSaver() {
	}

	public void alarmFinished() {
	}

	public void playMainAlarm(String label) {
	}

	public void updatePurchases(String[] purchases) {
	}

	public void configureTTS() {
	}

	public void configurationError() {
	}

	public void createLicense(String key) {
	}

	public Licenser getLicenser() {
		return null;
	}

	public static String formatTimeForTTS(String text) {
		return text;
	}
}
