// Stand-in for the Android Market licensing library's PreferenceObfuscator: strings kept in
// SharedPreferences encrypted by an Obfuscator; null stays null and a value that can't be
// decrypted reads as the default.
package com.android.vending.licensing;

import android.content.SharedPreferences;

public class PreferenceObfuscator {

	private SharedPreferences mPreferences;
	private Obfuscator mObfuscator;
	private SharedPreferences.Editor mEditor;

	public PreferenceObfuscator(SharedPreferences sp, Obfuscator o) {
		mPreferences = sp;
		mObfuscator = o;
	}

	public String getString(String key, String defValue) {
		String value = mPreferences.getString(key, null);
		if (value != null) {
			value = mObfuscator.unobfuscate(value);
		}
		return value == null ? defValue : value;
	}

	public void putString(String key, String value) {
		if (mEditor == null) {
			mEditor = mPreferences.edit();
		}
		mEditor.putString(key, value == null ? null : mObfuscator.obfuscate(value));
	}

	public void commit() {
		if (mEditor != null) {
			mEditor.commit();
			mEditor = null;
		}
	}
}
