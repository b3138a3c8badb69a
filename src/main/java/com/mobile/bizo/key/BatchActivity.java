/*
 * Wires the Batch SDK into the billing activity. Once `getBatchKey` returns a non-null key, it
 * does the following. It configures Batch on create and forwards start, stop, destroy and
 * new-intent events to Batch. On each start it also installs an automatic-offer listener and
 * restores earlier offers. Promo codes come from `showBatchUnlockDialog` or a direct
 * `unlockWithBatchCodeAsync` call, and the Batch listener routes each outcome to overridable hooks
 * and an optional `UnlockCallback`. A spinner with a fixed dialog id covers the wait. Every
 * lifecycle step is gated by `isBatchEnabled`, so without an overridden key the class never
 * touches Batch.
 */
package com.mobile.bizo.key;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.batch.android.Batch;
import com.batch.android.BatchCodeListener;
import com.batch.android.BatchRestoreListener;
import com.batch.android.BatchUnlockListener;
import com.batch.android.CodeErrorInfo;
import com.batch.android.CodeErrorInfoType;
import com.batch.android.Config;
import com.batch.android.FailReason;
import com.batch.android.Feature;
import com.batch.android.Offer;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.billing.BillingActivity;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;

import java.util.List;

public abstract class BatchActivity extends BillingActivity {

    /**
     * Called when a redeemed promo code was already consumed and its features
     * must be restored.
     * 
     * Default implementation restores Batch offers.
     * 
     */
    protected void onBatchFeatureRestoreNeeded() {
        // Goes through the shared `restoreListener`, so each restored feature reaches
        // `onBatchFeatureUnlocked` with `isRestored` set to true.
        restoreBatchOffers();
    }

    /**
     * Called when some feature is unlocked or restored.
     * 
     * @param featureName
     *            - Reference of the unlocked feature.
     * @param isRestored
     *            - Indicate if the feature is simply restored or really
     *            unlocked.
     */
    protected void onBatchFeatureUnlocked(String featureName, boolean isRestored) {
        // Nothing is granted here; the base only reports the feature through `showToastOnUI`.
        // Granting must happen in an override, and because restores repeat on every start, that
        // override should tolerate the same feature arriving more than once.
        showToastOnUI(getString(R.string.batch_feature_unlocked) + " featureName=" + featureName + ", " +
                "restored=" + isRestored);
    }

    /**
     * Called when entered promo code is invalid. Perhaps the key was invalid or
     * a mismatch between the device and the key occurred.
     */
    protected void onBatchKeyError() {
        showToastOnUI(getString(R.string.batch_key_error));
    }

    /**
     * Called when some Internet connection error occurred. Perhaps the device
     * is not connected Internet and is unable to verify the key.
     */
    protected void onBatchConnectionError() {
        showToastOnUI(getString(R.string.batch_connection_error));
    }

    /**
     * Called when some server error occurred. Perhaps the server wasn't
     * responsive or provided invalid answer.
     */
    protected void onBatchServerError() {
        showToastOnUI(getString(R.string.batch_server_error));
    }

    /**
     * Returns your Batch key.</br>
     * Default implementation returns null.</br>
     * Must be overridden to make Batch work.
     * 
     * @return Your Batch API Key
     */
    protected String getBatchKey() {
        return null;
    }

    /**
     * Returns string message shown in progress dialog while Batch is verifying
     * your key.
     * 
     * @return Message shown in Batch progress dialog.
     */
    protected String getBatchVeryfingMessage() {
        return getString(R.string.batch_verifying);
    }

    /**
     * Returns if Batch restore is needed.</br>
     * Default implementation: returns true.</br>
     * By default all Batch offers are restored in onStart().
     */
    protected boolean isBatchRestoreNeeded() {
        return true;
    }

    /**
     * Check if Batch is enabled.</br>
     * Default implementation checks only if Batch key is not null value. This
     * method may be overridden.
     * 
     * @return If Batch is enabled.
     */
    protected boolean isBatchEnabled() {
        // Every lifecycle override checks this, so returning null from `getBatchKey` skips
        // configuration, listeners, restores and Batch lifecycle calls entirely.
        return getBatchKey() != null;
    }

    /**
     * Shared by three paths: automatic offers and redeemed codes pass false, restores pass true.
     * An empty feature list produces no callback.
     */
    private void handleUnlockedFeatures(List<Feature> features, boolean isRestore) {
        for (Feature feature : features) {
            onBatchFeatureUnlocked(feature.getReference(), isRestore);
        }
    }

