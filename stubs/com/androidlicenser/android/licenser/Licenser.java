// Stand-in for the AndroidLicenser client library's Licenser (licence server): the server can't
// be had here, so it always refuses; answers reach the LicenserResponseHandler on the main thread.
package com.androidlicenser.android.licenser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Licenser {

	private LicenserResponseHandler mResponseHandler;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public Licenser(Context context, String appId, LicenserResponseHandler responseHandler) {
		mResponseHandler = responseHandler;
	}

	public void license() {
		mHandler.post(new Runnable() {
			public void run() {
				mResponseHandler.licenseCheckResult(false, "No licence found");
			}
		});
	}

	public void createLicense(String key) {
		mHandler.post(new Runnable() {
			public void run() {
				mResponseHandler.createLicenseResult(false, false);
			}
		});
	}

	/** No purchase can be made here, so nothing is opened. */
	public void purchaseAppActivity() {
	}
}
