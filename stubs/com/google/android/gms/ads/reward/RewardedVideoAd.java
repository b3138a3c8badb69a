// Stand-in for Google Mobile Ads' rewarded video (com.google.android.gms.ads.reward.RewardedVideoAd,
// play-services-ads): no video ever loads; each load reports "no fill" to the listener on the main
// thread, isLoaded is false and show does nothing, so no reward is ever granted.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
	private RewardedVideoAdListener listener;

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	public void loadAd(String adUnitId, AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}

	/** A destroyed ad reports nothing more. */
	public void destroy(Context context) {
		listener = null;
	}
}
