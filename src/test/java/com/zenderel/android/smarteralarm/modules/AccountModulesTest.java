/*
 * Tests the GMail, birthday and calendar modules against canned HTTP answers. The GMail and
 * birthday feeds come from a local TestServer. The Google calendar feed comes from a GoogleServer
 * installed as google-api-client's low-level transport. setUp points the modules' private static
 * API_ENDPOINT fields and Facebook.GRAPH_BASE_URL at the TestServer and keeps the old values.
 * tearDown puts each of them back and undoes the transport swap, so no global change outlives a
 * test. Each helper writes the preferences a module checks and queues a response. It then runs the
 * module through ModuleRun.run, which returns the text cached under the module's key. Assertions
 * cover both that text and the requests the servers recorded.
 */
package com.zenderel.android.smarteralarm.modules;

import static com.zenderel.android.smarteralarm.modules.ModuleRun.ID;
import static com.zenderel.android.smarteralarm.modules.ModuleRun.run;
import static com.zenderel.android.smarteralarm.modules.ModuleRun.setStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.PreferenceObfuscator;
import com.facebook.android.Facebook;
import com.google.api.client.http.HttpTransport;
import com.zenderel.android.smarteralarm.Global;
import com.zenderel.android.smarteralarm.TestServer;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GMail, birthdays and calendar: the modules that read an account's data. */
@RunWith(RobolectricTestRunner.class)
public class AccountModulesTest {
	private TestServer mServer;
	private Context mContext;
	private SharedPreferences mPrefs;
	/**
	 * Original endpoint values, held only so tearDown can restore them.
	 */
	private Object mGMailEndpoint;
	private Object mFqlEndpoint;
	private String mGraphBase;

	@Before
	public void setUp() throws Exception {
		mServer = new TestServer().asProxy();
		mContext = RuntimeEnvironment.getApplication();
		mPrefs = ModuleRun.prefs();
		// setStatic returns the value it replaced, which is how the originals are captured.
		mGMailEndpoint = setStatic(GMailModule.class, "API_ENDPOINT", mServer.url("/mail/feed/atom/"));
		mFqlEndpoint = setStatic(BirthdayModule.class, "API_ENDPOINT", mServer.url("/method/fql.query"));
		mGraphBase = Facebook.GRAPH_BASE_URL;
		Facebook.GRAPH_BASE_URL = mServer.url("/");
	}

	/**
	 * Restores the globals in every case, since a failed test would otherwise leave the endpoints
	 * aimed at a stopped server.
	 */
	@After
	public void tearDown() throws Exception {
		mServer.stop();
		setStatic(GMailModule.class, "API_ENDPOINT", mGMailEndpoint);
		setStatic(BirthdayModule.class, "API_ENDPOINT", mFqlEndpoint);
		Facebook.GRAPH_BASE_URL = mGraphBase;
		HttpTransport.setLowLevelHttpTransport(null);
	}

	/**
	 * The canned inbox reports a full count of 3 and holds three entries; the third has no author,
	 * so it can't be read in detailed mode.
	 */
	private String gmail(boolean detailed, String items) {
		mPrefs.edit().putBoolean("gmail_enabled", true).putBoolean("detailed_gmail", detailed).putString("gmail_items", items).commit();
		mServer.answer("/mail/feed/atom/", "<feed xmlns=\"http://purl.org/atom/ns#\"><title>Inbox</title><fullcount>3</fullcount>"
				+ "<entry><title>Lunch</title><summary>At noon?</summary><author><name>Ann</name><email>ann@example.com</email></author></entry>"
				+ "<entry><title>Report</title><summary>Attached</summary><author><name>Ben</name><email>ben@example.com</email></author></entry>"
				+ "<entry><title>Sale</title><summary>Today only</summary></entry></feed>");
		// gmail_items caps the entries read: "2" reads two, while "5" reads all three because the
		// feed only has three.
		return run(new GMailModule(mContext, mPrefs, ID), GMailModule.KEY_GMAIL_INFORMATION);
	}

	@Test
	public void gmailReadsTheInboxWithTheStoredAccount() {
		// The device id must be set before storing, because the stored values are tied to it and
		// the module has to read them back with the same id.
		shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("354000000000001");
		// As GMailPreferences stores them
		PreferenceObfuscator obfuscator = new PreferenceObfuscator(mPrefs,
				new AESObfuscator(Global.SALT, mContext.getPackageName(), "354000000000001"));
		obfuscator.putString("google_username", "me@example.com");
		obfuscator.putString("google_password", "secret");
		obfuscator.commit();
		assertEquals("You have 3 unread messages. . . . From Ann: Lunch. . . From Ben: Report. . . ", gmail(true, "2"));
		// The Basic header holds the base64 of user:password, proving the module recovered the
		// stored credentials rather than sending empty ones.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("me@example.com:secret".getBytes()), mServer.authorizations.get(0));
	}

