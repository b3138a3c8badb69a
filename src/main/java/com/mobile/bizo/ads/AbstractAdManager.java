package com.mobile.bizo.ads;

/**
 * Base of the fullscreen ad managers. The lifecycle methods are meant to be called from the
 * owning activity's onPause, onResume and onDestroy.
 */
public abstract class AbstractAdManager implements IAdManager {

	/**
	 * Subclasses turn ads off here, e.g. for the full version.
	 */
	protected boolean isAdsEnabled() {
		return true;
	}

	/**
	 * Called by subclasses when an ad has loaded.
	 */
	protected void onAdLoaded() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}
