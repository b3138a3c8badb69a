// Stand-in for Google Mobile Ads' ad listener (com.google.android.gms.ads.AdListener,
// play-services-ads): every callback is empty until overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
