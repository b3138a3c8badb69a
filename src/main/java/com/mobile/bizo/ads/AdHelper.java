/*
 * Picks the first of several ad managers that can show an ad now.
 */
package com.mobile.bizo.ads;

public class AdHelper {

	/**
	 * Shows the ad of the first manager, in the given order, that has ads enabled and an ad ready.
	 * Returns whether an ad is showing; when none is, the callback hears nothing.
	 */
	public static boolean showFirstAvailableAd(AdCallback callback, AbstractAdManager... adManagers) {
		for (AbstractAdManager adManager : adManagers) {
			// Checking enabled and ready first skips a manager without firing canShowAd's
			// callbacks or its load.
			if (adManager.isAdsEnabled() && adManager.isAdReady() && adManager.showFullscreenAd(callback)) {
				return true;
			}
		}
		return false;
	}
}
