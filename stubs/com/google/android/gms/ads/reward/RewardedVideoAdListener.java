// Stand-in for Google Mobile Ads' rewarded video listener
// (com.google.android.gms.ads.reward.RewardedVideoAdListener, play-services-ads).
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
	void onRewardedVideoAdLoaded();

	void onRewardedVideoAdOpened();

	void onRewardedVideoAdClosed();

	void onRewarded(RewardItem reward);

	void onRewardedVideoAdFailedToLoad(int errorCode);
}
