// Stand-in for Google Play In-app Billing v3's helper (com.android.vending.billing.util.IabHelper).
// There is no Play Store billing service here: setup reports billing unavailable, so the app stays
// unpaid. Only a test may set nextPurchaseBoughtForTest; then setup succeeds and the next purchase
// flow reports the item bought, which later inventories of the same app run list, as a store does.
// Without that call the inventory is empty.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	/**
	 * Test-only entry point; nothing in the app sets it. When true at startSetup, setup succeeds,
	 * and the next launchPurchaseFlow reports the requested SKU bought and sets it back to false.
	 */
	public static volatile boolean nextPurchaseBoughtForTest;

	/** The purchases let through by a test's call, per app run (its Application). */
	private static final Map<Context, List<Purchase>> bought = Collections.synchronizedMap(new WeakHashMap<Context, List<Purchase>>());

	private final Context app;
	private boolean setupDone;

	/**
	 * The key is ignored, so no purchase signature is ever checked; the Play helper verifies each
	 * purchase's signature with it.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		app = context.getApplicationContext();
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

	/**
	 * Empty, as nothing is ever marked in progress; the Play helper clears its in-progress flag
	 * here.
	 */
	public void flagEndAsync() {
	}

	/**
	 * The listener is called at once; the Play helper instead starts Play's purchase activity and
	 * reports through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: launchPurchaseFlow");
		}
		if (nextPurchaseBoughtForTest) {
			nextPurchaseBoughtForTest = false;
			Purchase purchase = new Purchase(sku);
			bought.computeIfAbsent(app, k -> new CopyOnWriteArrayList<Purchase>()).add(purchase);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase failed: no billing service"), null);
		}
	}

	/** No purchase intent is ever started, so no activity result belongs to the helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Reports on the handler's thread: the inventory of what was bought once set up, a failure otherwise. */
	public void queryInventoryAsync(final OnQueryInventoryFinishedListener listener, Handler handler)
			throws IabAsyncInProgressException {
		final boolean ok = setupDone;
		final Inventory inventory = new Inventory(bought.getOrDefault(app, Collections.<Purchase>emptyList()));
		handler.post(new Runnable() {
			public void run() {
				if (ok) {
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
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
