/*
 * Keeps one AppLovin interstitial preloaded and shows it on demand. loadAd starts a request only
 * when no ad is held and none is in flight. The received ad is stored until it is shown. When the
 * shown ad is hidden the slot is cleared and the next load starts at once. The callback given to
 * showFullscreenAd is kept as pendingCallback and is also told about later load failures. After
 * onDestroy drops the context, loadAd does nothing.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

public class AppLovinInterstitialManager extends AbstractAdManager {
	protected Context context;
	protected AdCallback pendingCallback;
	protected boolean isLoading;

	protected AppLovinAd loadedAd;

	public AppLovinInterstitialManager(Context context) {
		this.context = context;
		loadAd();
	}

	@Override
	public boolean isAdReady() {
		return loadedAd != null;
	}

	@Override
	public boolean loadAd() {
		// Example: with an ad already held or a request pending, this returns false and starts
		// nothing.
		if (loadedAd == null && !isLoading && context != null) {
			isLoading = true;
			AppLovinSdk sdk = AppLovinSdk.getInstance(context);
			sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
				@Override
				public void adReceived(AppLovinAd appLovinAd) {
					isLoading = false;
					loadedAd = appLovinAd;
					onAdLoaded();
				}

				@Override
				public void failedToReceiveAd(int errorCode) {
					isLoading = false;
					loadedAd = null;
					if (pendingCallback != null) {
						pendingCallback.onAdFailedToLoad(AppLovinInterstitialManager.this);
					}
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		context = null;
		loadedAd = null;
		super.onDestroy();
	}

	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}

	@Override
	public boolean showFullscreenAd(final AdCallback adCallback) {
		// Disabled ads are checked before readiness. When no ad is ready, the caller gets
		// onAdFailedToLoad at once and a new load is started.
		if (!isAdsEnabled()) {
			if (adCallback != null) {
				adCallback.onAdsDisabled(this);
			}
			return false;
		}
		if (!isAdReady()) {
			if (adCallback != null) {
				adCallback.onAdFailedToLoad(this);
			}
			if (!isLoading) {
				loadAd();
			}
			return false;
		}
		pendingCallback = adCallback;
		AppLovinInterstitialAdDialog interstitialAdDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context);
		interstitialAdDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
			@Override
			public void adDisplayed(AppLovinAd appLovinAd) {
				if (adCallback != null) {
					adCallback.onAdOpened(AppLovinInterstitialManager.this);
				}
			}

			@Override
			public void adHidden(AppLovinAd appLovinAd) {
				// loadedAd must be cleared before loadAd, which refuses to start while an ad is
				// held.
				isLoading = false;
				loadedAd = null;
				if (adCallback != null) {
					adCallback.onAdClosed(AppLovinInterstitialManager.this);
				}
				loadAd();
			}
		});
		interstitialAdDialog.showAndRender(loadedAd);
		return true;
	}
}
