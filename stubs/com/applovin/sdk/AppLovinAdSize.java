// Stand-in for the AppLovin SDK's ad size (com.applovin.sdk.AppLovinAdSize, applovin-sdk).
package com.applovin.sdk;

public final class AppLovinAdSize {
	public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();

	private AppLovinAdSize() {
	}
}
