// Stand-in for the Facebook Android SDK's FacebookError: an error answer from Facebook. It is an
// Error, not an Exception, so callers can catch it next to Exception in one multi-catch.
package com.facebook.android;

public class FacebookError extends Error {

	public FacebookError(String message) {
		super(message);
	}
}
