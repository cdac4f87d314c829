/*
 * Robolectric tests drive the OtherPreferences and PriorityPreferences screens the way a user
 * would, and check what ends up in the "smarter_alarm_preferences" file or in the system ringer
 * setting. Each test builds a fresh activity and opens entries with the click and ok helpers
 * shared with AlarmPreferencesTest. It then reads the result back through mPrefs or
 * Settings.System. The activity and the test share no objects, only these stored values, so every
 * assertion checks persisted state rather than widget state.
 */
package com.zenderel.android.smarteralarm.activities;

import static com.zenderel.android.smarteralarm.activities.AlarmPreferencesTest.click;
import static com.zenderel.android.smarteralarm.activities.AlarmPreferencesTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.DialogPreference;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.zenderel.android.smarteralarmfull.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OtherPreferencesTest {
	private final Context mApp = RuntimeEnvironment.getApplication();
	/**
	 * Mode 0 is Context.MODE_PRIVATE, and the name must match the file the activities write, or
	 * every read here would return its default.
	 */
	private final SharedPreferences mPrefs = mApp.getSharedPreferences("smarter_alarm_preferences", 0);

	private OtherPreferences open() {
		// setup() takes the activity through create, start and resume, so its preference hierarchy
		// is inflated before findPreference is called.
		return Robolectric.buildActivity(OtherPreferences.class).setup().get();
	}

	@Test
	public void pitchIsStored() {
		OtherPreferences a = open();
		click(a, "pitch");
		Dialog dialog = ((DialogPreference) a.findPreference("pitch")).getDialog();
		((SeekBar) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setProgress(150);
		ok(a.findPreference("pitch"));
		assertEquals(150, mPrefs.getInt("pitch", 0));
	}

	@Test
	public void visualizationColourIsPickedOnceEnabledAndStored() {
		OtherPreferences a = open();
		// The colour entry depends on the visualization checkbox, so it stays disabled until that
		// box is ticked.
		assertEquals(false, a.findPreference("voice_visualization_color").isEnabled());
		click(a, "voice_visualization");
		assertEquals(true, a.findPreference("voice_visualization_color").isEnabled());
		click(a, "voice_visualization_color");
		Dialog picker = ShadowDialog.getLatestDialog();
		// the swatches: the current colour, then red
		((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		assertEquals(0xffff0000, mPrefs.getInt("voice_visualization_color", 0));
		assertEquals(false, picker.isShowing());
	}

	@Test
	public void silentModeSwitchWritesTheSystemSetting() {
		// The system value is seeded before the activity is built, so the checkbox's first state
		// is read from it.
		Settings.System.putInt(mApp.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, 182);
		ActivityController<OtherPreferences> controller = Robolectric.buildActivity(OtherPreferences.class).setup();
		OtherPreferences a = controller.get();
		android.preference.CheckBoxPreference box = (android.preference.CheckBoxPreference) a.findPreference("override_silent_mode");
		assertEquals(false, box.isChecked());
		click(a, "override_silent_mode");
		// Ticking the box writes 166 and unticking writes back 182, so the switch toggles between
		// exactly these two values.
		assertEquals(166, Settings.System.getInt(mApp.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0));
		click(a, "override_silent_mode");
		assertEquals(182, Settings.System.getInt(mApp.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0));
		Settings.System.putInt(mApp.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, 166);
		// Pausing and resuming makes the screen read the setting again, so a value changed outside
		// the activity shows up as a checked box.
		controller.pause().resume();
		assertEquals(true, box.isChecked());
	}

	@Test
	public void moreVoicesStartsTheVoiceInstaller() {
		OtherPreferences a = open();
		click(a, "download_more_voices");
		// Two steps are involved: the entry opens MoreVoicesActivity, and the last view in that
		// activity's layout starts the engine's voice-data installer.
		assertEquals(MoreVoicesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		MoreVoicesActivity voices = Robolectric.buildActivity(MoreVoicesActivity.class).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) voices.findViewById(android.R.id.content)).getChildAt(0);
		layout.getChildAt(layout.getChildCount() - 1).performClick();
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(voices).getNextStartedActivity().getAction());
	}

	@Test
	public void refusedKeyStoresNotActivatedAndKeepsTheEntry() {
		// A device id is set on the shadowed telephony manager before the activity is opened.
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		OtherPreferences a = open();
		// Runs the startup work posted to the main looper before the license entry is used.
		shadowOf(Looper.getMainLooper()).idle();
		click(a, "license");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.license_key_text)).setText("KEY-1234");
		dialog.findViewById(R.id.license_button).performClick();
		// Lets the key check post its result back to the main thread before anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();
		// The default true would make a missing key look refused, so the test first checks that
		// the key exists and only then that it holds false.
		assertEquals(true, mPrefs.contains("activated"));
		assertEquals(false, mPrefs.getBoolean("activated", true));
		assertEquals(false, dialog.isShowing());
		assertNotNull(a.findPreference("license"));
		// a stored activation removes the entry
		mPrefs.edit().putBoolean("activated", true).commit();
		// A fresh activity reads activated=true at creation and leaves the license entry out.
		assertNull(open().findPreference("license"));
	}

	@Test
	public void priorityChangeIsShownAndStored() {
		PriorityPreferences a = Robolectric.buildActivity(PriorityPreferences.class).setup().get();
		// Each of the twelve feed entries has a summary built as "priority " plus its stored int;
		// for example, birthday stored as 1 shows "priority 1".
		for (String feed : new String[] { "weather", "stock", "news", "sports", "birthday", "calendar", "gmail", "tasks", "rss", "history", "quotes", "http_requests" }) {
			assertEquals("priority " + mPrefs.getInt(feed + "_priority", 0), a.findPreference(feed + "_priority").getSummary());
		}
		assertEquals(1, mPrefs.getInt("birthday_priority", 0));
		click(a, "birthday_priority");
		((DialogPreference) a.findPreference("birthday_priority")).getDialog().findViewById(3).performClick();
		ok(a.findPreference("birthday_priority"));
		assertEquals(3, mPrefs.getInt("birthday_priority", 0));
		assertEquals("priority 3", a.findPreference("birthday_priority").getSummary());
	}
}
