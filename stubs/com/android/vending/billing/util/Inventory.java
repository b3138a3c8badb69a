// Stand-in for Google Play In-app Billing v3's helper inventory (com.android.vending.billing.util.Inventory):
// the owned purchases, those that the billing stand-in let through in this app run.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	private final List<Purchase> purchases;

	Inventory(List<Purchase> purchases) {
		this.purchases = new ArrayList<Purchase>(purchases);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}
}