    /**
     * `dismissDialog` throws when no dialog with this id was ever shown. The throwable is
     * swallowed so a Batch reply that comes after the dialog is gone cannot crash the activity.
     */
    private void hideBatchVeryfingDialog() {
        try {
            dismissDialog(BATCH_VERIFYING_UNLOCK_DIALOG_ID);
        } catch (Throwable t) {
            // dialog may not be shown
        }
    }

    /**
     * Maps a failure to one hook. `NETWORK_ERROR` goes to the connection hook, `INVALID_CODE` or
     * `MISMATCH_CONDITIONS` go to the key hook, and every other reason falls to the server hook.
     * It runs only when no `UnlockCallback` claimed the failure.
     */
    protected void handleBatchError(FailReason reason) {
        if (reason == FailReason.NETWORK_ERROR) {
            onBatchConnectionError();
        } else if (reason == FailReason.INVALID_CODE || reason == FailReason.MISMATCH_CONDITIONS) {
            onBatchKeyError();
        } else {
            onBatchServerError();
        }
    }

    /**
     * Lets a caller of `unlockWithBatchCodeAsync` observe each outcome. `onRestoreNeeded` and
     * `onUnlockSuccess` run after the activity's own hooks. `onUnlockFailed` runs before
     * `handleBatchError` and can suppress it.
     */
    public interface UnlockCallback {
        /**
         * Called when some promo code was already used and must be restored.
         * 
         * @param code
         *            Already used promo code
         */
        void onRestoreNeeded(String code);

        /**
         * Called when some promo code was unable to unlock Batch offer.
         * 
         * @param code
         *            Failed promo code
         * @param reason
         *            Exact reason why promo code has failed
         * @return true if the error was handled and default error handling
         *         should be skipped.
         */
        boolean onUnlockFailed(String code, FailReason reason);

        /**
         * Called when promo code was unlocked properly.
         * 
         * @see BatchActivity#unlockWithBatchCodeAsync(String,boolean,UnlockCallback)
         * 
         * @param code
         *            Unlocked promo code
         */
        void onUnlockSuccess(String code);
    }

    /**
     * The one id tying `showDialog`, `onCreateDialog` and `dismissDialog` together; subclasses
     * must not give another managed dialog the same value.
     */
    protected static final int BATCH_VERIFYING_UNLOCK_DIALOG_ID = 1723948106;

    /**
     * Reassigned whenever `onCreateDialog` builds the spinner; it is only read there.
     */
    private ProgressDialog verifyingUnlockKeyDialog;

