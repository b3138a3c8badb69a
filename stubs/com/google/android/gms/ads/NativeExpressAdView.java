// Stand-in for Google Mobile Ads' native express view (com.google.android.gms.ads.NativeExpressAdView,
// play-services-ads): an empty view on which no native ad ever loads (see BaseAdView).
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView {
	public NativeExpressAdView(Context context) {
		super(context);
	}
}
