// Stand-in for the AppLovin SDK's entry point (com.applovin.sdk.AppLovinSdk, applovin-sdk): one
// instance per app, whose ad service never has an ad.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
	private static AppLovinSdk instance;

	private final AppLovinAdService adService = new AppLovinAdService();

	private AppLovinSdk() {
	}

	public static synchronized AppLovinSdk getInstance(Context context) {
		if (instance == null) {
			instance = new AppLovinSdk();
		}
		return instance;
	}

	/** There is no ad network here, so there is nothing to set up. */
	public static void initializeSdk(Context context) {
	}

	public AppLovinAdService getAdService() {
		return adService;
	}
}
