/*
 * Runs when the alarm broadcast fires. It calls the service's static lock helper, starts the
 * service in setup-only mode and opens SmarterAlarm in alarm mode. It then either schedules the
 * alarm again at the stored hour and minute, or marks the alarm as disabled when repeating is off.
 */
package com.zenderel.android.smarteralarm.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenderel.android.smarteralarm.activities.AlarmPreferences;
import com.zenderel.android.smarteralarm.activities.OtherPreferences;
import com.zenderel.android.smarteralarm.activities.SmarterAlarm;
import com.zenderel.android.smarteralarm.services.SmarterAlarmService;

/**
 * The alarm (or a snooze) fires: keeps the device awake, refreshes the feeds, and starts the
 * alarm screen.
 */
public class SmarterAlarmAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SmarterAlarmService.acquireStaticLock(context);

		Intent service = new Intent(context, SmarterAlarmService.class);
		service.putExtra(SmarterAlarmService.KEY_SETUP_ONLY, true);
		context.startService(service);

		Intent alarm = new Intent(context, SmarterAlarm.class);
		alarm.putExtra(SmarterAlarm.KEY_ALARM_MODE, true);
		// The context here is not an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK to
		// start an activity from such a context.
		alarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(alarm);

		SharedPreferences sharedPreferences = context.getSharedPreferences(AlarmPreferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Repeating defaults to off, so the alarm fires only once unless the user turned repeat
		// on.
		if (sharedPreferences.getBoolean(OtherPreferences.KEY_REPEAT_ALARM, false)) {
			// A missing stored hour or minute falls back to 0.
			SmarterAlarm.setAlarm(context, sharedPreferences.getInt(SmarterAlarm.KEY_ALARM_HOUR, 0),
					sharedPreferences.getInt(SmarterAlarm.KEY_ALARM_MINUTE, 0));
		} else {
			// No next alarm
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Clearing the enabled flag lets other code see that no alarm is pending.
			editor.putBoolean(SmarterAlarm.KEY_ALARM_ENABLED, false);
			editor.commit();
		}
	}
}
