// Stand-in for the PayPal Mobile Payments Library's CheckoutButton (billing): a plain button.
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {

	public CheckoutButton(Context context) {
		super(context);
	}
}
