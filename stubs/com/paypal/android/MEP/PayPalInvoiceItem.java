// Stand-in for the PayPal Mobile Payments Library's PayPalInvoiceItem (billing): no payment is
// ever made, so the values are dropped.
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalInvoiceItem {

	public void setName(String name) {
	}

	public void setID(String id) {
	}

	public void setTotalPrice(BigDecimal totalPrice) {
	}

	public void setUnitPrice(BigDecimal unitPrice) {
	}

	public void setQuantity(int quantity) {
	}
}
