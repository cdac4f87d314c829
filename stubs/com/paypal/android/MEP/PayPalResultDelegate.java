// Stand-in for the PayPal Mobile Payments Library's PayPalResultDelegate (billing): the result
// callbacks of a checkout.
package com.paypal.android.MEP;

public interface PayPalResultDelegate {

	public void onPaymentSucceeded(String payKey, String paymentStatus);

	public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage);

	public void onPaymentCanceled(String paymentStatus);
}
