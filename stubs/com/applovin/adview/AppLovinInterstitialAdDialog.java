// Stand-in for the AppLovin SDK's interstitial dialog (com.applovin.adview.AppLovinInterstitialAdDialog,
// applovin-sdk): no ad is ever loaded, so there is nothing to show and showing does nothing.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {
	private AppLovinAdDisplayListener displayListener;

	public void setAdDisplayListener(AppLovinAdDisplayListener displayListener) {
		this.displayListener = displayListener;
	}

	/**
	 * Empty; AppLovin's shows the ad and tells the listener.
	 */
	public void showAndRender(AppLovinAd ad) {
	}
}
