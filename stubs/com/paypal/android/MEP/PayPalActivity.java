// Stand-in for the PayPal Mobile Payments Library's PayPalActivity (billing): it makes no payment
// and ends at once with PayPal's failure result, 2.
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class PayPalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(2);
		finish();
	}
}
