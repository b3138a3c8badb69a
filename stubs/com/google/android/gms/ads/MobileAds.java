// Stand-in for Google Mobile Ads' entry point (com.google.android.gms.ads.MobileAds,
// play-services-ads): hands out the rewarded video ad, on which nothing ever loads.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
	private MobileAds() {
	}

	public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		// This gives a new object on each call, unlike Google's single shared instance.
		return new RewardedVideoAd();
	}
}
