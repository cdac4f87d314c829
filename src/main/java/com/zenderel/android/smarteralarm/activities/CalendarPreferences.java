/*
 * Shows the calendar preference screen and manages two authorizations whose results are stored in
 * the shared-preferences file "smarter_alarm_preferences": a Facebook session and a Google auth
 * token of type "cl" obtained through AccountManagerWrapper. Google authorization picks the saved
 * account or asks the user to choose one, then fetches the token on a worker thread. That fetch
 * either launches the system's credential screen, whose result re-enters through onActivityResult,
 * or stores the token. HTTP 401/403 errors passed to handleException invalidate the token and
 * fetch it again. onStart shows each authorization's status and warns when one is missing, and the
 * options menu clears either. The Google parts are hidden below Android 2.0.
 */
package com.zenderel.android.smarteralarm.activities;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.zenderel.android.AccountManagerWrapper;
import com.zenderel.android.AccountWrapper;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.zenderel.android.smarteralarmfull.R;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;

import java.io.IOException;

public class CalendarPreferences extends PreferenceActivity {
    
    public static final String KEY_CALENDAR = "calendar";
    public static final String KEY_FACEBOOK_AUTHORIZE = "facebook_authorize";
    public static final String KEY_GOOGLE_AUTHORIZE = "google_authorize";
    public static final String KEY_DETAILED_CALENDAR = "detailed_calendar";
    
    /**
     * Menu item ids used both when building the options menu and when dispatching selections.
     */
    public static final int GOOGLE_CLEAR_ID = Menu.FIRST;
    public static final int FACEBOOK_CLEAR_ID = Menu.FIRST + 1;
    
    /**
     * A dialog id for showDialog, separate from the activity request code below, even though both
     * are 0.
     */
    private static final int DIALOG_ACCOUNTS = 0;
    /**
     * Request code for the account manager's credential screen; onActivityResult matches results
     * against it.
     */
    private static final int REQUEST_AUTHENTICATE_ACTIVITY_REQUEST_CODE = 0;
    
    private Preference mFacebookAuthPreference;
    private Facebook mFacebook;
    private PreferenceManager mPreferenceManager;
    
    private Preference mGoogleAuthPreference;
    /**
     * Last Google token received by this activity instance; gotAccount(true) invalidates it. It
     * stays null until a token arrives in this instance, even if one is stored in preferences.
     */
    private String mAuthToken;
    /**
     * Kept so a repeated onStart can dismiss the previous notice and a newly received token can
     * close a notice still on screen.
     */
    private AlertDialog mGoogleAlert;
    private CheckBoxPreference mDetailedCalendarInformationPreference;
    
    /**
     * Kept so the item click listener can dismiss the account chooser after a pick.
     */
    private AlertDialog mAccountDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
        
        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        mFacebook.setAuthorizeListener(new FacebookAuthorizeListener());
        
        mPreferenceManager = getPreferenceManager();
        mPreferenceManager.setSharedPreferencesName("smarter_alarm_preferences");
        
        // The preference file name is set first, so the preferences inflated here read and write
        // the same file as the stored tokens.
        addPreferencesFromResource(R.layout.calendar_preferences);
        setupViews();

        mDetailedCalendarInformationPreference = (CheckBoxPreference) findPreference(KEY_DETAILED_CALENDAR);
        
