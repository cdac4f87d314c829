/*
 * Shows the alarm's voice, display, silent-mode and licensing settings as a preference screen
 * bound to the "smarter_alarm_preferences" file. onCreate inflates the screen, looks up each
 * preference by key and attaches listeners. The two color items open a picker that writes the
 * chosen int straight into the shared preferences, and the visualization toggle enables or
 * disables its color item. The silent-mode toggle edits the system ringer-affected-streams setting
 * rather than only an app preference. Licensing depends on the stored "activated" flag: when it is
 * false a licenser is started and kept for the key dialog, and onResume re-syncs the silent-mode
 * checkbox from the system setting.
 */
package com.zenderel.android.smarteralarm.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.androidlicenser.android.licenser.Licenser;
import com.zenderel.android.ColorPickerDialog;
import com.zenderel.android.smarteralarm.OPFullLicenserResponseHandler;
import com.zenderel.android.smarteralarmfull.R;
import com.hlidskialf.android.preference.SeekBarPreference;

public class OtherPreferences extends PreferenceActivity {
	public static final String KEY_VOICE_CATEGORY = "voice_category";
	public static final String KEY_BRITISH_ACCENT = "british_accent";
	public static final String KEY_READ_LABEL = "read_label";
	public static final String KEY_PITCH = "pitch";
	public static final String KEY_SPEECH_RATE = "speech_rate";
	public static final String KEY_DOWNLOAD_MORE_VOICES = "download_more_voices";
	public static final String KEY_SCREENSAVER_COLOR = "screensaver_color";
	public static final String KEY_VOICE_VISUALIZATION = "voice_visualization";
	public static final String KEY_VOICE_VISUALIZATION_COLOR = "voice_visualization_color";
	public static final String KEY_OVERRIDE_SILENT_MODE = "override_silent_mode";
	public static final String KEY_OTHER = "other";
	public static final String KEY_WALLPAPER_AS_BACKGROUND = "wallpaper_as_background";
	public static final String KEY_REPEAT_ALARM = "repeat_alarm";
	public static final String KEY_OTHER_CATEGORY = "other_category";
	public static final String KEY_LICENSE = "license";

	public static final String KEY_ACTIVATED = "activated";

	/**
	 * Mask for the alarm stream inside the ringer-affected-streams bit set: bit number
	 * STREAM_ALARM, so with STREAM_ALARM equal to 4 the mask is 16.
	 */
	private static final int ALARM_STREAM_TYPE_BIT = 1 << AudioManager.STREAM_ALARM;

	/**
	 * Pickers are kept in fields so onPause can dismiss them; each click replaces the previous
	 * one.
	 */
	private ColorPickerDialog mSSCPD;
	private ColorPickerDialog mVVCPD;

	private PreferenceManager mPreferenceManager;

	private CheckBoxPreference mBritishAccentPreference;
	private CheckBoxPreference mReadLabelPreference;
	private SeekBarPreference mPitchPreference;
	private SeekBarPreference mSpeechRatePreference;
	private Preference mDownloadMoreVoicesPreference;
	private Preference mScreensaverColor;
	private CheckBoxPreference mVoiceVisualizationPreference;
	private Preference mVoiceVisualizationColor;
	private CheckBoxPreference mOverrideSilentModePreference;
	private CheckBoxPreference mWallpaperAsBackgroundPreference;
	private CheckBoxPreference mRepeatAlarmPreference;
	private Preference mLicensePreference;

	/**
	 * Built afresh on each click of the license item; dismissLicenseDialog closes whichever one is
	 * current.
	 */
	private Dialog mLicenseDialog;
	/**
	 * Stays null when the stored flag is activated or the device id was null, and then the license
	 * button only closes the dialog.
	 */
	private Licenser mFullLicenser;

	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is added, so this comes before
		// super.onCreate and the preference inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		/* Work with the preference associated with the current main activity */
		mPreferenceManager = getPreferenceManager();
		// Naming the file before addPreferencesFromResource binds every inflated preference to it
		// instead of the default file; PriorityPreferences uses the same name, so both screens
		// share one store.
		mPreferenceManager.setSharedPreferencesName("smarter_alarm_preferences");

		addPreferencesFromResource(R.layout.other_preferences);

