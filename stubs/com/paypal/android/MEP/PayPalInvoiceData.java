// Stand-in for the PayPal Mobile Payments Library's PayPalInvoiceData (billing): no payment is
// ever made, so tax and shipping are dropped.
package com.paypal.android.MEP;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PayPalInvoiceData {

	private ArrayList<PayPalInvoiceItem> mInvoiceItems = new ArrayList<PayPalInvoiceItem>();

	public void setTax(BigDecimal tax) {
	}

	public void setShipping(BigDecimal shipping) {
	}

	public ArrayList<PayPalInvoiceItem> getInvoiceItems() {
		return mInvoiceItems;
	}
}
