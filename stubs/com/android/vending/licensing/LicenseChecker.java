// Stand-in for the Android Market licensing library's LicenseChecker (licence server): the server
// can't be had here, so every check ends in dontAllow(), delivered on the main thread.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

	private Handler mHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, String publicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		mHandler.post(new Runnable() {
			public void run() {
				callback.dontAllow();
			}
		});
	}

	public void onDestroy() {
	}
}
