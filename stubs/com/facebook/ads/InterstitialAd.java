// Stand-in for Audience Network's interstitial (com.facebook.ads.InterstitialAd,
// audience-network-sdk): no interstitial ever loads; each load reports "no fill" to the listener
// on the main thread, isAdLoaded is false and show does nothing.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private InterstitialAdListener listener;

	/**
	 * The context and placement id are ignored here, while Audience Network uses them to request
	 * the ad.
	 */
	public InterstitialAd(Context context, String placementId) {
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(InterstitialAd.this, AdError.NO_FILL);
				}
			}
		});
	}

	public boolean isAdLoaded() {
		return false;
	}

	public boolean show() {
		return false;
	}

	/** A destroyed ad reports nothing more. */
	public void destroy() {
		listener = null;
	}
}
