package com.zenderel.android.smarteralarm.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.SharedPreferences;

import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.http.LowLevelHttpTransport;
import com.zenderel.android.smarteralarm.TestServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TasksModuleTest {

	/** Answers each GET with the body of the first key its URL contains, with mStatus. */
	private static class FakeTransport extends LowLevelHttpTransport {
		final Map<String, String> mAnswers = new LinkedHashMap<String, String>();
		final List<String> mRequests = new ArrayList<String>();
		int mStatus = 200;

		@Override
		public LowLevelHttpRequest buildGetRequest(final String url) {
			return new LowLevelHttpRequest() {
				@Override
				public void addHeader(String name, String value) {
					if (name.equals("Authorization")) {
						mRequests.add(value);
					}
				}

				@Override
				public void setContent(HttpContent content) {
				}

				@Override
				public LowLevelHttpResponse execute() {
					mRequests.add(url);
					String body = "{}";
					for (Map.Entry<String, String> answer : mAnswers.entrySet()) {
						if (url.contains(answer.getKey())) {
							body = answer.getValue();
							break;
						}
					}
					return response(body);
				}
			};
		}

		private LowLevelHttpResponse response(final String body) {
			return new LowLevelHttpResponse() {
				public InputStream getContent() { return new ByteArrayInputStream(body.getBytes()); }
				public String getContentEncoding() { return null; }
				public long getContentLength() { return body.length(); }
				public String getContentType() { return "application/json"; }
				public String getStatusLine() { return "HTTP/1.1 " + mStatus; }
				public int getStatusCode() { return mStatus; }
				public String getReasonPhrase() { return ""; }
				public int getHeaderCount() { return 0; }
				public String getHeaderName(int index) { return null; }
				public String getHeaderValue(int index) { return null; }
			};
		}

		public LowLevelHttpRequest buildDeleteRequest(String url) { return null; }
		public LowLevelHttpRequest buildPostRequest(String url) { return null; }
		public LowLevelHttpRequest buildPutRequest(String url) { return null; }
	}

	private Application mApp;
	private SharedPreferences mPrefs;
	private FakeTransport mTransport;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = mApp.getSharedPreferences("smarter_alarm_preferences", 0);
		mPrefs.edit().putBoolean("tasks_enabled", true).putString("google_auth_token", "token").commit();
		mTransport = new FakeTransport();
		HttpTransport.setLowLevelHttpTransport(mTransport);
	}

	/** Runs the module as the service creates it and returns its cached text. */
	private String cache() {
		new TasksModule(mApp, mPrefs, 1).cacheInformation(true);
		TestServer.idleUntil(() -> shadowOf(mApp).getBroadcastIntents().size() == 1);
		return mPrefs.getString(TasksModule.KEY_TASKS_INFORMATION, null);
	}

	@Test
	public void defaultListOnly() {
		mPrefs.edit().putBoolean("default_task_list_only", true).putBoolean("detailed_tasks", true)
				.putBoolean("completed_tasks", true).commit();
		mTransport.mAnswers.put("/lists/@default/tasks", "{\"items\": [{\"title\": \"Buy milk\", \"notes\": \"Two litres\","
				+ " \"due\": \"2012-05-01T00:00:00.000Z\"}, {\"title\": \"\"}]}");
		assertEquals("Your Google tasks. Buy milk. Two litres. Due Tuesday, May 1. Untitled task. ", cache());
		assertEquals("GoogleLogin auth=token", mTransport.mRequests.get(0));
		assertTrue(mTransport.mRequests.get(1), mTransport.mRequests.get(1).contains("showCompleted=true"));
		assertEquals(2, mTransport.mRequests.size());
	}

	@Test
	public void allListsEachIntroducedByItsTitleAndEmptyListsLeftOut() {
		mTransport.mAnswers.put("/users/@me/lists", "{\"items\": [{\"id\": \"w1\", \"title\": \"Work\"},"
				+ " {\"id\": \"h2\", \"title\": \"Home\"}, {\"id\": \"g3\", \"title\": \"Garden\"}]}");
		mTransport.mAnswers.put("/lists/w1/tasks", "{\"items\": [{\"title\": \"Write report\", \"notes\": \"x\"}]}");
		mTransport.mAnswers.put("/lists/g3/tasks", "{\"items\": [{\"title\": \"Mow\"}]}");
		assertEquals("Your Google tasks. Task list Work. Write report. Task list Garden. Mow. ", cache());
	}

	@Test
	public void noTasks() {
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
		mTransport.mStatus = 401;
		assertEquals("", cache());
		assertNull(mPrefs.getString("google_auth_token", null));
		assertNull(mPrefs.getString("google_calendar_account_name", null));
		assertNull(manager.peekAuthToken(account, "cl"));
	}
}
