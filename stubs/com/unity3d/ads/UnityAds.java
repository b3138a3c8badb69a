// Stand-in for Unity Ads 3 (com.unity3d.ads.UnityAds, unity-ads): only the finish-state type here.
package com.unity3d.ads;

public final class UnityAds {
	private UnityAds() {
	}

	/** Only a type here: no ad ever shows, so none finishes. */
	public enum FinishState {
	}
}
