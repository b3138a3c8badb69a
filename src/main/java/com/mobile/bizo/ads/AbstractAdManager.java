/*
 * Shared gatekeeping for the ad managers: subclasses supply isAdReady, loadAd and
 * showFullscreenAd(callback) and call canShowAd before showing, and the no-argument show passes a
 * null callback.
 */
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

	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}

	/**
	 * Whether an ad may be shown now. When not, the callback hears why, and a missing ad is loaded
	 * for the next time.
	 */
	protected boolean canShowAd(AdCallback callback) {
		// Checked first, so no load is requested while ads are off.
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
			// Requests an ad so that a later call can succeed; the current request still fails.
			loadAd();
			return false;
		}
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
