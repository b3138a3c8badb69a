// Stand-in for Google Play In-app Billing v3's helper (com.android.vending.billing.util.IabHelper).
// There is no Play Store billing service here: setup reports billing unavailable, so the app stays
// unpaid. Only a test may set nextPurchaseBoughtForTest; then setup succeeds and the next purchase
// flow reports the item bought. The inventory is always empty.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	/**
	 * Test-only entry point; nothing in the app sets it. When true at startSetup, setup succeeds,
	 * and the next launchPurchaseFlow reports the requested SKU bought and sets it back to false.
	 */
	public static volatile boolean nextPurchaseBoughtForTest;

	private boolean setupDone;

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** Nothing is logged here. */
	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		setupDone = nextPurchaseBoughtForTest;
		if (setupDone) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
		} else {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public boolean isAsyncInProgress() {
		return false;
	}

	public void flagEndAsync() {
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: launchPurchaseFlow");
		}
		if (nextPurchaseBoughtForTest) {
			nextPurchaseBoughtForTest = false;
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase failed: no billing service"), null);
		}
	}

	/** No purchase intent is ever started, so no activity result belongs to the helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Reports on the handler's thread: an empty inventory once set up, a failure otherwise. */
	public void queryInventoryAsync(final OnQueryInventoryFinishedListener listener, Handler handler)
			throws IabAsyncInProgressException {
		final boolean ok = setupDone;
		handler.post(new Runnable() {
			public void run() {
				if (ok) {
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
				} else {
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper is not set up."), null);
				}
			}
		});
	}

	public void dispose() {
		setupDone = false;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnQueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public static class IabAsyncInProgressException extends Exception {
	}
}
