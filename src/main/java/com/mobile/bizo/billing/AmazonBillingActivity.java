/*
 * Hooks for selling through the Amazon Appstore on top of BatchActivity. Subclasses turn the hooks
 * on by returning SKUs and react through the bought and revoked methods.
 */
package com.mobile.bizo.billing;

import com.mobile.bizo.key.BatchActivity;

/**
 * Purchases through the Amazon Appstore for apps installed from it. Amazon's store is a billing
 * service that is not present here: in its place a purchase is answered as billing not supported,
 * and no purchase or revocation is ever reported.
 */
public abstract class AmazonBillingActivity extends BatchActivity {
	protected static final String AMAZON_APPSTORE_PACKAGE = "com.amazon.venezia";

	/**
	 * The SKUs bought through Amazon, or null when the app sells nothing there.
	 */
	protected String[] getAmazonSkus() {
		return null;
	}

	protected boolean isAppFromAmazonAppStore() {
		// The installer name is null for an app that no store installed; equals on the constant
		// then gives false.
		return AMAZON_APPSTORE_PACKAGE.equals(getPackageManager().getInstallerPackageName(getPackageName()));
	}

	protected boolean isAmazonBillingEnabled() {
		// Any non-null array, even an empty one, counts as enabled.
		return getAmazonSkus() != null;
	}

	protected void purchaseAmazonItem(String sku) {
		onBillingNotSupported();
	}

	protected void onAmazonItemBought(String sku, boolean restore) {
	}

	protected void onAmazonItemRevoked(String sku, long revokeTime) {
	}
}
