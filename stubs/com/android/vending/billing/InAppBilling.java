/*
 * Stand-in for Google Play's in-app billing service, which cannot be had here. It answers unpaid: it
 * owns no product and refuses every purchase; only a test's own call to own() gives it a product.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

public class InAppBilling {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	private static final List<String> owned = new ArrayList<String>();

	/** The product ids that the user owns. */
	public static List<String> getPurchases() {
		return new ArrayList<String>(owned);
	}

	/** Buys a product: refused here. */
	public static int purchase(String sku) {
		return BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
	}

	/** For tests only. */
	public static void own(String sku) {
		owned.add(sku);
	}
}
