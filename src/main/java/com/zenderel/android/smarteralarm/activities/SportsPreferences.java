/*
 * Shows a preference screen, loaded from a resource into the shared preferences file named
 * smarter_alarm_preferences, whose five league entries each open their own settings activity when
 * tapped. Each entry is found by its key constant and given a click listener. That listener starts
 * the matching activity and reports the click as handled. The lifecycle overrides only pass
 * through to the superclass.
 */
package com.zenderel.android.smarteralarm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Window;

import com.zenderel.android.smarteralarmfull.R;

public class SportsPreferences extends PreferenceActivity {
    
    /**
     * These keys must match the keys in the sports_preferences resource.
     */
    public final static String KEY_NBA = "nba";
    public final static String KEY_NHL = "nhl";
    public final static String KEY_MLB = "mlb";
    public final static String KEY_NFL = "nfl";
    public final static String KEY_NCAA_FOOTBALL = "ncaa_football";
    
    private Preference mNBAPreference;
    private Preference mNHLPreference;
    private Preference mMLBPreference;
    private Preference mNFLPreference;
    private Preference mNCAAFootballPreference;
    
    /**
     * Kept from onCreate, and used only there to choose the preferences file.
     */
    private PreferenceManager mPreferenceManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        mPreferenceManager = getPreferenceManager();
        // Set before addPreferencesFromResource so the screen's preferences read and write this
        // named file instead of the default one.
        mPreferenceManager.setSharedPreferencesName("smarter_alarm_preferences");
            
        // The preferences are inflated from the layout resource folder, and their keys are the
        // constants above.
        addPreferencesFromResource(R.layout.sports_preferences);
        setupViews();
        
        // findPreference returns null when the resource has no item with this key, and the next
        // call would then throw NullPointerException.
        mNBAPreference = findPreference(KEY_NBA);
        mNBAPreference.setOnPreferenceClickListener(
        	new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the NBA settings screen on top of this one. Returning true marks the
                    // click as handled, so no default handling follows.
                    startActivity(new Intent(SportsPreferences.this, NBAPreferences.class));
                    return true;
                }
            }
        );
        
        mNHLPreference = findPreference(KEY_NHL);
        mNHLPreference.setOnPreferenceClickListener(
        	new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Follows the same pattern as the NBA entry: start the league's activity and
                    // report the click handled.
                    startActivity(new Intent(SportsPreferences.this, NHLPreferences.class));
                    return true;
                }
            }
        );
        
        mMLBPreference = findPreference(KEY_MLB);
        mMLBPreference.setOnPreferenceClickListener(
        	new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(SportsPreferences.this, MLBPreferences.class));
                    return true;
                }
            }
        );
        
        mNFLPreference = findPreference(KEY_NFL);
        mNFLPreference.setOnPreferenceClickListener(
        	new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(SportsPreferences.this, NFLPreferences.class));
                    return true;
                }
            }
        );
        
        mNCAAFootballPreference = findPreference(KEY_NCAA_FOOTBALL);
        mNCAAFootballPreference.setOnPreferenceClickListener(
        	new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(SportsPreferences.this, NCAAFootballPreferences.class));
                    return true;
                }
            }
        );
        
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
		}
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
	
	/**
	 * Called in onCreate after the preferences are loaded; it has no body.
	 */
	private void setupViews() {
	}
}
