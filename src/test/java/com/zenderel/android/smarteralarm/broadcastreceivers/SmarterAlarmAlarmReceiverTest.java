/*
 * Drives the alarm path end to end under Robolectric, and each test ends with the same three
 * effects. The trigger is a broadcast from the shadow alarm manager, or a snooze delay. It must
 * take SmarterAlarmService's static wake lock, start that service in setup-only mode and open the
 * SmarterAlarm activity in a new task. assertAlarmFired checks these effects in that order and
 * returns the alarm intent, so a test can build the activity from it. Both tests release the
 * static lock before the firing step, so a lock still held from earlier code can't make
 * wakeLockHeld pass by itself.
 */
package com.zenderel.android.smarteralarm.broadcastreceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import com.zenderel.android.smarteralarm.activities.SmarterAlarm;
import com.zenderel.android.smarteralarm.services.SmarterAlarmService;
import com.zenderel.android.smarteralarmfull.R;

@RunWith(RobolectricTestRunner.class)
public class SmarterAlarmAlarmReceiverTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Same file name the app reads its settings from; mode 0 is MODE_PRIVATE.
	 */
	private final SharedPreferences mPrefs = mApp.getSharedPreferences("smarter_alarm_preferences", 0);

	private static boolean wakeLockHeld() {
		// The lock lives in a private static field of the service, so it is read by reflection
		// rather than through any accessor.
		PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(SmarterAlarmService.class, "sWakeLock");
		// False both when the field is null and when a lock object exists but has been released.
		return lock != null && lock.isHeld();
	}

	/** The receiver ran: the wake lock is held, the service refreshes the feeds, the alarm screen is started. */
	private Intent assertAlarmFired() {
		assertTrue(wakeLockHeld());
		ShadowApplication app = shadowOf(mApp);
		// getNextStartedService and getNextStartedActivity consume the shadow's queues, so each
		// call sees the next start and not one already checked.
		Intent service = app.getNextStartedService();
		assertEquals(SmarterAlarmService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra(SmarterAlarmService.KEY_SETUP_ONLY, false));
		Intent alarm = app.getNextStartedActivity();
		assertEquals(SmarterAlarm.class.getName(), alarm.getComponent().getClassName());
		// The receiver starts the activity from a non-activity context, which Android only allows
		// with FLAG_ACTIVITY_NEW_TASK.
		assertTrue((alarm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return alarm;
	}

	@Test
	public void scheduledBroadcastStartsTheServiceAndAlarmModeAndRepeats() {
		// repeat_alarm is what makes the receiver schedule the next alarm; the snooze test leaves
		// it out and expects the alarm to end up disabled.
		mPrefs.edit().putBoolean("activated", true).putBoolean("repeat_alarm", true)
				.putInt(SmarterAlarm.KEY_ALARM_HOUR, 6).putInt(SmarterAlarm.KEY_ALARM_MINUTE, 30).commit();
		SmarterAlarmService.releaseStaticLock(mApp);
		SmarterAlarm.setAlarm(mApp, 6, 30);
		ShadowAlarmManager alarmManager = shadowOf(mApp.getSystemService(AlarmManager.class));
		// peekNextScheduledAlarm leaves the alarm in the queue, and fireAlarm then sends its
		// pending intent to the receiver.
		alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
		// The receiver's work is posted to the main looper and only runs when the looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		Intent alarm = assertAlarmFired();

		// repeat_alarm: set again for the next 6:30
		ShadowAlarmManager.ScheduledAlarm next = alarmManager.getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(next.triggerAtTime);
		// Compared as minutes of the day, 6 * 60 + 30 = 390, so the check holds whatever date the
		// next alarm falls on.
		assertEquals(6 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

		// Alarm mode over the lock screen, without pre-alarm: no skip button, speech as soon as the engine is up
		SmarterAlarm activity = Robolectric.buildActivity(SmarterAlarm.class, alarm).setup().get();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		assertEquals(View.GONE, activity.findViewById(R.id.skip_pre_alarm).getVisibility());
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertNull(tts.getLastSpokenText());
		// Nothing is spoken until the engine reports SUCCESS to the listener, which is why the
		// text is null just before this call.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertNotNull(tts.getLastSpokenText());
	}

	@Test
	public void snoozeFiresTheReceiverAgainAfterTheSnoozeTime() {
		// snooze_time is in minutes, so 2 means a 120 second delay, checked at 119 and 120 seconds
		// below.
		mPrefs.edit().putBoolean("activated", true).putInt("snooze_time", 2).putBoolean(SmarterAlarm.KEY_ALARM_ENABLED, true).commit();
		Intent alarm = new Intent(mApp, SmarterAlarm.class).putExtra(SmarterAlarm.KEY_ALARM_MODE, true);
		SmarterAlarm activity = Robolectric.buildActivity(SmarterAlarm.class, alarm).setup().get();
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertFalse(tts.isStopped());
		activity.findViewById(R.id.snooze).performClick();
		// Snoozing must silence the speech that began on init.
		assertTrue(tts.isStopped());
		assertNotNull(activity.findViewById(R.id.alarm_button));

		// Cleared so that the wake lock checked after the delay can only come from the snoozed
		// firing.
		SmarterAlarmService.releaseStaticLock(mApp);
		// At 119 of the 120 seconds no activity may have started yet; the next second must bring
		// the alarm.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
		assertNull(shadowOf(mApp).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(assertAlarmFired().getBooleanExtra(SmarterAlarm.KEY_ALARM_MODE, false));
		// Without repeat_alarm there's no next alarm
		assertFalse(mPrefs.getBoolean(SmarterAlarm.KEY_ALARM_ENABLED, true));
	}
}
