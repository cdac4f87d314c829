/*
 * Tests TasksModule against a GoogleServer transport, which answers "{}" for any path without a
 * canned answer. setUp enables the module, stores an auth token and installs the transport. cache
 * runs the module with id 1 and idles until one broadcast has been sent, then returns the text
 * cached under the module's key. The tests cover the default list only, every list, no tasks and a
 * refused token, checking both the text and the recorded requests.
 */
package com.zenderel.android.smarteralarm.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.SharedPreferences;

import com.google.api.client.http.HttpTransport;
import com.zenderel.android.smarteralarm.TestServer;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TasksModuleTest {

	private Application mApp;
	private SharedPreferences mPrefs;
	private GoogleServer mTransport;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = mApp.getSharedPreferences("smarter_alarm_preferences", 0);
		mPrefs.edit().putBoolean("tasks_enabled", true).putString("google_auth_token", "token").commit();
		mTransport = new GoogleServer("application/json", "{}");
		HttpTransport.setLowLevelHttpTransport(mTransport);
	}

	/** Runs the module as the service creates it and returns its cached text. */
	private String cache() {
		new TasksModule(mApp, mPrefs, 1).cacheInformation(true);
		// Counts every broadcast the application has sent, so it relies on the module's finished
		// broadcast being the only one in this test.
		TestServer.idleUntil(() -> shadowOf(mApp).getBroadcastIntents().size() == 1);
		return mPrefs.getString(TasksModule.KEY_TASKS_INFORMATION, null);
	}

	@Test
	public void defaultListOnly() {
		// detailed_tasks adds notes and due dates, and completed_tasks must show up as
		// showCompleted=true on the request.
		mPrefs.edit().putBoolean("default_task_list_only", true).putBoolean("detailed_tasks", true)
				.putBoolean("completed_tasks", true).commit();
		// The second task has an empty title and must be read as "Untitled task".
		mTransport.mAnswers.put("/lists/@default/tasks", "{\"items\": [{\"title\": \"Buy milk\", \"notes\": \"Two litres\","
				+ " \"due\": \"2012-05-01T00:00:00.000Z\"}, {\"title\": \"\"}]}");
		assertEquals("Your Google tasks. Buy milk. Two litres. Due Tuesday, May 1. Untitled task. ", cache());
		assertTrue(mTransport.mRequests.get(0), mTransport.mRequests.get(0).contains("showCompleted=true"));
		assertTrue(mTransport.mRequests.toString(), mTransport.mRequests.contains("Authorization: GoogleLogin auth=token"));
		// Only one https URL is requested, so in default-list mode the user's lists are never
		// fetched.
		assertEquals(1, mTransport.mRequests.stream().filter(r -> r.startsWith("https:")).count());
	}

	@Test
	public void allListsEachIntroducedByItsTitleAndEmptyListsLeftOut() {
		// The Home list has no canned answer and gets "{}", which has no items, so it is left out
		// with no "Task list Home" heading.
		mTransport.mAnswers.put("/users/@me/lists", "{\"items\": [{\"id\": \"w1\", \"title\": \"Work\"},"
				+ " {\"id\": \"h2\", \"title\": \"Home\"}, {\"id\": \"g3\", \"title\": \"Garden\"}]}");
		mTransport.mAnswers.put("/lists/w1/tasks", "{\"items\": [{\"title\": \"Write report\", \"notes\": \"x\"}]}");
		mTransport.mAnswers.put("/lists/g3/tasks", "{\"items\": [{\"title\": \"Mow\"}]}");
		assertEquals("Your Google tasks. Task list Work. Write report. Task list Garden. Mow. ", cache());
	}

	@Test
	public void noTasks() {
		// The one list's tasks fall back to "{}", so no list has tasks and the module gives the
		// "no Google tasks" sentence.
		mTransport.mAnswers.put("/users/@me/lists", "{\"items\": [{\"id\": \"w1\", \"title\": \"Work\"}]}");
		assertEquals("You have no Google tasks. ", cache());
	}

	@Test
	public void expiredTokenIsInvalidatedAndCleared() {
		Account account = new Account("me@example.com", "com.google");
		AccountManager manager = AccountManager.get(mApp);
		shadowOf(manager).addAccount(account);
		manager.setAuthToken(account, "cl", "token");
		mPrefs.edit().putString("google_calendar_account_name", "me@example.com").commit();
		// A 401 must give an empty text, remove both stored preferences and invalidate the
		// account's "cl" token.
		mTransport.mStatus = 401;
		assertEquals("", cache());
		assertNull(mPrefs.getString("google_auth_token", null));
		assertNull(mPrefs.getString("google_calendar_account_name", null));
		assertNull(manager.peekAuthToken(account, "cl"));
	}
}
