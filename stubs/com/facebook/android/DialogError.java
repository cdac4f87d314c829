// Stand-in for the Facebook Android SDK's DialogError: a failed sign-in dialog, handed to
// Facebook.DialogListener.onError().
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
