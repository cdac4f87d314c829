package com.zenderel.android.smarteralarm;

import com.androidlicenser.android.licenser.LicenserResponseHandler;
import com.zenderel.android.smarteralarm.activities.OtherPreferences;

public class OPFullLicenserResponseHandler extends LicenserResponseHandler {

	private OtherPreferences mContext = null;

	public OPFullLicenserResponseHandler(OtherPreferences c) {
		this.mContext = c;
	}

	@Override
	protected void licenseCheckResult(boolean valid, String message) {
	}

	@Override
	protected void createLicenseResult(boolean valid, boolean existing) {
	}
}
