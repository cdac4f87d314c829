package com.zenderel.android.smarteralarm.modules;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.zenderel.android.smarteralarm.TestServer;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/** Runs a module as the service does and waits for its module_finished. */
class ModuleRun {
	static final long ID = 42;

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("smarter_alarm_preferences", 0);
	}

	/** cacheInformation(true), then the text cached under key once module_finished for ID arrived. */
	static String run(AlarmModule module, String key) {
		final int[] finished = {0};
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finished[0] += intent.getLongExtra(AlarmModule.SERVICE_ID, 0) == ID ? 1 : 0;
			}
		};
		Application app = RuntimeEnvironment.getApplication();
		app.registerReceiver(receiver, new IntentFilter(AlarmModule.MODULE_FINISHED));
		module.cacheInformation(true);
		TestServer.idleUntil(() -> finished[0] > 0);
		app.unregisterReceiver(receiver);
		return prefs().getString(key, null);
	}

	/** Sets a private static field and returns its old value. */
	static Object setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}

	/** An RSS document with one item per "title|description". */
	static String rss(String... items) {
		String xml = "<rss><channel><title>Feed</title>";
		for (String item : items) {
			String[] parts = item.split("\\|");
			xml += "<item><title>" + parts[0] + "</title>"
					+ (parts.length > 1 ? "<description>" + parts[1] + "</description>" : "") + "</item>";
		}
		return xml + "</channel></rss>";
	}
}
