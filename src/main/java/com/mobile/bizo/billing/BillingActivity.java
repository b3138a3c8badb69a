/*
 * Base activity that sets up Google Play in-app billing through IabHelper, records whether setup
 * succeeded, and then restores past purchases on a background thread. initBilling must run before
 * purchaseItem or isPurchaseFlowInProgress, since both use mHelper once billingSupported is true.
 * New and restored purchases both end in onItemBought, whose default shows a toast. Subclasses
 * supply the public key and override the hooks. Activity results go to the helper first and reach
 * super only when the helper does not consume them.
 */
package com.mobile.bizo.billing;

import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.key.KeyActivity;

public abstract class BillingActivity extends KeyActivity {
	protected static final String TAG = "BillingActivity";
	/**
	 * Request code handed to launchPurchaseFlow; the helper recognises the matching result in
	 * onActivityResult.
	 */
	protected static final int BILLING_REQUEST_CODE = 1527;

	/**
	 * This is set only from the setup callback, so it stays false until setup finishes. It gates
	 * purchaseItem and isPurchaseFlowInProgress.
	 */
	protected boolean billingSupported = false;
	protected IabHelper mHelper;

	/**
	 * Setup is asynchronous: billingSupported, the optional restore and onBillingSetupFinished all
	 * happen later in the listener, in that order.
	 */
	protected void initBilling() {
		mHelper = new IabHelper(this, getBillingEncodedPublicKey());
		mHelper.enableDebugLogging(false);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				boolean success = result.isSuccess();

				if (!success) {
					Log.i(TAG, "Problem setting up in-app billing: " + result);
					billingSupported = false;
				} else {
					billingSupported = true;

					if (isBillingRestoreNeeded()) {
						restorePurchasesAsync();
					}
				}

				onBillingSetupFinished(success);
			}
		});
	}

	/**
	 * With the default key this returns false, so subclasses enable billing by overriding
	 * getBillingEncodedPublicKey.
	 */
	protected boolean isBillingEnabled() {
		return getBillingEncodedPublicKey() != null;
	}

	protected String getBillingEncodedPublicKey() {
		return null;
	}
	
	protected boolean isBillingRestoreNeeded() {
		return true;
	}

	protected void onBillingSetupFinished(boolean success) {
	}

	public boolean isPurchaseFlowInProgress() {
		return billingSupported && mHelper.isAsyncInProgress();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// mHelper is null until initBilling runs, so before then results go straight to super.
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (Throwable ex) {
				// ignore
			}
		}
		super.onDestroy();
	}

	public void purchaseItem(String itemId) {
		if (billingSupported) {
			// The call is ignored while another helper operation runs or the activity is
			// finishing; no toast is shown in that case.
			if (!mHelper.isAsyncInProgress() && !isFinishing()) {
				mHelper.flagEndAsync();

				try {
					mHelper.launchPurchaseFlow(BillingActivity.this, itemId, BILLING_REQUEST_CODE, mPurchaseFinishedListener);
				} catch (Throwable th) {
					onLaunchPurchaseException(th);
				}
			}
		} else {
			onBillingNotSupported();
		}
	}

	protected void onLaunchPurchaseException(Throwable th) {
		showToastOnUI(getString(R.string.can_not_launch_purchase_flow_message));
	}

	protected void onBillingNotSupported() {
		showToastOnUI(getString(R.string.billing_service_not_supported));
	}

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (!result.isSuccess()) {
				Log.i(TAG, "Error purchasing: " + result);
				return;
			}

			// A new purchase is reported with restore false; the restore path passes true for each
			// owned item.
			onItemBought(purchase.getSku(), false);
		}
	};

	protected void onItemBought(String itemId, boolean restore) {
		showToastOnUI(getString(R.string.purchase_successfull_message) + " itemId=" + itemId + ", restored=" + restore);
	}

	protected void showToastOnUI(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(BillingActivity.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	protected void restorePurchasesAsync() {
		RestorePurchasesThreadGroup restorePurchasesThreadGroup = new RestorePurchasesThreadGroup("restorePurchasesThreadGroup");

		// When reached from initBilling, this handler is created on the setup callback's thread
		// and passed to the inventory query.
		final Handler restorePurchasesHandler = new Handler();

		new RestorePurchasesThread(restorePurchasesThreadGroup, new Runnable() {
			@Override
			public void run() {
				try {
					mHelper.queryInventoryAsync(new IabHelper.OnQueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							Log.i(TAG, "onQueryInventoryFinished");

							if (result.isSuccess()) {
								onInventoryQueried(inventory);

								// restore purchases
								for (Purchase purchase : inventory.getAllPurchases()) {
									onItemBought(purchase.getSku(), true);
								}
							} else {
								Log.i(TAG, "Failed to query inventory: " + result);
							}
						}
					}, restorePurchasesHandler);
				} catch (IabHelper.IabAsyncInProgressException e) {
					Log.e(TAG, "restorePurchasesAsync failed", e);
				}
			}
		}).start();
	}

	protected void onInventoryQueried(Inventory inventory) {
	}

	private static class RestorePurchasesThread extends Thread {

		public RestorePurchasesThread(ThreadGroup group, Runnable task) {
			super(group, task);
		}
	}

	private static class RestorePurchasesThreadGroup extends ThreadGroup {

		public RestorePurchasesThreadGroup(String name) {
			super(name);
		}

		/**
		 * Exceptions that escape the restore thread are logged here instead of reaching the
		 * default handler.
		 */
		@Override
		public void uncaughtException(Thread t, Throwable th) {
			Log.e(TAG, "restorePurchasesAsync failed with exception: ", th);
		}
	}
}
