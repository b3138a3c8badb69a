// Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView,
// play-services-ads): an empty view on which no banner ever loads (see BaseAdView).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
	public AdView(Context context) {
		super(context);
	}
}
