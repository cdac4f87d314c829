/*
 * Shows the preference screen defined by nfl_preferences. Its values are stored in
 * "smarter_alarm_preferences", not in the activity's default preferences file.
 */
package com.zenderel.android.smarteralarm.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Window;

import com.zenderel.android.smarteralarmfull.R;

public class NFLPreferences extends PreferenceActivity {

	private PreferenceManager mPreferenceManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mPreferenceManager = getPreferenceManager();
		// This is set before the preferences are inflated, so they bind to this file.
		mPreferenceManager.setSharedPreferencesName("smarter_alarm_preferences");

		addPreferencesFromResource(R.layout.nfl_preferences);
	}
}