	@Test
	public void gmailReadsSubjectsOnlyUnlessDetailed() {
		assertEquals("You have 3 unread messages. . . . Lunch. . . Report. . . Sale. . . ", gmail(false, "5"));
		// With zero items only the unread count is spoken.
		assertEquals("You have 3 unread messages. . . . ", gmail(false, "0"));
	}

	private String birthdays(String... friends) {
		// Today's date in the MM/dd form the FQL birthday_date field uses.
		String today = new SimpleDateFormat("MM/dd").format(new Date());
		// Two fixed users must never be counted: one born tomorrow and one with an empty
		// birthday_date.
		String xml = "<fql_query_response list=\"true\"><user><first_name>Old</first_name><last_name>Friend</last_name><birthday_date>"
				+ new SimpleDateFormat("MM/dd").format(new Date(System.currentTimeMillis() + 86400000L)) + "/1980</birthday_date></user>"
				+ "<user><first_name>No</first_name><last_name>Date</last_name><birthday_date/></user>";
		// Even-index friends get a full date with a year and odd-index friends only month and day,
		// so both forms must match today.
		for (int i = 0; i < friends.length; i++) {
			String[] name = friends[i].split(" ");
			// Every other friend hides the year of birth
			xml += "<user><first_name>" + name[0] + "</first_name><last_name>" + name[1] + "</last_name><birthday_date>" + today
					+ (i % 2 == 0 ? "/1990" : "") + "</birthday_date></user>";
		}
		mServer.answer("/method/fql.query", xml + "</fql_query_response>");
		return run(new BirthdayModule(mContext, mPrefs, ID), BirthdayModule.KEY_BIRTHDAY_INFORMATION);
	}

	@Test
	public void birthdaysNameTheFriendBornToday() {
		mPrefs.edit().putString("facebook_access_token", "fb-token").commit();
		assertEquals("Today is Ann Lee's birthday. . . . ", birthdays("Ann Lee"));
		// The request must go to fql.query and carry the stored access token.
		assertTrue(mServer.requests.get(0), mServer.requests.get(0).contains("/method/fql.query?") && mServer.requests.get(0).contains("access_token=fb-token"));
	}

	@Test
	public void birthdaysSayNoneTwoOrManyAndNothingOnAnError() {
		// Without a stored Facebook token the module caches an empty string and sends no request
		// at all.
		assertEquals("", birthdays("Ann Lee"));
		assertEquals(0, mServer.requests.size());
		mPrefs.edit().putString("facebook_access_token", "fb-token").commit();
		// The wording depends on the count: zero, exactly two joined by "and", and three or more
		// as a list ending in ", and".
		assertEquals("None of your friends has a birthday today. . . . ", birthdays());
		assertEquals("Today is the birthday of Ann Lee and Bob Roe. . . . ", birthdays("Ann Lee", "Bob Roe"));
		assertEquals("Friends with a birthday today: Ann Lee, Bob Roe, and Cy Poe.", birthdays("Ann Lee", "Bob Roe", "Cy Poe"));
		// An FQL error document must leave an empty text rather than any of the birthday
		// sentences.
		mServer.answer("/method/fql.query", "<error_response><error_code>190</error_code><error_msg>Invalid token</error_msg></error_response>");
		assertEquals("", run(new BirthdayModule(mContext, mPrefs, ID), BirthdayModule.KEY_BIRTHDAY_INFORMATION));
	}

	/**
	 * The gd namespace is needed so the gd:when elements in the entries parse.
	 */
	private static final String FEED = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:gd=\"http://schemas.google.com/g/2005\">";

	/**
	 * Installs a fresh GoogleServer on each call and returns it, so a caller can change mStatus or
	 * read its requests. It also stores the token and account name again, which the refused-token
	 * loop relies on, since the module clears them each round.
	 */
	private GoogleServer calendarServer(String entries) {
		GoogleServer server = new GoogleServer("application/atom+xml; charset=UTF-8", FEED + entries + "</feed>");
		HttpTransport.setLowLevelHttpTransport(server);
		mPrefs.edit().putBoolean("calendar_enabled", true).putString("google_auth_token", "g-token")
				.putString("google_calendar_account_name", "me@gmail.com").commit();
		return server;
	}

