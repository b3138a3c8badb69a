/*
 * Base activity for the video-library screens that ties the purchase and unlock flow to ads and
 * dialogs. Billing callbacks from the superclass lead into unlockFeature. It stores the
 * full-version flag and then, on the UI thread, marks pro as used, updates or releases ads and can
 * confirm with a dialog. Lifecycle methods pause, resume and destroy the banner AdView and the
 * unlock banner, and call setupContent from both onCreate and onResume. On start, a pending
 * promotional purchase or an autoloaded example video is handled at most once per instance,
 * guarded by purchaseHandled and GDPR consent. Upgrade dialogs use getPurchaseSku, which picks a
 * promotion, invite, promo-app or full-version SKU.
 */
package com.mobile.bizo.videolibrary;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.invite.InvitesHelper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.AsyncTaskHelper;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.common.LoggerSP;
import com.mobile.bizo.key.KeyModuleTask;
import com.mobile.bizo.promotion.PromotionContentHelper;
import com.mobile.bizo.promotion.PromotionData;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppLibraryActivity {
    /**
     * Dialog id served by onCreateDialog below; showDialog with this id builds the unlock
     * confirmation alert.
     */
    protected static final int UNLOCK_DIALOG_ID = 781293;
    /**
     * Preferences file holding one boolean per option dialog id, read by getDialogEnabled and
     * written by setDialogEnabled.
     */
    protected static final String PREFERENCES_NAME = "dialogPreferences";

    /**
     * Created by loadBannerAdWithListener only in the free version and null otherwise, so every
     * lifecycle use checks it for null first.
     */
    protected AdView adView;
    /**
     * Set by showUpgradeBanner. It is detached on pause and reattached on resume, and released and
     * cleared on destroy or when updateAdVisibility finds the full version.
     */
    protected BannerAdController unlockBanner;
    /**
     * True when onCreate received a saved-state bundle; set before super.onCreate and setupContent
     * run, so both can read it.
     */
    protected boolean wasRestored;

    /**
     * Once true, neither tryPurchasePromotion nor tryShowUsersContent acts again for this activity
     * instance; nothing here resets it.
     */
    protected boolean purchaseHandled;

    public void onContentReady() {

    }

    /**
     * Called from onCreate and again from every onResume, so on first launch it runs twice and
     * implementations must tolerate repeated calls.
     */
    protected abstract void setupContent();

    /**
     * Started from onRequestPermissionsResult for each granted storage-write entry; the task runs
     * on the parallel executor.
     */
    protected void runStoragePermissionTask() {
        AsyncTaskHelper.executeAsyncTaskParallel(new ThumbnailTask(this));
    }

    protected void showUnlockConfirmationDialog() {
        // Any failure while showing the dialog is logged rather than thrown to the caller.
        try {
            showDialog(UNLOCK_DIALOG_ID);
        } catch (Throwable e) {
            Log.e("VideoEditor", "Showing unlock confirmation dialog has failed", e);
        }
    }

    /**
     * The banner is set to GONE in the full version and VISIBLE otherwise. The unlock banner is
     * released and dropped only in the full case, so clearing the flag later does not bring it
     * back.
     */
    protected void updateAdVisibility() {
        boolean fullVersion = UsageManager.isFullVersion(this);
        if (adView != null) {
            adView.setVisibility(fullVersion ? View.GONE : View.VISIBLE);
        }
        if (unlockBanner != null && fullVersion) {
            unlockBanner.detachPlacement();
            unlockBanner.release(this);
            unlockBanner = null;
        }
    }

    /**
     * The trial or paid flag is stored on the calling thread before the UI work is posted, and
     * that work reads UsageManager.isFullVersion through updateAdVisibility. Promo apps are
     * cleared only for a non-silent unlock with promos enabled. The confirmation dialog appears
     * only when silent is false.
     */
    protected void unlockFeature(final boolean silent, boolean trial) {
        // save full version
        if (trial) {
            UsageManager.setTrialFullVersion(this, true);
        } else {
            UsageManager.setPaidFullVersion(this, true);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                getVideoApp().getAppsSharedPreferences().setProUsed(true);

                if (!silent && getVideoApp().isPromoEnabled()) {
                    getVideoApp().getAppsSharedPreferences().clearPromoApps();
                }

                updateAdVisibility();

                if (!silent) {
                    // show message to user
                    showUnlockConfirmationDialog();
                }
            }
        });
    }

    @Override
    protected List<DefaultAppData> createDefaultAdsData() {
        // The superclass receives a single default ad: a market link with the bundled icon and
        // name resources.
        List<DefaultAppData> result = new ArrayList<DefaultAppData>();

        result.add(new DefaultAppData(0, "", AppData.Type.MARKET, "market://details?id=com.example.promo.app",
                R.drawable.default_ad_icon, R.string.default_ad_name));

        return result;
    }

    @Override
    protected String[] getAmazonSkus() {
        // Returns null, not an empty array, when the app has no Amazon SKU.
        String sku = getAmazonSku();
        if (sku != null) {
            return new String[] { sku };
        } else {
            return null;
        }
    }

    @Override
    protected String getBatchKey() {
        return ((VideoLibraryApp) getApplication()).getUnlockKey();
    }

    @Override
    protected String getBillingEncodedPublicKey() {
        return ((VideoLibraryApp) getApplication()).getBillingKey();
    }

    @Override
    protected String getUpgradeToFullVersionBuyMessage(String sku) {
        // The sku argument is not used; the message comes from the application object alone.
        VideoLibraryApp videoApp = getVideoApp();
        return videoApp.getUpgradeMessage(this);
    }

    @Override
    protected boolean isBatchEnabled() {
        return ((VideoLibraryApp) getApplication()).isPurchaseEnabled();
    }

    @Override
    protected boolean isBillingEnabled() {
        return ((VideoLibraryApp) getApplication()).isPurchaseEnabled();
    }

    @Override
    protected boolean isBillingRestoreNeeded() {
        // Purchase restore is requested only for VideoEditor instances, not for other subclasses.
        return this instanceof VideoEditor;
    }

    /**
     * Plays the autoloaded example video at most once. It needs no purchase handled yet, plus GDPR
     * consent where GDPR applies. The autoload state is cleared before playing so it does not fire
     * again, and the method returns true only when a video was launched.
     */
    protected boolean tryShowUsersContent() {
        if (!purchaseHandled && (!isGDPRRequired(this) || isGDPRAccepted(this))) {
            // blocking on handling second purchase attempt at a time
            String usersContentVideoId = UsageManager.getAutoloadExampleVideoId(this);
            if (usersContentVideoId != null) {
                purchaseHandled = true;
                UsageManager.clearAutoloadState(this);
                UsersContentActivity.playVideo(this, usersContentVideoId);
                return true;
            }
        }
        return false;
    }

    /**
     * If a purchase was already handled, the pending pro-buy request is dropped, not kept for
     * later. Otherwise the purchase starts only when billing is supported, using the SKU from
     * getPurchaseSku, and the autoload state is cleared.
     */
    protected boolean tryPurchasePromotion() {
        if (purchaseHandled) {
            // blocking on handling second purchase attempt at a time
            UsageManager.setAutoloadProBuyHandlingNeeded(this, false);
            return false;
        }
        if (UsageManager.isAutoloadProBuyHandlingNeeded(this) && billingSupported) {
            purchaseItem(getPurchaseSku());
            purchaseHandled = true;
            UsageManager.clearAutoloadState(this);
            return true;
        }
        return false;
    }

    protected void checkPendingPurchase() {
        // The promotional purchase takes priority; the example video is tried only when no
        // purchase was started.
        if (!tryPurchasePromotion()) {
            tryShowUsersContent();
        }
    }

    protected String getAmazonSku() {
        return ((VideoLibraryApp) getApplication()).getAmazonSku();
    }

    @Override
    protected boolean handleUnlockError(KeyModuleTask.KeyModuleResult result) {
        return false;
    }

    @Override
    protected void onAmazonItemBought(String sku, boolean trial) {
        final String amazonSku = getAmazonSku();
        // The match ignores case; when getAmazonSku returns null the comparison is false and
        // nothing is unlocked.
        if (sku.equalsIgnoreCase(amazonSku)) {
            unlockFeature(trial, false);
        }
    }

    @Override
    protected void onAmazonItemRevoked(String sku, long revokeTime) {

    }

    @Override
    public void onBackPressed() {
        // Lifecycle events are logged with the concrete subclass's simple name.
        getLogger().log(getClass().getSimpleName() + " onBackPressed");
        super.onBackPressed();
    }

    @Override
    protected void onBatchConnectionError() {
        Toast.makeText(this, R.string.batch_connection_error, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onBatchFeatureRestoreNeeded() {
        // A restore unlocks silently as a paid, non-trial version, so no confirmation dialog
        // appears.
        unlockFeature(true, false);
    }

    @Override
    protected void onBatchFeatureUnlocked(String receipt, boolean trial) {
        final String localUnlockKey = getUnlockKey();

        // Only a receipt equal to the local pro-version key, ignoring case, unlocks; any throwable
        // from the unlock is logged, not rethrown.
        if (localUnlockKey.equalsIgnoreCase(receipt)) {
            try {
                unlockFeature(trial, false);

                Log.i("batch", "onUnlockBought succeeded");
            } catch (Throwable ex) {
                Log.i("batch", "onUnlockBought failed", ex);
            }
        }
    }

    @Override
    protected void onBatchKeyError() {
        Toast.makeText(this, R.string.batch_key_error, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onBatchServerError() {
        Toast.makeText(this, R.string.batch_server_error, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onBillingNotSupported() {
        Toast.makeText(this, R.string.billing_not_supported, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onBillingSetupFinished(boolean result) {
        super.onBillingSetupFinished(result);
        // The promotion check is posted to the UI thread and skipped while GDPR consent is
        // required but not yet given.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isGDPRRequired(BaseActivity.this) && !isGDPRAccepted(BaseActivity.this)) {
                    return;
                }
                tryPurchasePromotion();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        wasRestored = savedInstanceState != null;
        super.onCreate(savedInstanceState);

        getLogger().log(getClass().getSimpleName() + " onCreate");

        // Billing starts only when purchasing is enabled for the app, and before the content is
        // set up.
        if (isBillingEnabled()) {
            initBilling();
        }

        setupContent();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        switch (id) {
            // A plain alert whose OK button only dismisses it; any other id falls through to the
            // superclass.
            case UNLOCK_DIALOG_ID:
                return new AlertDialog.Builder(this).setTitle(R.string.unlock_dialog_title)
                        .setMessage(R.string.unlock_dialog_message)
                        .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id, bundle);
    }

    @Override
    protected void onDestroy() {
        getLogger().log(getClass().getSimpleName() + " onDestroy");
        // The ad and the unlock banner are released before super.onDestroy; the banner field is
        // nulled so later calls see no controller.
        if (adView != null) {
            adView.destroy();
        }
        if (unlockBanner != null) {
            unlockBanner.release(this);
            unlockBanner = null;
        }
        super.onDestroy();
    }

    /**
     * When the app counts as full version but the inventory holds no purchase, the trial flag and the
     * stored full-version flag are cleared. The ads are then made visible again.
     */
    @Override
    protected void onInventoryQueried(final com.android.vending.billing.util.Inventory inventory) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (UsageManager.isFullVersion(BaseActivity.this) && inventory.getAllPurchases().isEmpty()) {
                    UsageManager.setTrialFullVersion(BaseActivity.this, false);
                    resetUnlockState();
                }
            }

        });
    }

    @Override
    protected void onItemBought(String item, boolean trial) {
        unlockFeature(trial, true);
    }

    @Override
    protected void onLaunchPurchaseException(Throwable ex) {
        Toast.makeText(this, R.string.launch_purchase_error, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (adView != null) {
            adView.pause();
        }

        if (unlockBanner != null) {
            // The banner placement is detached while paused and reattached in onResume.
            unlockBanner.detachPlacement();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only indexes present in both arrays are read, so arrays of different lengths cannot
        // overflow. Each granted WRITE_EXTERNAL_STORAGE entry starts the storage task.
        for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                runStoragePermissionTask();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Content is rebuilt on every resume, after super.onResume.
        setupContent();

        if (adView != null) {
            adView.resume();
        }

        if (unlockBanner != null) {
            unlockBanner.attachPlacement();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A placeholder entry is added only when nothing else was saved, so the bundle is never
        // left empty. BaseMusicActivity writes its key before calling this, so its bundles never
        // get the placeholder.
        if (outState.isEmpty()) {
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        }
    }

    @Override
    protected void onStart() {
        getLogger().log(getClass().getSimpleName() + " onStart");
        // Pending purchases are checked before super.onStart. Purchases are restored in the
        // background only when billing is both enabled and supported.
        checkPendingPurchase();
        if (isBillingEnabled() && billingSupported) {
            restorePurchasesAsync();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        getLogger().log(getClass().getSimpleName() + " onStop");
        super.onStop();
    }

    @Override
    protected void onUnlockAllItems() {

    }

    @Override
    protected void onUnlockSomeItems() {

    }

    @Override
    protected void unlockAllItems() {
        unlockFeature(false, false);
    }

    @Override
    protected void unlockSomeItems(List<Integer> data) {

    }

    protected String getUnlockKey() {
        return ((VideoLibraryApp) getApplication()).getProVersionKey();
    }

    protected SharedPreferences getDialogPreferences() {
        // A fixed name, so every BaseActivity subclass shares the same per-dialog flags.
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    protected String getBillingKey() {
        return ((VideoLibraryApp) getApplication()).getUpgradeDialogKey();
    }

    protected LoggerSP getLogger() {
        return ((VideoLibraryApp) getApplication()).getLoggerSp();
    }

    /**
     * The SKU is chosen in this order: an active promotion whose end date is strictly after the
     * current date, then the invite SKU if this user was invited or an invitation of this user was used, then the
     * promo-app SKU while the promo app is active, and finally the full-version SKU.
     */
    protected String getPurchaseSku() {
        PromotionContentHelper promotionContentHelper = getVideoApp().getPromotionContentHelper();
        PromotionData promoData = getVideoApp().getPromotionData();
        if (promotionContentHelper != null && promoData != null && promoData.isActive()
                && promotionContentHelper.getLastTrueTime(this).before(promoData.getEndDate())) {
            return promoData.getSku();
        }

        String promoSku = getVideoApp().getInviteSku();
        // Each step whose SKU or helper is null falls through to the next, ending at the
        // full-version SKU.
        if (promoSku != null) {
            InvitesHelper invitesLib = getVideoApp().getInvitesHelper();
            if (invitesLib != null) {
                if (invitesLib.isInvitationReceived(this) || invitesLib.isConfirmationReceived(this)) {
                    return promoSku;
                }
            }
        }

        promoSku = getVideoApp().getPromoAppSku();
        if (promoSku != null && getVideoApp().getAppsSharedPreferences().isPromoted()) {
            return promoSku;
        }

        return ((VideoLibraryApp) getApplication()).getFullVersionSku();
    }

    protected VideoLibraryApp getVideoApp() {
        return (VideoLibraryApp) getApplication();
    }

    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected boolean isUnlockPending() {
        // True while purchasing is enabled and the app is not yet the full version.
        return isBillingEnabled() && !UsageManager.isFullVersion(getApplicationContext());
    }

    protected void resetUnlockState() {
        // Only the pro-used mark is cleared here before ad visibility is applied again from
        // UsageManager.
        getVideoApp().getAppsSharedPreferences().setProUsed(false);
        updateAdVisibility();
    }

    protected void showUpgradeDialog(boolean showTitle) {
        AppsSharedPreferences.PromoApp promoApp = null;
        if (getVideoApp().isPromoEnabled()) {
            promoApp = getVideoApp().getAppsSharedPreferences().getPromoApp();
        }
        View view = null;
        // With a promo app, a custom view shows the upgrade message, the promo icon and an extra
        // line visible only when showTitle is true. Without one, null is passed as the view.
        if (promoApp != null) {
            view = LayoutInflater.from(this).inflate(R.layout.upgrade_dialog, null, false);
            ((TextView) view.findViewById(R.id.upgrade_dialog_message))
                    .setText(getUpgradeToFullVersionBuyMessage(getPurchaseSku()));

            TextView proVersionBuyLink = view.findViewById(R.id.upgrade_dialog_extra);
            proVersionBuyLink.setText(getString(R.string.upgrade_dialog_extra_message));
            proVersionBuyLink.setVisibility(showTitle ? View.VISIBLE : View.GONE);

            ((ImageView) view.findViewById(R.id.upgrade_dialog_icon)).setImageResource(promoApp.iconResId);
        }
        showUpgradeToFullVersionDialog(getPurchaseSku(), getAmazonSku(), showTitle, true, null, getBillingKey(), view);
    }

    protected void showUpgradeDialogWithMessage(String message, String upgradeToFullVersionBuyMessage,
            DialogInterface.OnClickListener dismissDialogListener) {
        AppsSharedPreferences.PromoApp promoApp = null;
        if (getVideoApp().isPromoEnabled()) {
            promoApp = getVideoApp().getAppsSharedPreferences().getPromoApp();
        }
        // Example: msg "Go pro" and message "No more slots" with no promo app give "Go pro\n\nNo
        // more slots". With a promo app the message goes to the extra line, which is hidden when
        // message is null.
        String msg = getUpgradeToFullVersionBuyMessage(getPurchaseSku());
        View view = null;
        if (promoApp != null) {
            view = LayoutInflater.from(this).inflate(R.layout.upgrade_dialog, null, false);
            ((TextView) view.findViewById(R.id.upgrade_dialog_message)).setText(msg);

            TextView proVersionBuyLink = view.findViewById(R.id.upgrade_dialog_extra);
            proVersionBuyLink.setText(message);
            proVersionBuyLink.setVisibility(message != null ? View.VISIBLE : View.GONE);

            ((ImageView) view.findViewById(R.id.upgrade_dialog_icon)).setImageResource(promoApp.iconResId);
        } else if (message != null) {
            msg = msg + "\n\n" + message;
        }

        showUpgradeToFullVersionDialog(getPurchaseSku(), getAmazonSku(), msg, view, upgradeToFullVersionBuyMessage, dismissDialogListener);
    }

    protected boolean loadBannerAd(String adId, AdSize size, final ViewGroup adParent) {
        // Same banner load, but it never changes the parent's visibility.
        return loadBannerAdWithListener(adId, size, adParent, false);
    }

    /**
     * Creates and attaches a new AdView only in the free version. It returns true once loadAd is
     * issued without throwing and false in the full version. With checkListener set, the parent is
     * hidden on a failed load or in the full version and shown on load, and any listener already
     * on the view is still called first.
     */
    protected boolean loadBannerAdWithListener(String adId, AdSize size, final ViewGroup adParent, boolean checkListener) {
        if (!UsageManager.isFullVersion(this)) {
            adView = new AdView(this);
            adView.setAdSize(size);

            adView.setAdUnitId(adId);
            adParent.addView(adView);

            AdRequest.Builder requestBuilder = new AdRequest.Builder();
            // Where GDPR applies and personalised ads were not accepted, the AdMob "npa" extra set
            // to "1" asks for non-personalised ads.
            if (AppLibraryActivity.isGDPRRequired(this)) {
                if (!AppLibraryActivity.isPersonalizedAdsAccepted(this)) {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }
            }
            final AdRequest request = requestBuilder.build();

            if (checkListener) {
                final AdListener previousListener = adView.getAdListener();
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        if (previousListener != null)
                            previousListener.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        if (previousListener != null)
                            previousListener.onAdFailedToLoad(errorCode);

                        adParent.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        if (previousListener != null)
                            previousListener.onAdLeftApplication();
                    }

                    @Override
                    public void onAdLoaded() {
                        if (previousListener != null)
                            previousListener.onAdLoaded();

                        adParent.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdOpened() {
                        if (previousListener != null)
                            previousListener.onAdOpened();
                    }
                });
            }

            try {
                adView.loadAd(request);
                return true;
            } catch (Exception e) {
                // If loadAd throws, the field is cleared and false is returned.
                adView = null;
                return false;
            }
        } else {
            if (checkListener) {
                adParent.setVisibility(View.GONE);
            }
        }
        return false;
    }

    protected boolean showUpgradeBanner(String placementName, ViewGroup bannerLayout, boolean autoHide) {
        // Returns true only when a banner controller was created; in the full version nothing is
        // created.
        if (!UsageManager.isFullVersion(this)) {
            unlockBanner = new BannerAdController(this, placementName, bannerLayout, autoHide);
            return true;
        }
        return false;
    }

    protected boolean getDialogEnabled(int id) {
        // Each dialog counts as enabled until setDialogEnabled stores false for its id.
        return getDialogPreferences().getBoolean(String.valueOf(id), true);
    }

    protected void setDialogEnabled(int id, boolean enabled) {
        // commit writes synchronously before returning.
        getDialogPreferences().edit().putBoolean(String.valueOf(id), enabled).commit();
    }

    protected Dialog createOptionDialog(final int id, String title, String message,
            DialogInterface.OnClickListener positiveButtonListener, boolean isCancelable) {
        // Ticking the checkbox stores the dialog as disabled, since the stored value is the
        // inverse of the checkbox. The cancel button is added only when isCancelable is true.
        View layout = LayoutInflater.from(this).inflate(R.layout.option_dialog, null);
        ((CheckBox) layout.findViewById(R.id.option_dialog_checkbox))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setDialogEnabled(id, !isChecked);
                    }
                });

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(layout).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.option_dialog_ok, positiveButtonListener);
        if (isCancelable) {
            builder.setNegativeButton(R.string.option_dialog_cancel, null);
        }

        return builder.create();
    }
}
