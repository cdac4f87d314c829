/*
 * Robolectric tests cover SmarterAlarm's main screen: activation refusals, the clock and alarm
 * display in 12- and 24-hour form, battery state, purchases fetched from a local TestServer,
 * speech engine setup, formatTimeForTTS, the weather block, night mode with its moving screen
 * saver, and how a fired alarm behaves across recreation. start() marks the app as activated,
 * builds the activity and drains the main looper. fireAlarm() sends the alarm broadcast to
 * SmarterAlarmAlarmReceiver and returns the activity intent that the receiver started. speechUp()
 * reports a successful engine start on the latest TextToSpeech instance. System events such as
 * time, battery and touch are injected as broadcasts or events, and the test idles the looper
 * after each one.
 */
package com.zenderel.android.smarteralarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import com.zenderel.android.smarteralarm.TestServer;
import com.zenderel.android.smarteralarm.broadcastreceivers.SmarterAlarmAlarmReceiver;
import com.zenderel.android.smarteralarmfull.R;

@RunWith(RobolectricTestRunner.class)
public class SmarterAlarmTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	private SharedPreferences prefs() {
		return mApp.getSharedPreferences("smarter_alarm_preferences", 0);
	}

	private ActivityController<SmarterAlarm> start() {
		// Without activated=true the activity opens the refusal and key dialogs covered by the
		// first test.
		prefs().edit().putBoolean("activated", true).commit();
		ActivityController<SmarterAlarm> controller = Robolectric.buildActivity(SmarterAlarm.class).setup();
		// Drains the tasks queued during startup, so views and background results are in place
		// before assertions.
		idle();
		return controller;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alarm's broadcast to the receiver: the intent of the alarm screen it starts. */
	private Intent fireAlarm() {
		// The intent names the receiver explicitly, and the activity the receiver launches is
		// captured from the application's started-activity queue.
		mApp.sendBroadcast(new Intent(mApp, SmarterAlarmAlarmReceiver.class));
		idle();
		return shadowOf(mApp).getNextStartedActivity();
	}

	private static ShadowTextToSpeech speechUp() {
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return tts;
	}

	private static TextView view(SmarterAlarm activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	private static String text(SmarterAlarm activity, int id) {
		return view(activity, id).getText().toString();
	}

	@Test
	public void launchShowsBothRefusalsAndAKeyIsRefused() {
		// A plain launcher start with no stored activation makes the activity show both the market
		// refusal alert and the key entry dialog.
		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		Robolectric.buildActivity(SmarterAlarm.class, launch).setup();
		idle();
		String marketRefusal = null;
		Dialog keyDialog = null;
		// The AlertDialog holds the market refusal message, and any other shown dialog is taken as
		// the key entry dialog.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog) {
				marketRefusal = shadowOf((AlertDialog) dialog).getMessage().toString();
			} else {
				keyDialog = dialog;
			}
		}
		assertEquals(mApp.getString(R.string.android_activation_error), marketRefusal);

		((EditText) keyDialog.findViewById(R.id.license_key_text)).setText("ABCD-1234");
		keyDialog.findViewById(R.id.license_button).performClick();
		idle();
		// A refused key shows activation_error, stores activated=false and leaves the key dialog
		// open for another try.
		assertEquals(mApp.getString(R.string.activation_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(prefs().getBoolean("activated", true));
		assertTrue(keyDialog.isShowing());
	}

	@Test
	public void clockDateAndAlarmFollowThe12Or24HourForm() {
		ShadowSettings.set24HourTimeFormat(false);
		SmarterAlarm activity = start().get();
		// In 12-hour form the hour has one or two digits, for example "9:05" or "11:05".
		assertTrue(text(activity, R.id.time).matches("1?\\d:\\d\\d"));
		assertEquals(DateFormat.format("aa", Calendar.getInstance()).toString(), text(activity, R.id.meridian));
		assertEquals(DateFormat.format("EEEE, MMMM d", Calendar.getInstance()).toString(), text(activity, R.id.date));
		// No alarm is set yet, so the alarm time text is empty.
		assertEquals("", text(activity, R.id.alarm_time));

		// Setting the alarm schedules it for its next occurrence
		activity.findViewById(R.id.alarm_button).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		assertFalse(shadowOf(picker).getIs24HourView());
		// Confirming 6:30 through the positive button shows the time, in this case "6:30 AM", and
		// schedules the alarm.
		picker.updateTime(6, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("6:30 AM", text(activity, R.id.alarm_time));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(mApp.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		long now = System.currentTimeMillis();
		// The trigger must fall within the next 86400000 ms (24 hours), so 6:30 means the next
		// 6:30, today or tomorrow.
		assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 86400000L);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(6 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
		// The scheduled pending intent targets the receiver, which is the path that fireAlarm()
		// imitates.
		assertEquals(SmarterAlarmAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// 24-hour form, through the time and date broadcasts
		ShadowSettings.set24HourTimeFormat(true);
		// After the format change, the time-changed and date-changed broadcasts make the screen
		// redraw. The stored alarm then reads "06:30" with a zero-padded hour, and the meridian
		// view is hidden.
		mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		mApp.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
		idle();
		assertTrue(text(activity, R.id.time).matches("\\d\\d:\\d\\d"));
		assertEquals(View.GONE, activity.findViewById(R.id.meridian).getVisibility());
		assertEquals("06:30", text(activity, R.id.alarm_time));

		activity.findViewById(R.id.preferences_button).performClick();
		assertEquals(AlarmPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void batteryShowsOnlyWhilePlugged() {
		SmarterAlarm activity = start().get();
		// Level 57 with AC power and charging status is shown as "57%" with the charging text.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
		mApp.sendBroadcast(battery);
		idle();
		assertEquals("57%", text(activity, R.id.battery));
		assertEquals(mApp.getString(R.string.charging), text(activity, R.id.charging_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.battery).getVisibility());

		// putExtra changes the same intent in place. Full status while still plugged shows
		// not_charging but keeps the percentage visible.
		mApp.sendBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
		idle();
		assertEquals(mApp.getString(R.string.not_charging), text(activity, R.id.charging_text));

		// A plugged value of 0 hides both battery views instead of removing them, so the layout
		// keeps its space.
		mApp.sendBroadcast(battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		idle();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.battery).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.charging_text).getVisibility());
	}

	@Test
	public void purchasesFromALocalPurchaseServer() throws Exception {
		// The server answers the purchase request with three names. Only "Birthday" and "Sports
		// scores" become stored flags, and "Other" adds nothing.
		TestServer server = new TestServer().answer("in_app_purchase.php",
				"<purchases><purchase>Birthday</purchase><purchase>Sports scores</purchase><purchase>Other</purchase></purchases>").asProxy();
		try {
			start();
			// Polls the looper until the background fetch has stored the first flag.
			TestServer.idleUntil(() -> prefs().getBoolean("birthday_purchase", false));
			assertTrue(prefs().getBoolean("sports_scores_purchase", false));
			// Features that were not listed must not get a key at all, not even a false one.
			assertFalse(prefs().contains("calendar_purchase") || prefs().contains("history_purchase"));
			// The request carries the package name and device_id=0, since no device id is set in
			// this test.
			assertTrue(server.requests.get(0), server.requests.get(0).contains("package=com.zenderel.android.smarteralarmfull&device_id=0"));
		} finally {
			// Stops the server even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void speechEngineInitSuccessAndFailure() {
		// british_accent selects Locale.UK, and pitch 150 and speech_rate 80 are expected in the
		// engine's private mParams bundle under "pitch" and "rate".
		prefs().edit().putBoolean("british_accent", true).putInt("pitch", 150).putInt("speech_rate", 80).commit();
		start();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Locale.UK, shadowOf(tts).getCurrentLanguage());
		Bundle params = ReflectionHelpers.getField(tts, "mParams");
		assertEquals(150, params.getInt("pitch"));
		assertEquals(80, params.getInt("rate"));

		// A failed init on the same engine shows the tts_configuration_error alert.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
		assertEquals(mApp.getString(R.string.tts_configuration_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void formatTimeForTTSRewritesClockTimesOnly() {
		// Worked cases: "7:05 AM" becomes "7 oh 5 A M", "07:00" becomes "7 o'clock", "13:45"
		// becomes "13 45", and "p.m." becomes "P M". Forms with no space, such as "12:01pm", are
		// handled too.
		assertEquals("7 oh 5 A M", SmarterAlarm.formatTimeForTTS("7:05 AM"));
		assertEquals("At 7 o'clock, 13 45 and 9 30 P M.", SmarterAlarm.formatTimeForTTS("At 07:00, 13:45 and 9:30 p.m."));
		assertEquals("12 oh 1 P M", SmarterAlarm.formatTimeForTTS("12:01pm"));
		// Only "7:05" is rewritten. "3:5" has a one-digit minute, "123:45" has a three-digit hour,
		// and the "Am" in "Amsterdam" is not read as a meridian.
		String other = "Score 3:5, room 123:45, Monday, May 1, 7:05 Amsterdam";
		assertEquals(other.replace("7:05", "7 oh 5"), SmarterAlarm.formatTimeForTTS(other));
	}

	@Test
	public void weatherBlockWithAndWithoutCachedWeather() {
		ActivityController<SmarterAlarm> controller = start();
		SmarterAlarm activity = controller.get();
		// With no cached weather, the temperature view eventually shows the fetch failure text.
		TestServer.idleUntil(() -> text(activity, R.id.weather_temperature).equals(mApp.getString(R.string.weather_fetch_failure)));

		prefs().edit().putString("weather_temperature", "21°").putString("weather_low_temperature", "12°")
				.putString("weather_high_temperature", "24°").putString("weather_city", "Springfield").commit();
		// Pausing and resuming reloads the cached weather values into the block.
		controller.pause().resume();
		TestServer.idleUntil(() -> text(activity, R.id.weather_temperature).equals("21°"));
		assertEquals("12° 24° Springfield", text(activity, R.id.weather_low_temperature) + " "
				+ text(activity, R.id.weather_high_temperature) + " " + text(activity, R.id.weather_location));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.weather).getVisibility());

		// With weather_enabled=false, the resumed screen hides the whole weather block.
		prefs().edit().putBoolean("weather_enabled", false).commit();
		controller.pause().resume();
		TestServer.idleUntil(() -> activity.findViewById(R.id.weather).getVisibility() == View.GONE);
	}

	@Test
	public void nightModeAndScreenSaver() {
		// The stored screensaver_color becomes the clock's text colour once the saver starts.
		prefs().edit().putInt("screensaver_color", 0xff112233).commit();
		SmarterAlarm activity = start().get();
		activity.findViewById(R.id.night_mode_button).performClick();
		// Night mode sets the screen and button brightness to 0 and shows the tint overlay.
		assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0f);
		assertEquals(0f, activity.getWindow().getAttributes().buttonBrightness, 0f);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.window_tint).getVisibility());

		// Five idle minutes with no touch switch the screen to saver mode.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertTrue(activity.mScreenSaverMode);
		assertEquals(0xff112233, view(activity, R.id.time).getCurrentTextColor());
		View saver = activity.findViewById(R.id.saver_view);
		AbsoluteLayout.LayoutParams first = (AbsoluteLayout.LayoutParams) saver.getLayoutParams();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		AbsoluteLayout.LayoutParams moved = (AbsoluteLayout.LayoutParams) saver.getLayoutParams();
		// The saver moves a minute later. Each position is folded into one number as x*10000+y, so
		// a change in either coordinate is detected.
		assertNotEquals(first.x * 10000 + first.y, moved.x * 10000 + moved.y);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		// After the move, the saver still lies fully within the display.
		assertTrue(moved.x >= 0 && moved.x + saver.getWidth() <= width && moved.y >= 0 && moved.y + saver.getHeight() <= height);

		// A touch brings the clock back, still dimmed, and arms the saver again
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(activity.mScreenSaverMode);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.window_tint).getVisibility());
		activity.findViewById(R.id.night_mode_button).performClick();
		// Turning night mode off sets both brightness values back to -1, which hands control back
		// to the system, and hides the tint.
		assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
		assertEquals(-1f, activity.getWindow().getAttributes().buttonBrightness, 0f);
		assertEquals(View.GONE, activity.findViewById(R.id.window_tint).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		// The touch also armed the saver again, so five more idle minutes bring it back.
		assertTrue(activity.mScreenSaverMode);
	}

	@Test
	public void theLabelSetWithTheAlarmIsSaidFirstAfterThePreAlarm() {
		prefs().edit().putBoolean("read_label", true).putBoolean("pre_alarm_enabled", true).putInt("pre_alarm_time", 30)
				.putString("pre_alarm_ringtone", "").commit();
		ActivityController<SmarterAlarm> controller = start();
		((EditText) controller.get().findViewById(R.id.label)).setText("Gym");
		controller.get().findViewById(R.id.alarm_button).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowTextToSpeech tts = speechUp();
		// The alarm intent reaches the already running activity through newIntent, not through a
		// new instance.
		controller.newIntent(fireAlarm());
		// Thirty seconds matches pre_alarm_time, after which the label is the first utterance.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("Gym", tts.getSpokenTextList().get(0));
	}

	@Test
	public void aFinishedAlarmDoesNotStartAgain() {
		prefs().edit().putBoolean("activated", true).commit();
		// The activity is created straight from the intent that the fired alarm produced.
		ActivityController<SmarterAlarm> controller = Robolectric.buildActivity(SmarterAlarm.class, fireAlarm()).setup();
		// A rotation during the alarm keeps it going
		controller.recreate();
		// After dismiss, recreating with the same intent shows the normal screen (alarm_button
		// present) instead of ringing again.
		controller.get().findViewById(R.id.dismiss).performClick();
		controller.recreate();
		assertNotNull(controller.get().findViewById(R.id.alarm_button));

		// An alarm intent reopened from recents carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY and
		// also opens the normal screen.
		Intent fromRecents = fireAlarm().addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		assertNotNull(Robolectric.buildActivity(SmarterAlarm.class, fromRecents).setup().get().findViewById(R.id.alarm_button));
	}

	@Test
	public void skipPreAlarmGoesWhenTheBriefingStarts() {
		// With the pre-alarm enabled, the skip button shows during the pre-alarm and hides once it
		// is tapped.
		prefs().edit().putBoolean("activated", true).putBoolean("pre_alarm_enabled", true).putString("pre_alarm_ringtone", "").commit();
		SmarterAlarm activity = Robolectric.buildActivity(SmarterAlarm.class, fireAlarm()).setup().get();
		speechUp();
		View skip = activity.findViewById(R.id.skip_pre_alarm);
		assertEquals(View.VISIBLE, skip.getVisibility());
		skip.performClick();
		assertEquals(View.GONE, skip.getVisibility());
	}

	@Test
	public void theSaverIsOnScreenFromItsFirstPlace() {
		SmarterAlarm activity = start().get();
		// Places drawn at the far end of their range
		ReflectionHelpers.setField(activity, "mRandom", new Random() {
			public float nextFloat() {
				return 0.99f;
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		View saver = activity.findViewById(R.id.saver_view);
		AbsoluteLayout.LayoutParams first = (AbsoluteLayout.LayoutParams) saver.getLayoutParams();
		// Even at that extreme, the first placement keeps the whole saver within the display's
		// width and height.
		assertTrue(first.x + saver.getWidth() <= activity.getResources().getDisplayMetrics().widthPixels);
		assertTrue(first.y + saver.getHeight() <= activity.getResources().getDisplayMetrics().heightPixels);
	}
}
