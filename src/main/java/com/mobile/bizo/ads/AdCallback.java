/*
 * Subclasses override only the events they need; each call passes the manager, so one callback can
 * serve several managers.
 */
package com.mobile.bizo.ads;

/**
 * Hears what happens to one show request. Every callback is empty until overridden.
 */
public class AdCallback {
	public void onAdsDisabled(IAdManager adManager) {
	}

	public void onAdFailedToLoad(IAdManager adManager) {
	}

	public void onAdOpened(IAdManager adManager) {
	}

	public void onAdClosed(IAdManager adManager) {
	}
}
