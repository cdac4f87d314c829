/*
 * Reads the user's Google Tasks on a background thread, turns them into one text block and caches
 * it in the shared preferences under tasks_information. cacheInformation is the entry point. When
 * the module is disabled it writes an empty string instead. Both paths broadcast completion, with
 * this module's service id, only when the caller asked for it.
 */
package com.zenderel.android.smarteralarm.modules;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenderel.android.smarteralarmfull.R;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonHttpParser;
import com.google.api.client.tasks.Task;
import com.google.api.client.tasks.TaskList;
import com.google.api.client.tasks.TaskListsFeed;
import com.google.api.client.tasks.TaskListsUrl;
import com.google.api.client.tasks.TasksFeed;
import com.google.api.client.tasks.TasksUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Caches the user's Google Tasks: the default list, or every list with each list's title before
 * its tasks.
 */
public class TasksModule extends AlarmModule {

	public static final String KEY_TASKS_INFORMATION = "tasks_information";
	public static final String KEY_TASKS_PRIORITY = "tasks_priority";

	/**
	 * Static, so every TasksModule shares one transport, and each new instance replaces it with a
	 * freshly configured one.
	 */
	private static HttpTransport transport;

	/**
	 * Set on each cacheInformation call and read once the worker finishes, so the latest call
	 * decides whether completion is broadcast.
	 */
	private boolean mBroadcastOnUpdate = false;

	/**
	 * A null value means the last refresh failed. An empty list means it succeeded but found no
	 * tasks.
	 */
	private List<Task> mTasks;

	public TasksModule(Context context, SharedPreferences sharedPreferences, long serviceId) {
		super(context, sharedPreferences, serviceId);

		transport = GoogleTransport.create();
		GoogleHeaders headers = (GoogleHeaders) transport.defaultHeaders;
		headers.setApplicationName("com.zenderel.android.smarteralarmfull");
		transport.addParser(new JsonHttpParser());
	}

	@Override
	public void cacheInformation(boolean broadcastOnUpdate) {
		mBroadcastOnUpdate = broadcastOnUpdate;

		// Tasks are off by default.
		if (mSharedPreferences.getBoolean("tasks_enabled", false)) {
			new Thread() {
				@Override
				public void run() {
					((GoogleHeaders) transport.defaultHeaders).setGoogleLogin(
							mSharedPreferences.getString("google_auth_token", null));
					executeRefreshTasks();
				}
			}.start();
		} else {
			putEmptyInformation();
		}
	}

	/**
	 * Deletes the cached information for when the module is disabled
	 */
	private void putEmptyInformation() {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_TASKS_INFORMATION, "");
		editor.commit();

		if (mBroadcastOnUpdate) {
			broadcastModuleFinished();
		}
	}

	/**
	 * Returns an empty string after a failed refresh and a "no tasks" line when the list is empty.
	 * Otherwise it returns the heading followed by each item's summary in list order.
	 */
	private String getInformation() {
		String information = "";
		if (hasInformation()) {
			if (mTasks.size() == 0) {
				information += mContext.getString(R.string.no_google_tasks);
			} else {
				// This controls whether each summary includes the task's content.
				boolean includeContent = mSharedPreferences.getBoolean("detailed_tasks", false);
				information += mContext.getString(R.string.google_tasks);
				for (int i = 0; i < mTasks.size(); i++) {
					information += mTasks.get(i).getSummary(mContext, includeContent);
				}
			}
		}
		return information;
	}

	private boolean hasInformation() {
		return mTasks != null;
	}

	/**
	 * A list without tasks is left out, title and all.
	 */
	private void executeRefreshTasks() {
		// Cleared first so that a failed fetch caches an empty string rather than the previous
		// run's tasks.
		mTasks = null;
		try {
			List<Task> tasks = new ArrayList<Task>();
			if (mSharedPreferences.getBoolean("default_task_list_only", false)) {
				tasks.addAll(fetchTasks(TasksUrl.forDefaultTasksFeed()));
			} else {
				// When the feed has no items, getItems gives null, which is treated as "no lists".
				List<TaskList> taskLists = TaskListsFeed.executeGet(transport, TaskListsUrl.forTaskListsFeed()).getItems();
				if (taskLists != null) {
					for (int i = 0; i < taskLists.size(); i++) {
						List<Task> listTasks = fetchTasks(TasksUrl.forTasksFeed(taskLists.get(i).getId()));
						if (listTasks.size() > 0) {
							// A placeholder task marks the list title. For example, lists A with 2
							// tasks, B with 0 and C with 1 give [A title, a1, a2, C title, c1].
							Task title = new Task();
							title.setTaskList(true);
							title.setTaskListTitle(taskLists.get(i).getTitle());
							tasks.add(title);
							tasks.addAll(listTasks);
						}
					}
				}
			}
			// Assigned only after every fetch succeeds, so an error on any list discards the tasks
			// already read from earlier lists.
			mTasks = tasks;
		} catch (IOException e) {
			// Execution then falls through, caches the empty information and still broadcasts, so
			// the service hears back even on failure.
			handleException(e);
		}

		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_TASKS_INFORMATION, getInformation());
		editor.commit();

		if (mBroadcastOnUpdate) {
			broadcastModuleFinished();
		}
	}

	private List<Task> fetchTasks(TasksUrl url) throws IOException {
		// Both filters default to off: completed tasks are hidden, and due dates are not limited
		// to today.
		url.setShowCompleted(mSharedPreferences.getBoolean("completed_tasks", false));
		url.setDueToday(mSharedPreferences.getBoolean("due_today_tasks", false));
		List<Task> items = TasksFeed.executeGet(transport, url).getItems();
		// An empty list replaces a null item list so that callers can call size and addAll
		// directly.
		return items != null ? items : new ArrayList<Task>();
	}
}