	/**
	 * Writes the start time in local time with no zone, fromNow milliseconds from now; a negative
	 * value puts the event in the past.
	 */
	private static String event(String name, long fromNow) {
		return "{\"name\":\"" + name + "\",\"location\":\"Cafe\",\"rsvp_status\":\"attending\",\"start_time\":\""
				+ new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + fromNow)) + "\"}";
	}

	@Test
	public void calendarReadsTheNextDaysFacebookAndGoogleEvents() {
		mPrefs.edit().putString("facebook_access_token", "fb-token").putBoolean("detailed_calendar", true).commit();
		// Two hours ahead, the same offset given to the "Team lunch" event, so the expected spoken
		// time is formatted from this value.
		long lunch = System.currentTimeMillis() + 7200000L;
		// Only the event two hours ahead may be read; the one two hours past and the one seven
		// days out are dropped.
		mServer.answer("/me/events", "{\"data\":[" + event("Past party", -7200000L) + "," + event("Team lunch", 7200000L) + ","
				+ event("Next week", 7 * 86400000L) + "]}");
		// Three Google entries: a timed event with content, a timed event with an empty title
		// (read as "An event at"), and an all-day event with date-only times (read as a weekday
		// range).
		GoogleServer google = calendarServer("<entry><title>Dentist</title><content>Bring the forms</content>"
				+ "<gd:when startTime=\"2030-01-01T09:30:00.000+01:00\" endTime=\"2030-01-01T10:15:00.000+01:00\"/></entry>"
				+ "<entry><title></title><gd:when startTime=\"2030-01-01T14:00:00.000+01:00\" endTime=\"2030-01-01T15:00:00.000+01:00\"/></entry>"
				+ "<entry><title>Holiday</title><gd:when startTime=\"2030-01-01\" endTime=\"2030-01-02\"/></entry>");
		assertEquals("Your Facebook events. . . . Team lunch at " + new SimpleDateFormat("h:mm a", Locale.US).format(new Date(lunch))
				+ ", Cafe. You replied attending. . . . Your calendar. . . . Dentist, from 9 30 A M to 10 15 A M. . . . Details: Bring the forms. "
				+ "An event at 2 o'clock P M. . . . Holiday, from Tuesday, January 1 to Wednesday, January 2. . . . ", run(new CalendarModule(mContext, mPrefs, ID), CalendarModule.KEY_CALENDAR_INFORMATION));
		assertTrue(mServer.requests.get(0), mServer.requests.get(0).endsWith("/me/events?access_token=fb-token"));
		String feed = google.mRequests.get(0);
		// The feed request must ask for up to 1000 results ordered by start time from a start-min
		// bound.
		assertTrue(feed, feed.startsWith("https://www.google.com/calendar/feeds/default/private/full?") && feed.contains("max-results=1000")
				&& feed.contains("orderby=starttime") && feed.contains("start-min="));
		// GoogleServer records headers as separate "Name: value" entries, so the header is
		// searched for in the whole request list.
		assertTrue(google.mRequests.toString(), google.mRequests.contains("Authorization: GoogleLogin auth=g-token"));
	}

	@Test
	public void calendarSaysNothingPlannedAndDropsARefusedToken() {
		// An empty feed gives the "Nothing on your calendar" sentence, not an empty text.
		calendarServer("");
		assertEquals("Nothing on your calendar today. . . . ", run(new CalendarModule(mContext, mPrefs, ID), CalendarModule.KEY_CALENDAR_INFORMATION));
		AccountManager accounts = AccountManager.get(mContext);
		Account account = new Account("me@gmail.com", "com.google");
		shadowOf(accounts).addAccount(account);
		// Both 401 and 403 count as a refused token. Each round reinstalls the server with that
		// status and hands the account a token again. It then expects an empty text, both
		// preferences removed and the account's "cl" token invalidated.
		for (int status : new int[] {401, 403}) {
			calendarServer("").mStatus = status;
			accounts.setAuthToken(account, "cl", "g-token");
			assertEquals("", run(new CalendarModule(mContext, mPrefs, ID), CalendarModule.KEY_CALENDAR_INFORMATION));
			assertFalse(mPrefs.contains("google_auth_token") || mPrefs.contains("google_calendar_account_name"));
			assertNull(accounts.peekAuthToken(account, "cl"));
		}
	}
}
