/*
 * Drives licence activation for the activity in two callbacks. On a failed licence check it shows
 * a dialog where the user enters a key. Its button passes the key to the activity's
 * `createLicense` and opens a spinner that cannot be cancelled. When creation completes,
 * `createLicenseResult` stores the outcome, shows a result alert, closes the entry dialog on
 * success and dismisses the spinner. The dialog fields are set in the first callback and its
 * button handler, and read in the second callback.
 */
package com.zenderel.android.smarteralarm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.androidlicenser.android.licenser.Licenser;
import com.androidlicenser.android.licenser.LicenserResponseHandler;
import com.zenderel.android.smarteralarm.activities.SmarterAlarm;
import com.zenderel.android.smarteralarmfull.R;

public class SAFullLicenserResponseHandler extends LicenserResponseHandler {

	private SmarterAlarm mContext = null;
	private Dialog mLicenseDialog = null;
	private ProgressDialog mLicenseProgressDialog = null;
	private EditText mLicenseKeyText = null;
	
	public SAFullLicenserResponseHandler(SmarterAlarm c) {
		this.mContext = c;
	}
	
	@Override
	protected void licenseCheckResult(boolean valid, String message) {
		// A valid licence shows nothing, and the activity carries on.
		if (!valid) {
			// User has not purchased the app so he needs to run this first and add the licence id so he can use it.
			mLicenseDialog = new Dialog(mContext);
			mLicenseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mLicenseDialog.setContentView(R.layout.license_request);
			mLicenseKeyText = (EditText)mLicenseDialog.findViewById(R.id.license_key_text);
			Button licenseButton = (Button)mLicenseDialog.findViewById(R.id.license_button);
			mLicenseDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancelling the key dialog finishes the activity, so it cannot be used
					// without entering a key.
					mContext.finish();
				}
			});
			licenseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// User has clicked on the activate button so we create a license for him.
					mContext.createLicense(mLicenseKeyText.getText().toString());
					mLicenseProgressDialog = new ProgressDialog(mContext);
					mLicenseProgressDialog.setTitle(R.string.please_wait);
					mLicenseProgressDialog.setMessage(mContext.getString(R.string.activating));
					mLicenseProgressDialog.setCancelable(false);
					mLicenseProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	                mLicenseProgressDialog.setIndeterminate(true);
	                mLicenseProgressDialog.show();
				}
			});

			mLicenseDialog.show();
		}
	}
	
	@Override
	protected void createLicenseResult(boolean valid, boolean existing) {
		// We're done creating the license so we store the result and tell the user whether it worked.
		SharedPreferences settings = mContext.getSharedPreferences("smarter_alarm_preferences", 0);
		SharedPreferences.Editor editor = settings.edit();
		// Stored under "activated" in the private (mode 0) preferences, written synchronously by
		// `commit` before the alert is shown.
		editor.putBoolean("activated", valid);
		editor.commit();
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		
		// This alert cannot be cancelled. Each of its two buttons leaves the activity through
		// `finish`.
		if (valid == false && existing == false) {
			alert.setTitle(R.string.licensing_error);
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setMessage(R.string.activation_error);
			alert.setCancelable(false);
			alert.setPositiveButton(mContext.getResources().getString(R.string.buy_through_market), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zenderel.android.smarteralarmfull"));
					mContext.startActivity(i);
					mContext.finish();
				}
			});	
			alert.setNegativeButton(mContext.getResources().getString(R.string.buy_through_developer), new DialogInterface.OnClickListener() {		
				public void onClick(DialogInterface dialog, int whichButton) {
					Licenser licenser = mContext.getLicenser();
					// When the activity has no licenser, this button only finishes the activity.
					if (licenser != null) {
						licenser.purchaseAppActivity();
					}
					mContext.finish();
				}
			});
		} else {
			// The key dialog is closed only in this branch. In the error branch it stays open
			// beneath the alert until the activity finishes.
			dismissLicenseDialog();
			alert.setTitle(R.string.activated);
			alert.setIcon(android.R.drawable.ic_dialog_info);
			alert.setMessage(R.string.purchase_thanks);
			alert.setCancelable(true);
			alert.setNegativeButton(mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
		}
		
		alert.show();
		
		// Null when no activation was started from the key dialog's button, so there is no spinner
		// to dismiss.
		if (mLicenseProgressDialog != null) {
			mLicenseProgressDialog.dismiss();
		}

	}
	
	private void dismissLicenseDialog() {
		// `isShowing` keeps this from dismissing a dialog that was never shown or is already
		// closed.
		if (mLicenseDialog != null && mLicenseDialog.isShowing()) {
			mLicenseDialog.dismiss();
		}
	}
}
