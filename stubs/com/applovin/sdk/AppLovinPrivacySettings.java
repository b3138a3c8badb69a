// Stand-in for the AppLovin SDK's privacy settings (com.applovin.sdk.AppLovinPrivacySettings,
// applovin-sdk): keeps the user's consent choice.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
	private static boolean hasUserConsent;

	private AppLovinPrivacySettings() {
	}

	public static void setHasUserConsent(boolean hasUserConsent, Context context) {
		AppLovinPrivacySettings.hasUserConsent = hasUserConsent;
	}
}
