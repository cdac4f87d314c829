// Stand-in for the AndroidLicenser client library's LicenserResponseHandler: the answers a
// Licenser delivers.
package com.androidlicenser.android.licenser;

public abstract class LicenserResponseHandler {

	protected abstract void licenseCheckResult(boolean valid, String message);

	protected abstract void createLicenseResult(boolean valid, boolean existing);
}
