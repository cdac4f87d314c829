/*
 * Receives the Licenser's two callbacks for the other-settings screen. A licence check only
 * removes the licensing entry when the result is valid. An activation stores its result as
 * "activated" in "smarter_alarm_preferences" and closes the licence dialog. It then shows either a
 * thanks dialog or an error dialog that offers two ways to buy.
 */
package com.zenderel.android.smarteralarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.androidlicenser.android.licenser.Licenser;
import com.androidlicenser.android.licenser.LicenserResponseHandler;
import com.zenderel.android.smarteralarm.activities.OtherPreferences;
import com.zenderel.android.smarteralarmfull.R;

/**
 * Answers the Licenser of the other settings screen: stores the activation outcome and removes the
 * licensing entry once the licence is valid.
 */
public class OPFullLicenserResponseHandler extends LicenserResponseHandler {

	private OtherPreferences mContext = null;

	public OPFullLicenserResponseHandler(OtherPreferences c) {
		this.mContext = c;
	}

	@Override
	protected void licenseCheckResult(boolean valid, String message) {
		// An invalid licence keeps the licensing entry, where the user can enter a key.
		if (valid) {
			mContext.removeLicensingPreference();
		}
	}

	@Override
	protected void createLicenseResult(boolean valid, boolean existing) {
		// Mode 0 is private mode, the same file the preference screens use.
		SharedPreferences settings = mContext.getSharedPreferences("smarter_alarm_preferences", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("activated", valid);
		editor.commit();
		// The progress dialog is closed before the result dialog is built, so the two never
		// overlap.
		mContext.dismissLicenseDialog();
		if (valid) {
			mContext.removeLicensingPreference();
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		// The error dialog is shown only when activation failed and no existing licence was
		// reported; every other case shows the thanks dialog.
		if (valid == false && existing == false) {
			alert.setTitle(R.string.licensing_error);
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setMessage(R.string.activation_error);
			alert.setPositiveButton(mContext.getResources().getString(R.string.buy_through_market), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Opens the app's store page through the market: scheme.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zenderel.android.smarteralarmfull"));
					mContext.startActivity(i);
				}
			});
			alert.setNegativeButton(mContext.getResources().getString(R.string.buy_through_developer), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Licenser licenser = mContext.getLicenser();
					// getLicenser can return null, and then this button does nothing.
					if (licenser != null) {
						licenser.purchaseAppActivity();
					}
				}
			});
		} else {
			alert.setTitle(R.string.activated);
			alert.setIcon(android.R.drawable.ic_dialog_info);
			alert.setMessage(R.string.purchase_thanks);
			alert.setNegativeButton(mContext.getResources().getString(R.string.ok), null);
		}
		alert.show();
	}
}
