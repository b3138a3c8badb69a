// Stand-in for Google Play In-app Billing v3's helper purchase (com.android.vending.billing.util.Purchase):
// the bought item's SKU.
package com.android.vending.billing.util;

public class Purchase {
	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
