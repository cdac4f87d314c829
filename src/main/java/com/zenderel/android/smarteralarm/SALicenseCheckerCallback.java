package com.zenderel.android.smarteralarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.zenderel.android.smarteralarm.activities.SmarterAlarm;
import com.zenderel.android.smarteralarmfull.R;

/**
 * Callback for the Market license check. Only a denial produces UI.
 */
public class SALicenseCheckerCallback implements LicenseCheckerCallback {

	private SmarterAlarm mContext = null;
	
	public SALicenseCheckerCallback(SmarterAlarm c) {
		mContext = c;
	}

	/**
	 * Nothing is done when allowed. The finishing check only returns early.
	 */
	public void allow() {
		if (mContext.isFinishing()) {
			// Don't update UI if Activity is finishing.
			return;
		}
	}

	public void dontAllow() {
		if (mContext.isFinishing()) {
			// Don't update UI if Activity is finishing.
			return;
		}

		// User has not purchased the app so he needs to run this first and add the licence id so he can use it.
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setTitle(R.string.licensing_error);
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setMessage(R.string.android_activation_error);
		// The dialog cannot be cancelled, and both buttons finish the activity, so a denied user
		// can only leave through a purchase path.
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
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.androidlicenser.com/store_fronts/33/buy"));
				mContext.startActivity(i);
				mContext.finish();
			}
		});
		alert.show();
	}

	/**
	 * Errors are ignored: the user is neither blocked nor told.
	 */
	public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
		if (mContext.isFinishing()) {
			// Don't update UI if Activity is finishing.
			return;
		}
	}
}
