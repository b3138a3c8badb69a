/*
 * Rewarded-video variant of AatkitAdManager: the inherited constructor creates a rewarded
 * placement through the overridden createPlacement, and an earned incentive is reported as
 * onRewardGranted when the stored callback is an AdRewardedCallback.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;

import com.intentsoftware.addapptr.AATKit;
import com.mobile.bizo.ads.AdRewardedCallback;

public class AatkitRewardedAdManager extends AatkitAdManager {
	public AatkitRewardedAdManager(Activity activity, String placementName) {
		super(activity, placementName);
	}

	public AatkitRewardedAdManager(Activity activity, String placementName, boolean forwardLifecycle) {
		super(activity, placementName, forwardLifecycle);
	}

	@Override
	protected int createPlacement(String placementName) {
		return AATKit.createRewardedVideoPlacement(placementName);
	}
	
	@Override
	public void aatkitUserEarnedIncentive(int placementId) {
		if(this.callback instanceof AdRewardedCallback) {
			((AdRewardedCallback)this.callback).onRewardGranted(this);
		}
	}
}
