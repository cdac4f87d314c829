/*
 * Robolectric tests of the AlarmPreferences screen: its feed switches and the entries they enable,
 * the number and name dialogs, the service refresh on leaving, and the purchase flow for sold
 * feeds. The shared helpers click a preference or a dialog's OK button and then idle the main
 * looper so posted work runs before the asserts, and started pops the next started activity. Each
 * test reads its results back from the "smarter_alarm_preferences" store the screen writes to.
 */
package com.zenderel.android.smarteralarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.zenderel.android.smarteralarm.TestServer;
import com.zenderel.android.smarteralarm.services.SmarterAlarmService;
import com.zenderel.android.smarteralarmfull.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AlarmPreferencesTest {
	/**
	 * Pairs of a feed key and the screen its "_settings" entry opens, walked two at a time.
	 */
	private static final Object[] FEEDS = {
		"weather", WeatherPreferences.class, "stock", StockPreferences.class, "news", NewsPreferences.class,
		"sports_scores", SportsPreferences.class, "birthday", BirthdayPreferences.class, "calendar", CalendarPreferences.class,
		"generic_rss_feeds", RSSPreferences.class, "gmail", GMailPreferences.class, "history", HistoryPreferences.class,
		"quotes", QuotesPreferences.class, "tasks", TasksPreferences.class, "http_requests", HTTPRequestsPreferences.class };

	private Application mApp;
	private SharedPreferences mPrefs;

	@Before
	public void bindableService() {
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = mApp.getSharedPreferences("smarter_alarm_preferences", 0);
		// The screen binds the service in onResume; hand it the real service's binder.
		SmarterAlarmService service = Robolectric.buildService(SmarterAlarmService.class).create().get();
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, SmarterAlarmService.class), service.onBind(null));
	}

	static void click(PreferenceActivity a, String key) {
		a.findPreference(key).performClick(a.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void ok(Preference p) {
		((AlertDialog) ((DialogPreference) p).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String started(Activity a) {
		// getNextStartedActivity removes the intent it returns, so each call sees the activity
		// started after the previous one.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void switchesEnableEntriesThatOpenTheirScreens() {
		// Marks four feeds as purchased so their switches toggle directly; unbought, calendar and
		// history open a purchase dialog instead, as the tests below show.
		mPrefs.edit().putBoolean("sports_scores_purchase", true).putBoolean("birthday_purchase", true)
			.putBoolean("calendar_purchase", true).putBoolean("history_purchase", true).commit();
		AlarmPreferences a = Robolectric.buildActivity(AlarmPreferences.class).setup().get();
		for (int i = 0; i < FEEDS.length; i += 2) {
			String feed = (String) FEEDS[i];
			CheckBoxPreference box = (CheckBoxPreference) a.findPreference(feed + "_enabled");
			Preference entry = a.findPreference(feed + "_settings");
			assertEquals(feed, box.isChecked(), entry.isEnabled());
			// Each click flips the switch, whatever its default; the entry must follow it and the
			// new state must be saved.
			click(a, feed + "_enabled");
			assertEquals(feed, box.isChecked(), entry.isEnabled());
			// The default is the opposite of the box, so a value that was never written fails the
			// check.
			assertEquals(feed, box.isChecked(), mPrefs.getBoolean(feed + "_enabled", !box.isChecked()));
			// Preference.performClick ignores a disabled entry, so a feed just switched off is
			// switched back on before its settings are opened.
			if (!entry.isEnabled()) {
				click(a, feed + "_enabled");
			}
			click(a, feed + "_settings");
			assertEquals(((Class<?>) FEEDS[i + 1]).getName(), started(a));
		}
		click(a, "feed_order");
		assertEquals(PriorityPreferences.class.getName(), started(a));
		click(a, "other_settings");
		assertEquals(OtherPreferences.class.getName(), started(a));
		// The pre-alarm time stays disabled until the pre-alarm switch is turned on, and turning
		// it on enables the ringtone too.
		assertEquals(false, a.findPreference("pre_alarm_time").isEnabled());
		click(a, "pre_alarm_enabled");
		assertTrue(a.findPreference("pre_alarm_time").isEnabled() && a.findPreference("pre_alarm_ringtone").isEnabled());
	}

	@Test
	public void numbersPickedAreSavedAndSummarized() {
		AlarmPreferences a = Robolectric.buildActivity(AlarmPreferences.class).setup().get();
		Preference snooze = a.findPreference("snooze_time");
		assertEquals("10 minutes", snooze.getSummary());
		// The increment button steps the picker from the saved 10 to 11; OK then stores it and
		// rewrites the summary.
		click(a, "snooze_time");
		((DialogPreference) snooze).getDialog().findViewById(R.id.increment).performClick();
		ok(snooze);
		assertEquals(11, mPrefs.getInt("snooze_time", 0));
		assertEquals("11 minutes", snooze.getSummary());
		// A listener that refuses every change keeps OK from saving, so the second increment
		// leaves 11 stored.
		snooze.setOnPreferenceChangeListener((preference, value) -> false);
		click(a, "snooze_time");
		((DialogPreference) snooze).getDialog().findViewById(R.id.increment).performClick();
		ok(snooze);
		assertEquals(11, mPrefs.getInt("snooze_time", 0));

		click(a, "pre_alarm_enabled");
		Preference preAlarm = a.findPreference("pre_alarm_time");
		assertEquals("1m 0s", preAlarm.getSummary());
		// Typing 90, which is inside the range, sets the picker directly; the summary splits it
		// into minutes and seconds, 1m 30s.
		click(a, "pre_alarm_time");
		((EditText) ((DialogPreference) preAlarm).getDialog().findViewById(R.id.timepicker_input)).setText("90");
		ok(preAlarm);
		assertEquals(90, mPrefs.getInt("pre_alarm_time", 0));
		assertEquals("1m 30s", preAlarm.getSummary());
	}

	@Test
	public void typedNumberOutsideTheRangeIsPutBack() {
		AlarmPreferences a = Robolectric.buildActivity(AlarmPreferences.class).setup().get();
		click(a, "pre_alarm_enabled");
		click(a, "pre_alarm_time");
		Preference preAlarm = a.findPreference("pre_alarm_time");
		EditText field = (EditText) ((DialogPreference) preAlarm).getDialog().findViewById(R.id.timepicker_input);
		// Clearing the field leaves text that doesn't parse, which the picker ignores.
		field.setText("");
		// Typed key by key: "4" and "40" are inside the range and taken, while "400" is past its
		// upper bound and is put back to 40, the number held.
		for (String key : new String[] { "4", "0", "0" }) {
			field.append(key);
		}
		assertEquals("40", field.getText().toString());
		ok(preAlarm);
		assertEquals(40, mPrefs.getInt("pre_alarm_time", 0));
	}

	@Test
	public void nameIsSavedAndCancelKeepsIt() {
		AlarmPreferences a = Robolectric.buildActivity(AlarmPreferences.class).setup().get();
		for (String name : new String[] { "Ann", "Bob" }) {
			click(a, "name");
			android.app.Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.name)).setText(name);
			// Ann is saved; Bob is typed and then cancelled, and either button closes the dialog.
			dialog.findViewById(name.equals("Ann") ? R.id.save_button : R.id.cancel_button).performClick();
			assertEquals(false, dialog.isShowing());
		}
		assertEquals("Ann", mPrefs.getString("name", null));
		assertEquals("Ann", a.findPreference("name").getSummary());
	}

	@Test
	public void leavingTheScreenAsksTheServiceToRefresh() {
		ActivityController<AlarmPreferences> controller = Robolectric.buildActivity(AlarmPreferences.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing is recorded while the screen stays open; pausing it is what has the bound
		// service store an update time.
		assertEquals(0, mPrefs.getLong(SmarterAlarmService.KEY_LAST_UPDATE_TIME, 0));
		controller.pause();
		assertTrue(mPrefs.getLong(SmarterAlarmService.KEY_LAST_UPDATE_TIME, 0) > 0);
	}

	/** Clicks the checkout button in the purchase dialog once the PayPal library has put it there. */
	private static IntentForResult checkout(AlarmPreferences a) {
		ViewGroup wrapper = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.purchase_through_paypal);
		TestServer.idleUntil(() -> wrapper.getChildCount() > 0);
		wrapper.getChildAt(0).performClick();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	@Test
	public void soldFeedAsksForItsPurchaseUntilPurchased() throws Exception {
		// Clears the library's static singleton so that it is set up afresh in this test.
		Field instance = PayPal.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		AlarmPreferences a = Robolectric.buildActivity(AlarmPreferences.class).setup().get();
		CheckBoxPreference calendar = (CheckBoxPreference) a.findPreference("calendar_enabled");
		// Unbought, the switch stays off and unsaved, and the purchase dialog opens instead.
		click(a, "calendar_enabled");
		assertFalse(calendar.isChecked() || mPrefs.getBoolean("calendar_enabled", false));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The library is initialised off the UI thread; its success sets up the checkout button.
		IntentForResult checkout = checkout(a);
		assertEquals(AlarmPreferences.PAYPAL_ACTIVITY, checkout.requestCode);
		// A RESULT_OK result with no data is enough for the screen to record the purchase.
		shadowOf(a).receiveResult(checkout.intent, Activity.RESULT_OK, null);
		assertEquals(true, mPrefs.getBoolean(AlarmPreferences.KEY_CALENDAR_PURCHASED, false));
		// Only the feed bought is marked; the other sold feed stays unpurchased.
		assertEquals(false, mPrefs.getBoolean(AlarmPreferences.KEY_HISTORY_PURCHASED, false));
		// Once bought, the same click turns the feed on and saves it.
		click(a, "calendar_enabled");
		assertTrue(calendar.isChecked() && mPrefs.getBoolean("calendar_enabled", false));
	}

	@Test
	public void paypalCheckoutEndsUnpaid() {
		// Makes starting an activity the manifest doesn't declare fail, so the checkout launch
		// also checks that PayPalActivity is declared.
		shadowOf(mApp).checkActivities(true);
		AlarmPreferences a = Robolectric.buildActivity(AlarmPreferences.class).setup().get();
		click(a, "history_enabled");
		IntentForResult checkout = checkout(a);
		Activity paypal = Robolectric.buildActivity(PayPalActivity.class, checkout.intent).setup().get();
		// Run with the checkout intent here, the payment activity finishes at once; its result
		// code and data are handed back to the screen as the platform would.
		assertTrue(paypal.isFinishing());
		shadowOf(a).receiveResult(checkout.intent, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
		// That result shows the purchase-failed alert and leaves history unbought.
		assertEquals(a.getString(R.string.purchase_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(mPrefs.getBoolean(AlarmPreferences.KEY_HISTORY_PURCHASED, false));
	}
}