        mFacebookAuthPreference = findPreference(KEY_FACEBOOK_AUTHORIZE);
        mFacebookAuthPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String[] permissions = { "offline_access",  "friends_birthday", "user_events" };
                mFacebook.authorize(CalendarPreferences.this, permissions);
                return true;
            }
        });
        
        mGoogleAuthPreference = findPreference(KEY_GOOGLE_AUTHORIZE);
        mGoogleAuthPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // false: a token the user is asking for now is not treated as stale, so nothing is
                // invalidated before the request.
                gotAccount(false);
                return true;
            }
        });
        
        // hide google calendar settings on versions of Android before 2.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
            // removePreference only detaches direct children, so both Google preferences must sit
            // directly under the screen with this key for them to be hidden.
            PreferenceScreen ps = (PreferenceScreen)findPreference(KEY_CALENDAR);
            ps.removePreference(mGoogleAuthPreference);
            ps.removePreference(mDetailedCalendarInformationPreference);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        String accessToken = mPreferenceManager.getSharedPreferences().getString("facebook_access_token", null);
        long expires = mPreferenceManager.getSharedPreferences().getLong("facebook_expires", -1);

        // Authorized only when a token exists and the expiry is 0 or later than now. An absent
        // expiry reads as -1 and counts as expired, as does the current time written by the
        // Facebook clear item.
        if (!(accessToken == null || (expires != 0 && expires <= System.currentTimeMillis()))) {
            mFacebookAuthPreference.setSummary(R.string.facebook_calendar_authorized);
        } else {
            mFacebookAuthPreference.setSummary(R.string.facebook_calendar_not_authorized);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.facebook_calendar_required);
            alert.setIcon(android.R.drawable.ic_dialog_info);
            alert.setMessage(R.string.facebook_calendar_required_message);
            alert.setCancelable(false);
            alert.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                }
            });
            // This notice is not kept in a field, unlike the Google one, so a new one is created
            // on every onStart while Facebook is unauthorized.
            alert.show();
        }
        
        // google calendar settings only exist on Android 2.0 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            String authToken = mPreferenceManager.getSharedPreferences().getString("google_auth_token", null);
            // Only the token's presence is checked; a stored Google token has no recorded expiry.
            if (authToken != null) {
                mGoogleAuthPreference.setSummary(R.string.google_calendar_authorized);
            } else {
                mGoogleAuthPreference.setSummary(R.string.google_calendar_not_authorized);
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.google_calendar_required);
                alert.setIcon(android.R.drawable.ic_dialog_info);
                alert.setMessage(R.string.google_calendar_required_message);
                alert.setCancelable(false);
                alert.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                    }
                });
                // Dismisses the notice from an earlier onStart before replacing the reference, so
                // at most one tracked Google notice stays on screen.
                if (mGoogleAlert != null) { mGoogleAlert.dismiss(); }
                mGoogleAlert = alert.create();
                mGoogleAlert.show();
           }
        }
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
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, including the credential screen's, is handed to the Facebook client first,
        // and the switch then handles the Google request code.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_AUTHENTICATE_ACTIVITY_REQUEST_CODE:
            // On RESULT_OK the saved account name is looked up again and a new token is requested;
            // on any other result the user picks an account again.
            if (resultCode == RESULT_OK) {
                gotAccount(false);
            } else {
                showDialog(DIALOG_ACCOUNTS);
            }
            break;
        }
    }

    /**
     * Activity calls this only the first time a given id is shown and reuses the dialog
     * afterwards, so the account list reflects the accounts present at that first showDialog. With
     * no Google accounts the chooser has a title and no items.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ACCOUNTS:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.select_google_account));
            final AccountManagerWrapper manager = AccountManagerWrapper.get(this);
            final AccountWrapper[] accounts = manager.getAccountsByType("com.google");
            final int size = accounts.length;
            String[] names = new String[size];
            for (int i = 0; i < size; i++) {
              names[i] = accounts[i].name;
            }
            builder.setItems(names, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // which indexes names, and names was filled in the same order as accounts, so it
                // selects the matching account.
                gotAccount(manager, accounts[which]);
                mAccountDialog.dismiss();
              }
            });
            mAccountDialog = builder.create();
            dialog = mAccountDialog;
            break;
        }
        return dialog;
      }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // The menu is cleared and rebuilt each time it is prepared; the Google item is added only
        // where the Google settings exist.
        menu.clear();
        menu.add(0, FACEBOOK_CLEAR_ID, 0, R.string.remove_facebook)
                .setIcon(android.R.drawable.ic_menu_delete);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            menu.add(0, GOOGLE_CLEAR_ID, 1, R.string.remove_google)
                    .setIcon(android.R.drawable.ic_menu_delete);
        }
        return result;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        final SharedPreferences.Editor editor = mPreferenceManager.getSharedPreferences().edit();
        switch (item.getItemId()) {
        // Invalidates the stored token with the account manager, then removes both the token and
        // the account name. With no saved name, gotAccount(false) goes straight to the account
        // chooser.
        case GOOGLE_CLEAR_ID:
            final String googleAuthToken = mPreferenceManager.getSharedPreferences().getString("google_auth_token", null);
            AccountManagerWrapper.get(CalendarPreferences.this).invalidateAuthToken("com.google", googleAuthToken);
            editor.putString("google_auth_token", null);
            editor.putString("google_calendar_account_name", null);
            editor.commit();
            gotAccount(false);
            mGoogleAuthPreference.setSummary(R.string.google_calendar_not_authorized);
            break;
        case FACEBOOK_CLEAR_ID:
            editor.putString("facebook_access_token", null);
            // Setting the expiry to now, together with the removed token, makes the next onStart
            // check report Facebook as unauthorized.
            editor.putLong("facebook_expires", System.currentTimeMillis());
            editor.commit();
            mFacebookAuthPreference.setSummary(R.string.facebook_calendar_not_authorized);
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
    
    private void setupViews() {
    }
    
    /**
     * Looks for the saved account name among the device's "com.google" accounts. On a match it
     * optionally invalidates mAuthToken and requests a token for that account. If no name is
     * saved, or that account is no longer on the device, it shows the account chooser instead.
     */
    private void gotAccount(boolean tokenExpired) {
        String accountName = mPreferenceManager.getSharedPreferences().getString("google_calendar_account_name", null);
        if (accountName != null) {
          AccountManagerWrapper manager = AccountManagerWrapper.get(this);
          AccountWrapper[] accounts = manager.getAccountsByType("com.google");
          int size = accounts.length;
          for (int i = 0; i < size; i++) {
            AccountWrapper account = accounts[i];
            if (accountName.equals(account.name)) {
              if (tokenExpired) {
                manager.invalidateAuthToken("com.google", mAuthToken);
              }
              gotAccount(manager, account);
              return;
            }
          }
        }
        showDialog(DIALOG_ACCOUNTS);
    }
    
    /**
     * The account name is committed before the token request so that, after the credential screen
     * returns RESULT_OK, gotAccount(false) finds this account again.
     */
    private void gotAccount(final AccountManagerWrapper manager, final AccountWrapper account) {
        SharedPreferences.Editor editor = mPreferenceManager.getSharedPreferences().edit();
        editor.putString("google_calendar_account_name", account.name);
        editor.commit();
        // getAuthTokenResult blocks, so it runs on a new thread; handling its bundle starts
        // activities and changes views, so that part is posted back with runOnUiThread.
        new Thread() {
            public void run() {
                try {
                    final Bundle bundle =
                            manager.getAuthTokenResult(account, "cl", true);
                    runOnUiThread(new Runnable() {
                        public void run() {
                        try {
                            if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                                Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                                int flags = intent.getFlags();
                                // An activity launched for a result with FLAG_ACTIVITY_NEW_TASK
                                // reports a cancelled result at once, so the flag is cleared
                                // before launching.
                                flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
                                intent.setFlags(flags);
                                startActivityForResult(intent, REQUEST_AUTHENTICATE_ACTIVITY_REQUEST_CODE);
                            } else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                authenticatedClientLogin(bundle.getString(AccountManager.KEY_AUTHTOKEN));
                            }
                        } catch (Exception e) {
                            handleException(e);
                        }
                        }
                    });
                } catch (Exception e) {
                    // Errors from the blocking token request itself are reported here; errors
                    // while handling the bundle are caught inside the posted runnable.
                    handleException(e);
                }
            }
        }.start();
    }

    /**
     * Stores the token both in the field, for later invalidation, and in preferences, for the
     * onStart check. It then marks the preference authorized, closes the "required" notice if it
     * is still showing, and shows the expiration warning.
     */
    private void authenticatedClientLogin(String token) {
        mAuthToken = token;
        SharedPreferences.Editor editor = mPreferenceManager.getSharedPreferences().edit();
        editor.putString("google_auth_token", token);
        editor.commit();
        mGoogleAuthPreference.setSummary(R.string.google_calendar_authorized);
        if (mGoogleAlert != null && mGoogleAlert.isShowing()) {
            mGoogleAlert.dismiss();
        }
        authenticated();
    }
    
    /**
     * Unlike the "required" notices this one is cancelable and is not kept in a field.
     */
    private void authenticated() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.client_login_expiration_warning);
        alert.setIcon(android.R.drawable.ic_dialog_info);
        alert.setMessage(R.string.client_login_expiration_warning_message);
        alert.setCancelable(true);
        alert.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });
        alert.show();
    }
    
    /**
     * Worked cases: a 401 releases the body and, through gotAccount(true), invalidates and
     * re-requests the token, returning before anything is logged. A 500 with logging on keeps the
     * body, logs it at info level, then logs the exception at error level. A 500 with logging off
     * releases the body and only prints the stack trace.
     */
    private void handleException(Exception e) {
        e.printStackTrace();
        boolean log = mPreferenceManager.getSharedPreferences().getBoolean("logging", false);
        if (e instanceof HttpResponseException) {
            HttpResponse response = ((HttpResponseException) e).response;
            int statusCode = response.statusCode;
            try {
                // A body that is logged below is read there, which releases it too.
                if (!log || statusCode == 401 || statusCode == 403) {
                    response.ignore();
                }
            } catch (IOException e2) {
              // A failure to release the body is only printed; the status checks below still run.
              e2.printStackTrace();
            }
            // unauthorized or forbidden: the token is stale, fetch a new one
            if (statusCode == 401 || statusCode == 403) {
                gotAccount(true);
                return;
            }
            if (log) {
                try {
                    Log.i("exception", response.parseAsString());
                } catch (IOException parseException) {
                    parseException.printStackTrace();
                }
            }
        }
        if (log) {
          Log.e("exception", e.getMessage(), e);
        }
    }
    
    /**
     * Writes the same token and expiry keys that onStart reads for the Facebook summary; commit
     * makes them visible to the next check.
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
            // Errors are only printed, so stored values and the summary stay unchanged.
            e.printStackTrace();
        }
        @Override
        public void onFacebookError(FacebookError e) {
            e.printStackTrace();
        }
    }
}
