// Stand-in for the AppLovin SDK's interstitial factory (com.applovin.adview.AppLovinInterstitialAd,
// applovin-sdk): makes the dialog that would show an ad.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialAd {
	private AppLovinInterstitialAd() {
	}

	public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
		return new AppLovinInterstitialAdDialog();
	}
}
