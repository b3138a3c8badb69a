/*
 * Wraps the activity's AdMob RewardedVideoAd the same way AdManager wraps an interstitial. The
 * loading flag allows one request at a time, the shown request's callback receives open, close,
 * failure and reward events, and each close starts a reload. The unit id is passed with every load
 * instead of being set once on the ad.
 */
package com.mobile.bizo.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Keeps one AdMob rewarded video loaded for the given ad unit and loads the next one after each
 * is closed. The reward reaches the show's callback when it is an AdRewardedCallback.
 */
public class AdmobRewardedAdManager extends AbstractAdManager {
	protected Activity activity;
	protected String adUnitId;
	protected RewardedVideoAd rewardedVideoAd;
	protected boolean loading;
	protected AdCallback callback;

	public AdmobRewardedAdManager(Activity activity, String adUnitId) {
		this.activity = activity;
		this.adUnitId = adUnitId;
		// The instance is tied to this activity and released with it in onDestroy.
		rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
		rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
			@Override
			public void onRewardedVideoAdLoaded() {
				loading = false;
				AdmobRewardedAdManager.this.onAdLoaded();
			}

			@Override
			public void onRewardedVideoAdFailedToLoad(int errorCode) {
				loading = false;
				if (callback != null) {
					callback.onAdFailedToLoad(AdmobRewardedAdManager.this);
				}
			}

			@Override
			public void onRewardedVideoAdOpened() {
				if (callback != null) {
					callback.onAdOpened(AdmobRewardedAdManager.this);
				}
			}

			@Override
			public void onRewarded(RewardItem reward) {
				// A plain AdCallback, or null, gets no reward event; instanceof is false for null,
				// so no null check is needed.
				if (callback instanceof AdRewardedCallback) {
					((AdRewardedCallback) callback).onRewardGranted(AdmobRewardedAdManager.this);
				}
			}

			@Override
			public void onRewardedVideoAdClosed() {
				if (callback != null) {
					callback.onAdClosed(AdmobRewardedAdManager.this);
				}
				loadAd();
			}
		});
		loadAd();
	}

	@Override
	public boolean isAdReady() {
		return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
	}

	/**
	 * Nothing is requested while ads are disabled.
	 */
	@Override
	public synchronized boolean loadAd() {
		if (loading || rewardedVideoAd == null || !isAdsEnabled()) {
			return false;
		}
		loading = true;
		rewardedVideoAd.loadAd(adUnitId, new AdRequest.Builder().build());
		return true;
	}

	@Override
	public boolean showFullscreenAd(AdCallback callback) {
		if (!canShowAd(callback)) {
			return false;
		}
		this.callback = callback;
		rewardedVideoAd.show();
		return true;
	}

	@Override
	public void onDestroy() {
		if (rewardedVideoAd != null) {
			// Releases the ad with the activity it was created for, then nulls both so that later
			// loads and shows are refused.
			rewardedVideoAd.destroy(activity);
			rewardedVideoAd = null;
		}
		activity = null;
		callback = null;
		super.onDestroy();
	}
}
