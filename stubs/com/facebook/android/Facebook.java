// Stand-in for the Facebook Android SDK's Facebook class: no sign-in can be had here, so authorize()
// always reports failure; request() does a real GET of GRAPH_BASE_URL + path with the access token.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public class Facebook {

	/** Base address of the Graph API; a test may point it at a local server. */
	public static String GRAPH_BASE_URL = "https://graph.facebook.com/";

	private String mAccessToken;
	private long mAccessExpires;
	private DialogListener mAuthorizeListener;

	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	public Facebook(String appId) {
	}

	public void setAuthorizeListener(DialogListener listener) {
		mAuthorizeListener = listener;
	}

	public void authorize(Activity activity, String[] permissions) {
		mAuthorizeListener.onError(new DialogError("Facebook sign-in is not available"));
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath) throws IOException {
		Bundle params = new Bundle();
		if (mAccessToken != null) {
			params.putString("access_token", mAccessToken);
		}
		return Util.openUrl(GRAPH_BASE_URL + graphPath, "GET", params);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long accessExpires) {
		mAccessExpires = accessExpires;
	}
}