		mBritishAccentPreference = (CheckBoxPreference) findPreference(KEY_BRITISH_ACCENT);
		mReadLabelPreference = (CheckBoxPreference) findPreference(KEY_READ_LABEL);
		mPitchPreference = (SeekBarPreference) findPreference(KEY_PITCH);
		// Returning true accepts every value unchanged, so the slider stores it with no extra
		// checks; the speech rate listener below works the same way.
		mPitchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;
			}
		});

		mSpeechRatePreference = (SeekBarPreference) findPreference(KEY_SPEECH_RATE);
		mSpeechRatePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return true;
			}
		});

		mScreensaverColor = findPreference(KEY_SCREENSAVER_COLOR);
		mScreensaverColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = mPreferenceManager.getSharedPreferences();
				// Falls back to an opaque green when nothing is stored yet, and the picker opens
				// on that current color.
				int c = prefs.getInt(KEY_SCREENSAVER_COLOR, 0xff308030);
				mSSCPD = new ColorPickerDialog(OtherPreferences.this, new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void colorChanged(int color) {
						SharedPreferences prefs = mPreferenceManager.getSharedPreferences();
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt(KEY_SCREENSAVER_COLOR, color);
						// commit writes synchronously, so the new color is saved before the
						// callback returns.
						editor.commit();
					}
				}, c);
				mSSCPD.show();
				// Returning false leaves the click unconsumed, so the framework's default handling
				// for the item still runs.
				return false;
			}
		});

		mVoiceVisualizationPreference = (CheckBoxPreference) findPreference(KEY_VOICE_VISUALIZATION);
		SharedPreferences prefs = mPreferenceManager.getSharedPreferences();
		boolean visualizationEnabled = prefs.getBoolean(KEY_VOICE_VISUALIZATION, false);
		// The initial enabled state mirrors the stored toggle, false when unset, so the color item
		// starts greyed out until visualization is turned on.
		findPreference(KEY_VOICE_VISUALIZATION_COLOR).setEnabled(visualizationEnabled);
		mVoiceVisualizationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the boxed Boolean the checkbox is about to store; the notice appears
				// only when switching on, and its button merely closes it.
				if (newValue.equals(true)) {
					new AlertDialog.Builder(OtherPreferences.this)
					  		.setTitle(getString(R.string.experimental_feature))
					  		.setMessage(getString(R.string.experimental_feature_message))
					  		.setNegativeButton(android.R.string.ok, null)
					  		.show();
				}
				// The listener runs before the value is saved, so newValue rather than the stored
				// preference decides the color item's state.
				findPreference(KEY_VOICE_VISUALIZATION_COLOR).setEnabled(newValue.equals(true));
				return true;
			}
		});

		mVoiceVisualizationColor = findPreference(KEY_VOICE_VISUALIZATION_COLOR);
		mVoiceVisualizationColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = mPreferenceManager.getSharedPreferences();
				// Same flow as the screensaver picker, but with its own key and a different
				// fallback color.
				int c = prefs.getInt(KEY_VOICE_VISUALIZATION_COLOR, 0xff25ff00);
				mVVCPD = new ColorPickerDialog(OtherPreferences.this, new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void colorChanged(int color) {
						SharedPreferences prefs = mPreferenceManager.getSharedPreferences();
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt(KEY_VOICE_VISUALIZATION_COLOR, color);
						editor.commit();
					}
				}, c);
				mVVCPD.show();
				return false;
			}
		});

		mOverrideSilentModePreference = (CheckBoxPreference) findPreference(KEY_OVERRIDE_SILENT_MODE);
		mOverrideSilentModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Reads the system bit set of streams that ringer mode silences, treating a
				// missing setting as 0. Checking override clears the alarm bit so silent mode no
				// longer mutes alarms, and unchecking sets it. Example: 22 (16+4+2) with the box
				// checked becomes 22 & ~16 = 6.
				int affectedStreams = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
				if (newValue.equals(true)) {
					affectedStreams = affectedStreams & ~ALARM_STREAM_TYPE_BIT;
				} else {
					affectedStreams = affectedStreams | ALARM_STREAM_TYPE_BIT;
				}
				// Writes the bit set back to the system; returning true also lets the checkbox
				// store its own value.
				android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.MODE_RINGER_STREAMS_AFFECTED, affectedStreams);
				return true;
			}
		});

        mDownloadMoreVoicesPreference = findPreference(KEY_DOWNLOAD_MORE_VOICES);
        mDownloadMoreVoicesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Returning true marks the click handled once the voices screen is started.
				Intent i = new Intent(OtherPreferences.this, MoreVoicesActivity.class);
				startActivity(i);
				return true;
			}
		});

		mLicensePreference = findPreference(KEY_LICENSE);

		prefs = mPreferenceManager.getSharedPreferences();
		// Decides whether the licensing category is shown; it is false when absent.
		boolean activated = prefs.getBoolean(KEY_ACTIVATED, false);

    	mLicensePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				mLicenseDialog = new Dialog(OtherPreferences.this);
		    	mLicenseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    	mLicenseDialog.setContentView(R.layout.license_request);
		    	final EditText licenseKeyText = (EditText) mLicenseDialog.findViewById(R.id.license_key_text);
		    	Button licenseButton = (Button) mLicenseDialog.findViewById(R.id.license_button);
		    	licenseButton.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			if (mFullLicenser != null) {
		    				// Passes the raw typed text; when no licenser was created the key is
		    				// discarded and the dialog simply closes.
		    				mFullLicenser.createLicense(licenseKeyText.getText().toString());
		    			}
		    			mLicenseDialog.dismiss();
		    		}
		    	});
		    	mLicenseDialog.show();
				return true;
			}
		});
		// Activated installs hide the licensing category and start no licenser. Otherwise the
		// category is put back, and a license check runs only when the device id is non-null.
		if (activated) {
			removeLicensingPreference();
		} else {
			showLicensingPreference();
	        TelephonyManager tm = (TelephonyManager) OtherPreferences.this.getSystemService(Context.TELEPHONY_SERVICE);
	        String deviceId = tm.getDeviceId();
	        if (deviceId != null) {
	        	OPFullLicenserResponseHandler fullLicenserResponseHandler = new OPFullLicenserResponseHandler(this);
	        	// The handler receives this activity, and the licenser is kept in a field so the
	        	// key dialog and getLicenser can reach it.
	        	mFullLicenser = new Licenser(this, "YOUR_LICENSER_APP_ID", fullLicenserResponseHandler);
				mFullLicenser.license();
	        }
		}

		setupViews();

		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
		}
	} // onCreate

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes any open picker when the activity leaves the foreground so no dialog window stays
		// tied to it; the null checks cover pickers that were never opened.
		if (mSSCPD != null && mSSCPD.isShowing()) {
			mSSCPD.dismiss();
		}
		if (mVVCPD != null && mVVCPD.isShowing()) {
			mVVCPD.dismiss();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void setupViews() {
	}

	public void removeExtraVoicePreference() {
		// Removes the voice download item from its category and does nothing if the category isn't
		// found.
		PreferenceCategory pc = (PreferenceCategory) findPreference(KEY_VOICE_CATEGORY);
		if (pc != null) {
			pc.removePreference(mDownloadMoreVoicesPreference);
		}
	}

	public void removeLicensingPreference() {
		// Drops the whole licensing category from the screen; once it is gone the lookup returns
		// null, so a repeated call does nothing.
		PreferenceScreen ps = (PreferenceScreen) findPreference(KEY_OTHER);
		PreferenceCategory pc = (PreferenceCategory) findPreference(KEY_OTHER_CATEGORY);
		if (ps != null && pc != null) {
			ps.removePreference(pc);
		}
	}

	public void showLicensingPreference() {
		PreferenceScreen ps = (PreferenceScreen) findPreference(KEY_OTHER);
		PreferenceCategory pc = (PreferenceCategory) findPreference(KEY_OTHER_CATEGORY);
		ps.addPreference(pc);
	}

	public void dismissLicenseDialog() {
		// Does nothing when no license dialog was ever built or it is already closed.
		if (mLicenseDialog != null && mLicenseDialog.isShowing()) {
			mLicenseDialog.dismiss();
		}
	}

	/**
	 * Returns null under the same conditions that leave mFullLicenser unset.
	 */
	public Licenser getLicenser() {
		return mFullLicenser;
	}

	private void refresh() {
		// Checked exactly when the alarm bit is clear, so a missing setting (0) shows override as
		// on. This runs from onResume because the system setting can change outside this screen.
		int affectedStreams = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
		mOverrideSilentModePreference.setChecked((affectedStreams & ALARM_STREAM_TYPE_BIT) == 0);
	}
}
