package com.zenderel.android.smarteralarm.modules;

import android.content.Context;
import android.content.SharedPreferences;

public class TasksModule extends AlarmModule {

	public TasksModule(Context context, SharedPreferences sharedPreferences, long serviceId) {
		super(context, sharedPreferences, serviceId);
	}
}
