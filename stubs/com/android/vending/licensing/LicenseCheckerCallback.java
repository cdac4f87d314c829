// Stand-in for the Android Market licensing library's LicenseCheckerCallback: the answers of a
// licence check.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	public void allow();

	public void dontAllow();

	public void applicationError(ApplicationErrorCode errorCode);

	/** No caller names a code, and the stand-in LicenseChecker never reports one. */
	public enum ApplicationErrorCode {
	}
}
