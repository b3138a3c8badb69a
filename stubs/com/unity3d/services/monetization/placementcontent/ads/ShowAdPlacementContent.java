// Stand-in for Unity Ads 3's video placement content
// (com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent, unity-ads): there
// is no video, so showing does nothing.
package com.unity3d.services.monetization.placementcontent.ads;

import android.app.Activity;

import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class ShowAdPlacementContent extends PlacementContent {
	public void show(Activity activity, IShowAdListener listener) {
	}
}
