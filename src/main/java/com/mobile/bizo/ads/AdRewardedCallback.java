/*
 * Being abstract, every rewarded callback must handle the reward.
 */
package com.mobile.bizo.ads;

/**
 * A callback for rewarded ads: onRewardGranted comes when the user has earned the reward.
 */
public abstract class AdRewardedCallback extends AdCallback {
	public abstract void onRewardGranted(IAdManager adManager);
}
