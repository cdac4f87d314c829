/*
 * Runs activity updates on the thread that owns this handler, driven by each incoming `Message`.
 * First the bundle keys for time, calendar and battery are checked independently, so one message
 * can trigger several updates. Then at most one branch runs on `msg.what`: weather query and
 * display, screen saver, alarm finish, snooze wake or main alarm timeout. The purchases key is
 * examined only when `what` matches none of those codes. The screen saver branch reads and sets
 * the activity's `mScreenSaverMode`.
 */
package com.zenderel.android.smarteralarm;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

import com.zenderel.android.smarteralarm.activities.SmarterAlarm;
import com.zenderel.android.smarteralarm.broadcastreceivers.SmarterAlarmAlarmReceiver;

public class SmarterAlarmHandler extends Handler {

    /**
     * Keys looked up in the message's data bundle. Their presence, not their value, selects the
     * update.
     */
    public static final String UPDATE_TIME = "update_time";
    public static final String UPDATE_CALENDAR = "update_calendar";
    public static final String UPDATE_BATTERY = "update_battery";
    public static final String BATTERY_CHARGING = "battery_charging";
    public static final String BATTERY_PLUGGED = "battery_plugged";
    public static final String BATTERY_LEVEL = "battery_level";

    /**
     * Values compared against `msg.what`.
     */
    public static final int QUERY_WEATHER_DATA_MSG = 4096;
    public static final int UPDATE_WEATHER_DISPLAY_MSG = 4097;

    public static final int SCREEN_SAVER_TIMEOUT_MSG = 8192;
    public static final int SCREEN_SAVER_MOVE_MSG = 8193;
    
    public static final int ALARM_FINISHED = 12288;
    
    public static final int SNOOZE_WAKE = 20480;

    public static final int MAIN_ALARM_TIMEOUT_MSG = 28672;
    
    public static final String PURCHASES = "purchases";

    private SmarterAlarm mSmarterAlarm;

    public SmarterAlarmHandler(SmarterAlarm smarterAlarm) {
        this.mSmarterAlarm = smarterAlarm;
    }
    
    @Override
	public void handleMessage(Message msg) {
		if (msg.getData().containsKey(UPDATE_TIME)) {
			mSmarterAlarm.updateTime();
		}
		if (msg.getData().containsKey(UPDATE_CALENDAR)) {
			mSmarterAlarm.updateCalendar();
		}
		if (msg.getData().containsKey(UPDATE_BATTERY)) {
			// The battery update runs only when all three values are present. A message missing
			// any of them is ignored without notice.
			if (msg.getData().containsKey(BATTERY_CHARGING) && 
				msg.getData().containsKey(BATTERY_PLUGGED) && 
				msg.getData().containsKey(BATTERY_LEVEL)) {
				mSmarterAlarm.updateBattery(msg.getData().getBoolean(BATTERY_CHARGING), 
							 				msg.getData().getBoolean(BATTERY_PLUGGED), 
							 				msg.getData().getInt(BATTERY_LEVEL));
			}
		}
		if (msg.what == QUERY_WEATHER_DATA_MSG) {
			// The query thread is not awaited, so the next hourly query is scheduled whether or
			// not this one succeeds.
			new Thread() {
				@Override
				public void run() {
					// Query the weather off the handler's thread
					mSmarterAlarm.queryWeatherData();
				}
			}.start();
	
			// And also re-schedule the timer to run again in an hour (querying weather)
			mSmarterAlarm.scheduleWeatherQueryDelayed(DateUtils.HOUR_IN_MILLIS);
		} else if (msg.what == UPDATE_WEATHER_DISPLAY_MSG) {
			mSmarterAlarm.updateWeatherDisplay();
		} else if (msg.what == SCREEN_SAVER_TIMEOUT_MSG) {
			// The flag stops repeated timeout messages from calling `saveScreen` again while the
			// saver is already on.
			if (!mSmarterAlarm.mScreenSaverMode) {
				mSmarterAlarm.mScreenSaverMode = true;
				mSmarterAlarm.saveScreen();
			}
		} else if (msg.what == SCREEN_SAVER_MOVE_MSG) {
			mSmarterAlarm.moveScreenSaver();
		} else if (msg.what == ALARM_FINISHED) {
			mSmarterAlarm.alarmFinished();
		} else if (msg.what == SNOOZE_WAKE) {
			// An explicit intent addressed to the receiver class fires the alarm receiver from
			// inside the app.
			Intent intent = new Intent(mSmarterAlarm, SmarterAlarmAlarmReceiver.class);
			mSmarterAlarm.sendBroadcast(intent);
		} else if (msg.what == MAIN_ALARM_TIMEOUT_MSG) {
			// `msg.obj` must be a String or null, or the cast throws `ClassCastException` on the
			// handler's thread.
			mSmarterAlarm.playMainAlarm((String) msg.obj);
		} else if (msg.getData().containsKey(PURCHASES)) {
			// Reached only for messages whose `what` is none of the codes above. Both the data and
			// the purchases key come from that message's bundle.
			String[] purchases = msg.getData().getStringArray(PURCHASES);
			mSmarterAlarm.updatePurchases(purchases);
		}
	}
}