    /**
     * One listener serves every restore. Failures are only logged and reach no user-facing hook,
     * while successes are fed to `handleUnlockedFeatures` as restores.
     */
    private BatchRestoreListener restoreListener = new BatchRestoreListener() {

        @Override
        public void onRestoreFailed(FailReason reason) {
            Log.i("batch", "onRestoreFailed with reason: " + reason);
        }

        @Override
        public void onRestoreSucceed(List<Feature> features) {
            Log.i("batch", "onRestoreSucceed");
            handleUnlockedFeatures(features, true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isBatchEnabled()) {
            // Set during create, so the key is in place before `onStart` calls `Batch.onStart`.
            Batch.setConfig(new Config(getBatchKey()));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // The activity creates a managed dialog once per id and then reuses it, so the message
        // from `getBatchVeryfingMessage` is read only at first creation. The spinner cannot be
        // cancelled by the user; only `hideBatchVeryfingDialog` removes it.
        if (id == BATCH_VERIFYING_UNLOCK_DIALOG_ID) {
            verifyingUnlockKeyDialog = new ProgressDialog(this);
            verifyingUnlockKeyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            verifyingUnlockKeyDialog.setCanceledOnTouchOutside(false);
            verifyingUnlockKeyDialog.setCancelable(false);
            verifyingUnlockKeyDialog.setIndeterminate(true);
            verifyingUnlockKeyDialog.setMessage(getBatchVeryfingMessage());
            return verifyingUnlockKeyDialog;
        }

        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onDestroy() {
        if (isBatchEnabled()) {
            // Batch is told about stop and destroy before the superclass, and about start after
            // it, so Batch runs inside the activity's live span.
            Batch.onDestroy(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (isBatchEnabled()) {
            Batch.onNewIntent(this, intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (isBatchEnabled()) {
            // Installed before `Batch.onStart` so an automatic offer delivered as Batch starts
            // already has a receiver. A fresh listener replaces the old one on every start.
            Batch.Unlock.setUnlockListener(new BatchUnlockListener() {

                @Override
                public void onRedeemAutomaticOffer(Offer offer) {
                    Log.i("batch", "onRedeemAutomaticOffer");
                    handleUnlockedFeatures(offer.getFeatures(), false);
                }
            });

            Batch.onStart(this);

            // With the default true, every start re-delivers all previously unlocked features to
            // `onBatchFeatureUnlocked` with `isRestored` true.
            if (isBatchRestoreNeeded()) {
                restoreBatchOffers();
            }
        }
    }

    @Override
    protected void onStop() {
        if (isBatchEnabled()) {
            Batch.onStop(this);
        }
        super.onStop();
    }

    /**
     * Restore all Batch offers.
     */
    protected void restoreBatchOffers() {
        restoreBatchOffers(restoreListener);
    }

    /**
     * Shows Batch unlock dialog.</br>
     * If there are no parameters, it can look like this:
     * 
     * <pre>
     * showBatchUnlockDialog(true, null);
     * </pre>
     * 
     * @param showVerifyingDialog
     *            Have Batch to show dialog while key will be verified.
     * @param callback
     *            Callback called after Batch API call ends with result.
     */
    public synchronized void showBatchUnlockDialog(final boolean showVerifyingDialog, final UnlockCallback callback) {
        // A bare `EditText` is the dialog's only input. The positive button dismisses the dialog
        // automatically and forwards whatever was typed, even an empty string, leaving validation
        // to Batch.
        final EditText input = new EditText(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.batch_unlock_title)
                .setMessage(R.string.batch_unlock_message)
                .setView(input)
                .setPositiveButton(R.string.batch_unlock_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String code = input.getText().toString();

                        // Defensive only: an empty field yields an empty string, which is still
                        // sent on.
                        if (code == null) {
                            code = "";
                        }

                        unlockWithBatchCodeAsync(code, showVerifyingDialog, callback);
                    }
                })
                .setNegativeButton(R.string.batch_unlock_cancel, null);

        AlertDialog alert = builder.create();
        alert.show();

        // Called after `show` because an alert dialog's buttons exist only once it has been shown.
        Util.fixAlertDialogButtonsPosition(alert);
    }

    /**
     * Unlocks Batch offer with promo code.
     * 
     * It runs Batch unlock action asynchronously and callback can be null. In
     * this case,
     * {@link UnlockCallback#onUnlockFailed(String,FailReason)} and
     * {@link UnlockCallback#onUnlockSuccess(String)} won't be called.
     * 
     * @param code
     *            Promo code to unlock
     * @param showVerifyingDialog
     *            Have Batch to show dialog while key will be verified.
     * @param callback
     *            Callback called after Batch API call ends with result.
     * 
     * @see UnlockCallback#onUnlockFailed(String,FailReason)
     * @see UnlockCallback#onUnlockSuccess(String)
     */
    public void unlockWithBatchCodeAsync(final String code, final boolean showVerifyingDialog,
            final UnlockCallback callback) {
        // Shown before the request. Both listener methods hide it again at their end when this
        // flag is true, so it stays up while hooks and callbacks run.
        if (showVerifyingDialog) {
            showDialog(BATCH_VERIFYING_UNLOCK_DIALOG_ID);
        }

        Batch.Unlock.redeemCode(code, new BatchCodeListener() {

            @Override
            public void onRedeemCodeFailed(String code, FailReason reason, CodeErrorInfo errorInfo) {
                // An already consumed code is not treated as an error. For example, a code
                // redeemed earlier yields `INVALID_CODE` with `ALREADY_CONSUMED`, which triggers
                // `onBatchFeatureRestoreNeeded` (by default a full restore) and `onRestoreNeeded`,
                // and no error hook runs.
                if (reason == FailReason.INVALID_CODE && errorInfo != null &&
                        errorInfo.getType() == CodeErrorInfoType.ALREADY_CONSUMED) {
                    onBatchFeatureRestoreNeeded();

                    if (callback != null) {
                        callback.onRestoreNeeded(code);
                    }
                } else {
                    // Stays false with a null callback, so the default error hook runs whenever no
                    // callback returned true.
                    boolean ackByCallback = false;

                    if (callback != null) {
                        ackByCallback = callback.onUnlockFailed(code, reason);
                    }

                    if (!ackByCallback) {
                        handleBatchError(reason);
                    }
                }
                if (showVerifyingDialog) {
                    hideBatchVeryfingDialog();
                }
            }

            @Override
            public void onRedeemCodeSuccess(String code, Offer offer) {
                Log.i("batch", "onRedeemCodeSuccess");

                // Unlock features
                handleUnlockedFeatures(offer.getFeatures(), false);

                if (callback != null) {
                    callback.onUnlockSuccess(code);
                }
                if (showVerifyingDialog) {
                    hideBatchVeryfingDialog();
                }
            }
        });
    }

    /**
     * `Batch.Unlock.restore` replies asynchronously, through `listener` only.
     */
    private void restoreBatchOffers(BatchRestoreListener listener) {
        Batch.Unlock.restore(listener);
    }
}
