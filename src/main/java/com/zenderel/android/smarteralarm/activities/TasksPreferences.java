/*
 * Shows the task options screen and obtains a Google auth token, which it stores in the shared
 * preferences file "smarter_alarm_preferences". Tapping the authorize preference calls
 * gotAccount(false). That method matches the saved account name against the device's "com.google"
 * accounts, or else shows the account picker. For the chosen account, gotAccount(manager, account)
 * requests a token on a worker thread, then on the UI thread either launches the system's grant
 * screen, whose result comes back through onActivityResult, or stores the token via
 * authenticatedClientLogin. onStart reads the stored token to set the summary, the options menu
 * removes it, and handleException restarts the flow on a 401 or 403 response.
 */
package com.zenderel.android.smarteralarm.activities;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.zenderel.android.AccountManagerWrapper;
import com.zenderel.android.AccountWrapper;
import com.zenderel.android.smarteralarmfull.R;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;

import java.io.IOException;

public class TasksPreferences extends PreferenceActivity {		
	public static final String KEY_TASKS = "tasks";
	public static final String KEY_DUE_TODAY_TASKS = "due_today_tasks";
	public static final String KEY_DETAILED_TASKS = "detailed_tasks";
	public static final String KEY_COMPLETED_TASKS = "completed_tasks";
	public static final String KEY_DEFAULT_TASK_LIST_ONLY = "default_task_list_only";
	public static final String KEY_GOOGLE_AUTHORIZE = "google_authorize";
	
	public static final String API_KEY = "YOUR_API_KEY";
	
	private static final int REQUEST_AUTHENTICATE_ACTIVITY_REQUEST_CODE = 0;
	
	public static final int GOOGLE_CLEAR_ID = Menu.FIRST;
	private static final int DIALOG_ACCOUNTS = 0;

	private AlertDialog mGoogleAlert;
	private AlertDialog mAccountDialog;
	private PreferenceManager preferenceManager;
	
	private Preference googleAuthPreference;
	private CheckBoxPreference defaultTaskListOnlyPreference;

	private CheckBoxPreference completedTasksPreference;
	private CheckBoxPreference mDetailedTasksInformationPreference;
	private CheckBoxPreference mDueTodayTasksPreference;
	
	/**
	 * Last token received by this activity instance, kept so gotAccount(true) can invalidate it;
	 * it stays null after a restart until a new token arrives, since it is never loaded from
	 * preferences.
	 */
	private String mAuthToken;
	
