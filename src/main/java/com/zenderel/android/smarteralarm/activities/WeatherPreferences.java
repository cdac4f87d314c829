/*
 * Shows the weather options screen, where the location comes either from GPS or from a postal code
 * typed into a custom dialog. onCreate binds to the shared file "smarter_alarm_preferences" and
 * builds the entry dialog in setupViews. It keeps the code preference enabled only while the GPS
 * box is off. The code itself is stored under KEY_WEATHER_ZIP_CODE, while the KEY_ZIP_CODE
 * preference only opens the dialog and shows the saved value as its summary.
 */
package com.zenderel.android.smarteralarm.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.zenderel.android.smarteralarmfull.R;

public class WeatherPreferences extends PreferenceActivity {
	public static final String KEY_USE_GPS = "use_gps";
	public static final String KEY_ZIP_CODE = "zip_code";
	public static final String KEY_FORECAST = "forecast";
	public static final String KEY_CELSIUS = "celsius";
	
	public static final String KEY_WEATHER_ZIP_CODE = "weather_zip_code";
	
	private PreferenceManager mPreferenceManager;

	private CheckBoxPreference mUseGPSPreference;
	private Preference mZipCodePreference;
	private CheckBoxPreference mForecastPreference;
	private CheckBoxPreference mCelsiusPreference;
	private LayoutInflater mInflater;
	private AlertDialog mZipCodeDialog;
	private EditText mZipCodeText;
	
	@Override
	public void onCreate(Bundle icicle) {
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(icicle);

		mPreferenceManager = getPreferenceManager();
		mPreferenceManager.setSharedPreferencesName("smarter_alarm_preferences");

		// Must be set before setupViews, which inflates the dialog layout with it.
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		addPreferencesFromResource(R.layout.weather_preferences);
		
		// Runs before the listeners below are attached, since they use mZipCodeDialog and
		// mZipCodeText, which it creates.
		setupViews();

		mForecastPreference =
			(CheckBoxPreference) findPreference(KEY_FORECAST);
		
		mCelsiusPreference =
			(CheckBoxPreference) findPreference(KEY_CELSIUS);

		mUseGPSPreference =
			(CheckBoxPreference) findPreference(KEY_USE_GPS);
		// An unset value reads as true, so the code preference starts disabled until the box has
		// been stored as false.
		boolean useGPS = mPreferenceManager.getSharedPreferences()
				.getBoolean(KEY_USE_GPS, true);
		
		findPreference(KEY_ZIP_CODE).setEnabled(!useGPS);

		mUseGPSPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Preference zipCode = findPreference(KEY_ZIP_CODE);
				// newValue is the proposed Boolean, not yet saved, so the enabled state follows
				// the new value. Unchecking the box while the saved code is the empty default
				// prompts for a code. Returning true accepts the change.
				zipCode.setEnabled(newValue.equals(false));
				if (newValue.equals(false) && mPreferenceManager.getSharedPreferences().getString(KEY_WEATHER_ZIP_CODE, "").equals("")) {
					showZipCodeNeededMessage();
				}
				return true;
			}
		});
		
		mZipCodePreference = findPreference(KEY_ZIP_CODE);
		setZipCodeSummary();
		mZipCodePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Reloads the saved code on each opening, so text typed and then cancelled earlier
				// is not shown again.
				mZipCodeText.setText(mPreferenceManager.getSharedPreferences().getString(KEY_WEATHER_ZIP_CODE, ""));
				mZipCodeDialog.show();
				
				return true;
			}
		});
	}
	
	@Override
    protected void onStart() {
        super.onStart();
    }
	
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
	protected void onPause() {
		super.onPause();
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
		View zipCode = mInflater.inflate(R.layout.zip_code, null);
		Button zipCodeSaveButton = (Button) zipCode.findViewById(R.id.save_button);
		Button zipCodeCancelButton = (Button) zipCode.findViewById(R.id.cancel_button);
		mZipCodeText = (EditText) zipCode.findViewById(R.id.zip_code);
		
		zipCodeSaveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Saves the text as typed with no checks; saving an empty field stores "", which
				// makes the prompt appear again the next time GPS is turned off.
				mZipCodeDialog.dismiss();
				Editor sharedPreferencesEditor = mPreferenceManager.getSharedPreferences().edit();
				sharedPreferencesEditor.putString(KEY_WEATHER_ZIP_CODE, mZipCodeText.getText().toString());
				sharedPreferencesEditor.commit();
				
				setZipCodeSummary();
			}
		});

		zipCodeCancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				mZipCodeDialog.dismiss();
			}
		});
		
		// No builder buttons are set; the layout's own save and cancel buttons dismiss the dialog.
		AlertDialog.Builder zipCodeDialogBuilder = new AlertDialog.Builder(this);
		zipCodeDialogBuilder.setView(zipCode);

		mZipCodeDialog = zipCodeDialogBuilder.create();
	}
    
    private void setZipCodeSummary() {
    	// Shows an empty summary when no code has been saved.
    	mZipCodePreference.setSummary(mPreferenceManager.getSharedPreferences().getString(KEY_WEATHER_ZIP_CODE, ""));
    }
    
    private void showZipCodeNeededMessage() {
    	AlertDialog.Builder zipCodeAlert = new AlertDialog.Builder(this);

		zipCodeAlert.setTitle(R.string.zip_code_needed_title);
		zipCodeAlert.setMessage(R.string.zip_code_needed_message);
		
		zipCodeAlert.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				// OK leads straight into the code-entry dialog, so turning GPS off moves the user
				// directly to entering a code.
				mZipCodeDialog.show();
			}
		});
		zipCodeAlert.show();
    }
}
