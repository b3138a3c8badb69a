// Stand-in for Google Mobile Ads' reward (com.google.android.gms.ads.reward.RewardItem,
// play-services-ads): only a type here.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
