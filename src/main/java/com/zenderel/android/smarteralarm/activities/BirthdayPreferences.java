/*
 * Shows the birthday preference screen, whose preferences live in the shared-preferences file
 * "smarter_alarm_preferences", and lets the user authorize a Facebook session for it. onCreate
 * builds the Facebook client and registers its listener. Clicking the authorize preference starts
 * the Facebook login, and the result comes back through onActivityResult into that client. Its
 * listener then writes the access token and expiry into the same file. Each onResume reads those
 * two values back, sets the preference summary and, when they are missing or expired, shows a
 * notice that authorization is required.
 */
package com.zenderel.android.smarteralarm.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Window;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.zenderel.android.smarteralarmfull.R;

public class BirthdayPreferences extends PreferenceActivity {
    
    /**
     * Must equal the key of the authorize preference in the birthday preference resource, because
     * findPreference looks the preference up by this string.
     */
    public static final String KEY_FACEBOOK_AUTHORIZE = "facebook_authorize";
    public static final String KEY_BIRTHDAY = "birthday";
    
    private Preference mFacebookAuthPreference;
    private Facebook mFacebook;
    private PreferenceManager mPreferenceManager;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view exists, and
        // PreferenceActivity's onCreate sets its content view, so this call has to come before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
        
        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        mFacebook.setAuthorizeListener(new FacebookAuthorizeListener());
        
        mPreferenceManager = getPreferenceManager();
        // Has to run before addPreferencesFromResource so the inflated preferences bind to this
        // named file, the same file the Facebook token and expiry are written to.
        mPreferenceManager.setSharedPreferencesName("smarter_alarm_preferences");
        
        addPreferencesFromResource(R.layout.birthday_preferences);
        setupViews();
        

        // findPreference only finds preferences already added by addPreferencesFromResource, so
        // this lookup has to come after that call.
        mFacebookAuthPreference = findPreference(KEY_FACEBOOK_AUTHORIZE);
        mFacebookAuthPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String[] permissions = { "offline_access",  "friends_birthday", "user_events" };
                // Starts the Facebook login; its outcome is delivered to onActivityResult and from
                // there to FacebookAuthorizeListener.
                mFacebook.authorize(BirthdayPreferences.this, permissions);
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
        
        String accessToken = mPreferenceManager.getSharedPreferences().getString("facebook_access_token", null);
        long expires = mPreferenceManager.getSharedPreferences().getLong("facebook_expires", -1);

        // Counts as authorized only when a token is stored and the expiry is either 0 (no expiry)
        // or still in the future. With no stored expiry the default -1 is nonzero and not later
        // than now, so it counts as expired.
        if (!(accessToken == null || (expires != 0 && expires <= System.currentTimeMillis()))) {
            mFacebookAuthPreference.setSummary(R.string.facebook_birthday_authorized);
        } else {
            mFacebookAuthPreference.setSummary(R.string.facebook_birthday_not_authorized);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.facebook_birthday_required);
            alert.setIcon(android.R.drawable.ic_dialog_info);
            alert.setMessage(R.string.facebook_birthday_required_message);
            // Not cancelable, so the user has to press OK, whose empty handler just lets the
            // dialog close; it appears again on every resume until authorization succeeds.
            alert.setCancelable(false);
            alert.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                }
            });
            alert.show();
        }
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
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every activity result to the Facebook client so it can finish the login started
        // by authorize and call the listener.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }
    
    private void setupViews() {
    }
    
    /**
     * Copies the client's token and expiry into shared preferences on success; commit writes them
     * synchronously, so the next onResume check reads the new values.
     */
    public class FacebookAuthorizeListener implements Facebook.DialogListener {
        @Override
        public void onComplete(Bundle values) {
            SharedPreferences.Editor editor = mPreferenceManager.getSharedPreferences().edit();
            editor.putString("facebook_access_token", mFacebook.getAccessToken());
            editor.putLong("facebook_expires", mFacebook.getAccessExpires());
            editor.commit();
        }
        @Override
        public void onCancel() {
        }
        @Override
        public void onError(DialogError e) {
            // Errors are only printed, so the stored token and expiry stay as they were and the
            // summary keeps its previous state.
            e.printStackTrace();
        }
        @Override
        public void onFacebookError(FacebookError e) {
            e.printStackTrace();
        }
    }
}
