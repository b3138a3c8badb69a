// Stand-in for the AppLovin SDK's ad service (com.applovin.sdk.AppLovinAdService, applovin-sdk): no
// ad ever loads; each load reports "no fill" (204) to the listener on the main thread.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
	public static final int NO_FILL = 204;

	public void loadNextAd(AppLovinAdSize adSize, final AppLovinAdLoadListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.failedToReceiveAd(NO_FILL);
			}
		});
	}
}
