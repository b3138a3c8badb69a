/*
 * Shows Unity Monetization fullscreen ads for one placement and reports through an AdCallback.
 * Disabled ads and a placement that is not ready each end at once with false and the matching
 * callback; otherwise the placement content is shown, and its start and finish map to opened and
 * closed. Loading is left to the Unity SDK, so loadAd does nothing and returns false, and
 * onDestroy drops the activity reference.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;

import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class UnityAdManager extends AbstractAdManager {

    protected Activity activity;
    protected String placementId;

    public UnityAdManager(Activity activity, String placementId) {
        this.activity = activity;
        this.placementId = placementId;
    }

    @Override
    public boolean isAdReady() {
        return UnityMonetization.isReady(placementId);
    }

    @Override
    public void onDestroy() {
        activity = null;
        super.onDestroy();
    }

    @Override
    public boolean loadAd() {
        return false;
    }

    @Override
    public boolean showFullscreenAd() {
        return showFullscreenAd(null);
    }

    @Override
    public boolean showFullscreenAd(final AdCallback callback) {
        if (!isAdsEnabled()) {
            if (callback != null) {
                callback.onAdsDisabled(this);
            }
            return false;
        }

        if (!isAdReady()) {
            if (callback != null) {
                callback.onAdFailedToLoad(this);
            }
            return false;
        }

        PlacementContent placementContent = UnityMonetization.getPlacementContent(placementId);
        // Only ShowAdPlacementContent is shown; content of any other type is skipped without a
        // callback, while the method still returns true.
        if (placementContent instanceof ShowAdPlacementContent) {
            ((ShowAdPlacementContent) placementContent).show(activity, new IShowAdListener() {
                @Override
                public void onAdFinished(String placementId, UnityAds.FinishState finishState) {
                    if(callback != null) {
                        callback.onAdClosed(UnityAdManager.this);
                    }
                }

                @Override
                public void onAdStarted(String placementId) {
                    if (callback != null) {
                        callback.onAdOpened(UnityAdManager.this);
                    }
                }
            });
        }

        return true;
    }
}
