/*
 * Forwards payment outcomes from the payment library's result callback to the preferences
 * activity. A success marks the purchase as made, a failure shows an error whatever its status or
 * error details, and a cancel does nothing.
 */
package com.zenderel.android.smarteralarm;

import com.zenderel.android.smarteralarm.activities.AlarmPreferences;
import com.paypal.android.MEP.PayPalResultDelegate;

public class AlarmPreferencesResultDelegate implements PayPalResultDelegate {
	private AlarmPreferences mAlarmPreferences;

	public AlarmPreferencesResultDelegate(AlarmPreferences alarmPreferences) {
		mAlarmPreferences = alarmPreferences;
	}

	@Override
	public void onPaymentCanceled(String paymentStatus) {
	}

	@Override
	public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage) {
		mAlarmPreferences.showPurcasedFailed();
	}

	@Override
	public void onPaymentSucceeded(String payKey, String paymentStatus) {
		mAlarmPreferences.setPaypalPurchased();
	}
}
