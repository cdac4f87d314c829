// Stand-in for the PayPal Mobile Payments Library's PayPal class (billing): no payment ever
// completes here; checkout() returns an Intent for PayPalActivity, which answers unpaid.
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

	private static PayPal sInstance;

	public static PayPal getInstance() {
		return sInstance;
	}

	public static PayPal initWithAppID(Context context, String appId, int server) {
		sInstance = new PayPal();
		return sInstance;
	}

	public boolean isLibraryInitialized() {
		return true;
	}

	public void setLanguage(String language) {
	}

	public void setFeesPayer(int feesPayer) {
	}

	public void setShippingEnabled(boolean shippingEnabled) {
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
	}

	public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
		return new CheckoutButton(context);
	}

	/** No payment completes here, so the result delegate is never told of one. */
	public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate resultDelegate) {
		return new Intent(context, PayPalActivity.class);
	}
}
