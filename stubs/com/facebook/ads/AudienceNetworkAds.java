// Stand-in for Audience Network's start-up (com.facebook.ads.AudienceNetworkAds,
// audience-network-sdk): there is no ad network here, so there is nothing to set up.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
	private AudienceNetworkAds() {
	}

	public static void initialize(Context context) {
	}
}
