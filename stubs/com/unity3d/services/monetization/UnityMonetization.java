// Stand-in for Unity Ads 3's monetization API (com.unity3d.services.monetization.UnityMonetization,
// unity-ads): no placement ever gets content, so none is ready and the listener never hears of one.
package com.unity3d.services.monetization;

import android.app.Activity;

import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public final class UnityMonetization {
	private UnityMonetization() {
	}

	/** Only a type here: no placement's state ever changes. */
	public enum PlacementContentState {
	}

	public static void initialize(Activity activity, String gameId, IUnityMonetizationListener listener, boolean testMode) {
	}

	public static boolean isReady(String placementId) {
		return false;
	}

	/** No placement has content. */
	public static PlacementContent getPlacementContent(String placementId) {
		return null;
	}
}
