/*
 * Wraps one AdMob InterstitialAd: the constructor sets the unit and a listener, then starts the
 * first load. The loading flag keeps at most one request in flight, and the listener clears it on
 * load or failure. showFullscreenAd stores the caller's callback, and the listener then tells it
 * of open, close and failure. Each close triggers the next load, and onDestroy drops the ad so
 * that later loads and shows are refused.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.MediationAdapter;

import java.util.Map;

/**
 * Keeps one AdMob interstitial loaded for the given ad unit and loads the next one after each is
 * closed. The extras map, when given, goes into every request as the mediation networks' extras.
 */
public class AdManager extends AbstractAdManager {
	protected Context context;
	protected String adUnitId;
	protected Map<Class<? extends MediationAdapter>, Bundle> extrasMap;
	protected InterstitialAd interstitialAd;
	/**
	 * True from a started request until the listener reports the ad loaded or failed.
	 */
	protected boolean loading;
	/**
	 * The callback of the last successful show; a failed show leaves the previous one in place.
	 */
	protected AdCallback callback;

	public AdManager(Context context, String adUnitId) {
		this(context, adUnitId, null);
	}

	public AdManager(Context context, String adUnitId, Map<Class<? extends MediationAdapter>, Bundle> extrasMap) {
		this.context = context;
		this.adUnitId = adUnitId;
		this.extrasMap = extrasMap;
		interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId(adUnitId);
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				loading = false;
				AdManager.this.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				loading = false;
				// Only the callback of the last show hears of it; before any show nobody does.
				if (callback != null) {
					callback.onAdFailedToLoad(AdManager.this);
				}
			}

			@Override
			public void onAdOpened() {
				if (callback != null) {
					callback.onAdOpened(AdManager.this);
				}
			}

			@Override
			public void onAdClosed() {
				if (callback != null) {
					callback.onAdClosed(AdManager.this);
				}
				// Preloads the next interstitial so the following show has one ready.
				loadAd();
			}
		});
		loadAd();
	}

	@Override
	public boolean isAdReady() {
		return interstitialAd != null && interstitialAd.isLoaded();
	}

	/**
	 * Nothing is requested while ads are disabled, e.g. in the full version.
	 */
	@Override
	public synchronized boolean loadAd() {
		if (loading || interstitialAd == null || !isAdsEnabled()) {
			return false;
		}
		loading = true;
		AdRequest.Builder requestBuilder = new AdRequest.Builder();
		if (extrasMap != null) {
			for (Map.Entry<Class<? extends MediationAdapter>, Bundle> extras : extrasMap.entrySet()) {
				requestBuilder.addNetworkExtrasBundle(extras.getKey(), extras.getValue());
			}
		}
		interstitialAd.loadAd(requestBuilder.build());
		return true;
	}

	@Override
	public boolean showFullscreenAd(AdCallback callback) {
		if (!canShowAd(callback)) {
			return false;
		}
		this.callback = callback;
		interstitialAd.show();
		return true;
	}

	@Override
	public void onDestroy() {
		// With the ad gone, isAdReady is false and loadAd returns false, so a later show reports
		// onAdFailedToLoad and returns false. A listener event arriving after this reaches no
		// callback.
		interstitialAd = null;
		callback = null;
		super.onDestroy();
	}
}
