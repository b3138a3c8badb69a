/*
 * The contract the managers in this package share: check readiness, request a load, and show with
 * or without a callback.
 */
package com.mobile.bizo.ads;

/**
 * One source of fullscreen ads, as handed to an AdCallback.
 */
public interface IAdManager {
	boolean isAdReady();

	/**
	 * Returns false when no load was started, e.g. because one is already running or ads are
	 * disabled.
	 */
	boolean loadAd();

	boolean showFullscreenAd();

	/**
	 * Returns true when an ad is being shown; the callback then hears when it opens and closes.
	 * Otherwise the callback hears onAdsDisabled or onAdFailedToLoad.
	 */
	boolean showFullscreenAd(AdCallback callback);
}
