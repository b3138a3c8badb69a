// Stand-in for Google Play In-app Billing v3's helper inventory (com.android.vending.billing.util.Inventory):
// the owned purchases; the billing stand-in never fills it, so it is empty.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>();
	}
}
