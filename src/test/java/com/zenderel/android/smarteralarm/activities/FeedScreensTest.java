/*
 * Robolectric tests of the single-feed settings screens. Each test opens a screen, drives it
 * through its preference rows and dialogs, and checks the values written to the
 * "smarter_alarm_preferences" store and the summaries and dialog titles shown. The helpers click a
 * row through the screen's list adapter, fill a dialog's fields and press save, and read summaries
 * and titles as strings.
 */
package com.zenderel.android.smarteralarm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.PreferenceObfuscator;
import com.zenderel.android.smarteralarm.Global;
import com.zenderel.android.smarteralarm.TestServer;
import com.zenderel.android.smarteralarmfull.R;

@RunWith(RobolectricTestRunner.class)
public class FeedScreensTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = mApp.getSharedPreferences("smarter_alarm_preferences", 0);

	private static <T extends PreferenceActivity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** Clicks the preference's row the way the screen's list does. */
	private static void click(PreferenceActivity screen, String key) {
		PreferenceScreen root = screen.getPreferenceScreen();
		ListAdapter rows = root.getRootAdapter();
		// Finds the row holding that very preference object and hands its position to onItemClick,
		// as a tap on the list would; no match means no click.
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == screen.findPreference(key)) {
				root.onItemClick(screen.getListView(), null, i, i);
			}
		}
		idle();
	}

	/** Types into the latest dialog's fields and presses its save button. */
	private static void fillAndSave(int[] ids, String... texts) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ids and texts are paired by position, so they must be in the same order, and texts needs
		// at least as many entries as ids.
		for (int i = 0; i < ids.length; i++) {
			((EditText) dialog.findViewById(ids[i])).setText(texts[i]);
		}
		dialog.findViewById(R.id.save_button).performClick();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String summary(PreferenceActivity screen, String key) {
		// String.valueOf turns a missing summary into "null", which then fails an equality check
		// rather than throwing.
		return String.valueOf(screen.findPreference(key).getSummary());
	}

	private static String title(Dialog dialog) {
		return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
	}

	@Test
	public void weatherTurningGpsOffAsksForAZipAndSavesIt() {
		WeatherPreferences screen = open(WeatherPreferences.class);
		// GPS is on by default, and the zip entry is disabled while it is.
		assertTrue(mPrefs.getBoolean("use_gps", false));
		assertFalse(screen.findPreference("zip_code").isEnabled());

		// Turning GPS off enables the zip entry and prompts for a zip; after the prompt's negative
		// button, the latest dialog is the zip entry dialog.
		click(screen, "use_gps");
		assertFalse(mPrefs.getBoolean("use_gps", true));
		assertTrue(screen.findPreference("zip_code").isEnabled());
		AlertDialog needed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.zip_code_needed_title), title(needed));
		needed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		fillAndSave(new int[] { R.id.zip_code }, "10001");
		assertEquals("10001", mPrefs.getString("weather_zip_code", null));
		assertEquals("10001", summary(screen, "zip_code"));
		// A freshly opened screen shows the stored zip, so the summary is read back from the store
		// and not only set by the dialog.
		assertEquals("10001", summary(open(WeatherPreferences.class), "zip_code"));
	}

	@Test
	public void newsStoresTheModulesDefaultsAndASearchTerm() {
		NewsPreferences screen = open(NewsPreferences.class);
		// These values are in the store right after opening, before any click, so opening the
		// screen writes the module's defaults.
		assertEquals("3", mPrefs.getString("news_items_per_topic", null));
		assertEquals("us", mPrefs.getString("preferred_news_language_and_region", null));
		assertTrue(mPrefs.getBoolean("top_enabled", false));
		assertFalse(mPrefs.getBoolean("world_enabled", false));

		click(screen, "custom_news_search_term");
		fillAndSave(new int[] { R.id.search_term }, "mars rover");
		assertEquals("mars rover", mPrefs.getString("custom_news_search_term", null));
		assertEquals("mars rover", summary(screen, "custom_news_search_term"));
	}

	@Test
	public void gmailCredentialsAreStoredObfuscatedForTheModuleAndRemoved() {
		GMailPreferences screen = open(GMailPreferences.class);
		// Opening without credentials shows the required dialog at once.
		assertEquals(mApp.getString(R.string.gmail_required), title(ShadowDialog.getLatestDialog()));
		assertEquals(mApp.getString(R.string.gmail_not_authorized), summary(screen, "gmail_authorize"));

		click(screen, "gmail_authorize");
		fillAndSave(new int[] { R.id.gmail_username, R.id.gmail_password }, "me@example.com", "secret");
		assertEquals(mApp.getString(R.string.gmail_authorized), summary(screen, "gmail_authorize"));
		// The default equals the plain password, so this fails both when nothing is stored and
		// when the password is stored as typed.
		assertNotEquals("secret", mPrefs.getString("google_password", "secret"));
		// GMailModule's reader: the device id is null here, so it uses ""
		PreferenceObfuscator module = new PreferenceObfuscator(mPrefs,
				new AESObfuscator(Global.SALT, mApp.getPackageName(), ""));
		assertEquals("me@example.com", module.getString("google_username", ""));
		assertEquals("secret", module.getString("google_password", ""));

		// The clear menu item removes the stored password, which then reads as the default, and
		// the summary returns to not authorized.
		shadowOf(screen).clickMenuItem(GMailPreferences.GOOGLE_CLEAR_ID);
		assertEquals("", module.getString("google_password", ""));
		assertEquals(mApp.getString(R.string.gmail_not_authorized), summary(screen, "gmail_authorize"));
	}

	@Test
	public void facebookStaysNotAuthorizedUntilASessionIsStored() {
		BirthdayPreferences birthday = open(BirthdayPreferences.class);
		assertEquals(mApp.getString(R.string.facebook_birthday_required), title(ShadowDialog.getLatestDialog()));
		// Without a stored session, tapping authorize changes nothing and writes no access token.
		click(birthday, "facebook_authorize");
		assertEquals(mApp.getString(R.string.facebook_birthday_not_authorized), summary(birthday, "facebook_authorize"));
		assertFalse(mPrefs.contains("facebook_access_token"));

		CalendarPreferences calendar = open(CalendarPreferences.class);
		// Another dialog is shown after the calendar screen's required dialog, so the check looks
		// one before the latest.
		assertEquals(mApp.getString(R.string.facebook_calendar_required),
				title(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2)));
		click(calendar, "facebook_authorize");
		assertEquals(mApp.getString(R.string.facebook_calendar_not_authorized), summary(calendar, "facebook_authorize"));

		// A stored token alone is enough for the birthday screen to show as authorized, and it
		// then shows no new dialog.
		mPrefs.edit().putString("facebook_access_token", "session").putLong("facebook_expires", 0).commit();
		int shown = ShadowDialog.getShownDialogs().size();
		birthday = open(BirthdayPreferences.class);
		assertEquals(mApp.getString(R.string.facebook_birthday_authorized), summary(birthday, "facebook_authorize"));
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void calendarAndTasksStoreThePickedGoogleAccountsToken() {
		Account account = new Account("me@gmail.com", "com.google");
		shadowOf(AccountManager.get(mApp)).addAccount(account);
		// The test expects token-1 back, so the screens must ask the account manager for a token
		// of type "cl".
		AccountManager.get(mApp).setAuthToken(account, "cl", "token-1");
		int[] authorized = { R.string.google_calendar_authorized, R.string.google_tasks_authorized };
		Class<?>[] screens = { CalendarPreferences.class, TasksPreferences.class };
		for (int i = 0; i < screens.length; i++) {
			// Clearing the store before each screen keeps the first screen's token from satisfying
			// the wait for the second.
			mPrefs.edit().clear().commit();
			PreferenceActivity screen = open(screens[i].asSubclass(PreferenceActivity.class));
			click(screen, "google_authorize");
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			// The token arrives only after the first account in the list is picked, so the main
			// looper is idled until the token is stored.
			TestServer.idleUntil(() -> mPrefs.contains("google_auth_token"));
			assertEquals("token-1", mPrefs.getString("google_auth_token", null));
			// Both screens store the account under the same calendar key.
			assertEquals("me@gmail.com", mPrefs.getString("google_calendar_account_name", null));
			assertEquals(mApp.getString(authorized[i]), summary(screen, "google_authorize"));
		}
	}

	@Test
	public void historyAndQuotesOpenAndStoreTheirValues() {
		click(open(HistoryPreferences.class), "history_enabled");
		assertTrue(mPrefs.getBoolean("history_enabled", false));

		QuotesPreferences quotes = open(QuotesPreferences.class);
		assertEquals("3", mPrefs.getString("number_quotes", null));
		click(quotes, "number_quotes");
		// Picking the first entry of the list stores "1".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("1", mPrefs.getString("number_quotes", null));
	}
}
