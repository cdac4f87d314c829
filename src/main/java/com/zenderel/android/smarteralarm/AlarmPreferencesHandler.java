/*
 * Routes messages to the preferences activity on this handler's thread. what code 0 sets up the
 * payment buttons after the payment library initializes, code 1 shows the failure, and any other
 * code is ignored.
 */
package com.zenderel.android.smarteralarm;

import android.os.Handler;
import android.os.Message;

import com.zenderel.android.smarteralarm.activities.AlarmPreferences;

public class AlarmPreferencesHandler extends Handler {
	public static final int PAYPAL_INITIALIZE_SUCCESS = 0;
	public static final int PAYPAL_INITIALIZE_FAILURE = 1;

	private AlarmPreferences mAlarmPreference;

	public AlarmPreferencesHandler(AlarmPreferences alarmPreferences) {
		mAlarmPreference = alarmPreferences;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case PAYPAL_INITIALIZE_SUCCESS:
			mAlarmPreference.setupPaypalButtons();
			break;
		case PAYPAL_INITIALIZE_FAILURE:
			mAlarmPreference.showPaypalFailure();
			break;
		}
	}
}