	@Override
	public void onCreate(Bundle icicle) {
	    // Window features must be requested before any content is added, so this comes before
	    // super.onCreate and addPreferencesFromResource.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(icicle);
		
		preferenceManager = getPreferenceManager();
		// Set before addPreferencesFromResource so the checkboxes read and write this named file
		// rather than the default preferences file.
		preferenceManager.setSharedPreferencesName("smarter_alarm_preferences");
	    
		addPreferencesFromResource(R.layout.tasks_preferences);
		
		setupViews();

		mDetailedTasksInformationPreference =
			(CheckBoxPreference) findPreference(
				KEY_DETAILED_TASKS);
		completedTasksPreference =
			(CheckBoxPreference) findPreference(
				KEY_COMPLETED_TASKS);

		defaultTaskListOnlyPreference =
			(CheckBoxPreference) findPreference(
				KEY_DEFAULT_TASK_LIST_ONLY);
		
		mDueTodayTasksPreference =
			(CheckBoxPreference) findPreference(
				KEY_DUE_TODAY_TASKS);

		googleAuthPreference = findPreference(KEY_GOOGLE_AUTHORIZE);
		googleAuthPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				gotAccount(false);
				return true;
			}
		});

		// The account manager APIs used here need API level 5 (ECLAIR), so older devices get a
		// non-cancelable alert whose OK button closes the screen.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.tasks_not_available);
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setMessage(R.string.tasks_not_available_message);
			alert.setCancelable(false);
			alert.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			alert.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					finish();
				}
			});
			alert.show();
		}
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
	    	// Only the presence of a stored token counts as authorized; whether the token is still
	    	// valid is not checked here.
	    	final String authToken = preferenceManager.getSharedPreferences().getString("google_auth_token", null);
    		if (authToken != null) {
    			googleAuthPreference.setSummary(R.string.google_tasks_authorized);
    		} else {
    	    	googleAuthPreference.setSummary(
    	    			R.string.google_tasks_not_authorized);
	    		
    	    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle(R.string.google_tasks_required);
				alert.setIcon(android.R.drawable.ic_dialog_info);
				alert.setMessage(R.string.google_tasks_required_message);
				alert.setCancelable(false);
				alert.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {}
				});
				
				// Dismisses the alert from an earlier onStart so that returning to the screen
				// without a token does not stack dialogs.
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
    	
    	// Reached after the grant screen launched by gotAccount(manager, account): on success the
    	// token request is repeated through the saved account name, otherwise the picker is shown
    	// again.
    	switch (requestCode) {
    		case REQUEST_AUTHENTICATE_ACTIVITY_REQUEST_CODE:
    			if (resultCode == RESULT_OK) {
    				gotAccount(false);
    			} else {
    				showDialog(DIALOG_ACCOUNTS);
    			}
    		break;
    	}
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_ACCOUNTS:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(getString(R.string.select_google_account));
				
				final AccountManagerWrapper manager = AccountManagerWrapper.get(this);
				
				final AccountWrapper[] accounts = manager.getAccountsByType("com.google");
				
				int size = accounts.length;
				
				final String[] names = new String[size];
				
				for (int i = 0; i < size; i++) {
					names[i] = accounts[i].name;
				}
				
				builder.setItems(names, new DialogInterface.OnClickListener() {
					// which is the tapped row index, and names was filled in the same order as
					// accounts, so accounts[which] is the account the user picked.
					public void onClick(DialogInterface dialog, int which) {
						gotAccount(manager, accounts[which]);
						mAccountDialog.dismiss();
					}
				});
				
				dialog = mAccountDialog = builder.create();
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		// Clearing first rebuilds the menu on each opening, so the remove item appears once
		// instead of once more every time.
		menu.clear();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			menu.add(0, GOOGLE_CLEAR_ID, 0, R.string.remove_google)
			.setIcon(android.R.drawable.ic_menu_delete);
		}
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		Editor editor = preferenceManager.getSharedPreferences().edit();
		
		switch (item.getItemId()) {
			// Invalidates the cached token with the account manager and removes the token and
			// account name from preferences. Because the saved name is now null, the following
			// gotAccount(false) always shows the account picker.
			case GOOGLE_CLEAR_ID:
				String googleAuthToken = preferenceManager.getSharedPreferences().getString("google_auth_token", null);
				AccountManagerWrapper.get(this).invalidateAuthToken("com.google", googleAuthToken);
				editor.putString("google_auth_token", null);
				editor.putString("google_calendar_account_name", null);
				editor.commit();
				gotAccount(false);
				
				googleAuthPreference.setSummary(R.string.google_tasks_not_authorized);

				result = true;
			break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	private void setupViews() {
	}
	
	/**
	 * Requests a token for the device account whose name matches the saved one. If no name is
	 * saved or no account matches, for example after the account was removed, the picker dialog is
	 * shown instead. With tokenExpired true, the last received token is invalidated first so the
	 * account manager issues a fresh one rather than returning the cached one.
	 */
	private void gotAccount(boolean tokenExpired) {
		SharedPreferences settings = preferenceManager.getSharedPreferences();
		String accountName = settings.getString("google_calendar_account_name", null);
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

	private void gotAccount(final AccountManagerWrapper manager, final AccountWrapper account) {
		// The name is saved before the request so that later retries through gotAccount(boolean)
		// find this account.
		Editor editor = preferenceManager.getSharedPreferences().edit();
		editor.putString("google_calendar_account_name", account.name);
		editor.commit();
	    // The token request blocks, so it runs on a new thread; the result is handled through
	    // runOnUiThread because starting activities and touching dialogs must happen on the UI
	    // thread.
	    new Thread() {
			@Override
			public void run() {
				try {
					final Bundle bundle = manager.getAuthTokenResult(
						account, "cl", true);
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								// A KEY_INTENT in the bundle means the user must first grant
								// access on a system screen.
								if (bundle.containsKey(AccountManager.KEY_INTENT)) {
									Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
									int flags = intent.getFlags();
									// NEW_TASK is cleared so the screen starts in this task; an
									// activity launched into a new task cannot return its result
									// to onActivityResult.
									flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
									intent.setFlags(flags);
									startActivityForResult(intent, REQUEST_AUTHENTICATE_ACTIVITY_REQUEST_CODE);
								} else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
									authenticatedClientLogin(
										bundle.getString(AccountManager.KEY_AUTHTOKEN));
								}
							} catch (Exception e) {
								handleException(e);
							}
						}
					});
				} catch (Exception e) {
					handleException(e);
				}
			}
	    }.start();
	}
	
	private void authenticatedClientLogin(String authToken) {
		// Kept in memory for a later invalidation and in preferences for onStart and other
		// readers; the "required" alert is closed if still open before the expiration notice
		// appears.
		mAuthToken = authToken;

		Editor editor = preferenceManager.getSharedPreferences().edit();
		editor.putString("google_auth_token", mAuthToken);
		editor.commit();
		googleAuthPreference.setSummary(R.string.google_tasks_authorized);
		if (mGoogleAlert != null && mGoogleAlert.isShowing()) {
			mGoogleAlert.dismiss();
		}
		authenticated();
	}

	/**
	 * Called when authentication is successful.
	 */
	private void authenticated() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.client_login_expiration_warning);
		alert.setIcon(android.R.drawable.ic_dialog_info);
		alert.setMessage(R.string.client_login_expiration_warning_message);
		alert.setCancelable(true);

		alert.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {}
		});

		alert.show();
	}

	/**
	 * Handle exceptions.
	 */
	private void handleException(Exception e) {
		// Every exception is printed, but logging through Log happens only when the "logging"
		// preference is true. On HTTP 401 or 403 the body is released and gotAccount(true) retries
		// with a fresh token, skipping the logging below.
		e.printStackTrace();
		boolean log = preferenceManager.getSharedPreferences().getBoolean("logging", false);
		if (e instanceof HttpResponseException) {
			HttpResponse response = ((HttpResponseException) e).response;
			int statusCode = response.statusCode;
			try {
				// A body that is logged below is read there, which releases it too.
				if (!log || statusCode == 401 || statusCode == 403) {
					response.ignore();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if (statusCode == 401 || statusCode == 403) {
				gotAccount(true);
				return;
			}
			try {
				if (log) {
					Log.i("exception", response.parseAsString());
				}
			} catch (IOException parseException) {
				parseException.printStackTrace();
			}
		}
		if (log) {
			Log.e("exception", e.getMessage(), e);
		}
	}
}
