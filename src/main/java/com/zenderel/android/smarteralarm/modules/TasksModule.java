package com.zenderel.android.smarteralarm.modules;

import android.content.Context;
import android.content.SharedPreferences;

public class TasksModule extends AlarmModule {

	public static final String KEY_TASKS_INFORMATION = "tasks_information";
	public static final String KEY_TASKS_PRIORITY = "tasks_priority";

	public TasksModule(Context context, SharedPreferences sharedPreferences, long serviceId) {
		super(context, sharedPreferences, serviceId);
	}
}
