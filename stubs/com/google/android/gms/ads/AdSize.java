// Stand-in for Google Mobile Ads' ad size (com.google.android.gms.ads.AdSize,
// play-services-ads): a width and height in dp; -1 width means the full width, -2 height means auto.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidthInPixels(Context context) {
		return width == -1 ? context.getResources().getDisplayMetrics().widthPixels : toPixels(context, width);
	}

	public int getHeightInPixels(Context context) {
		// An auto height is always 50 dp here, while Google Mobile Ads picks 32, 50 or 90 dp from
		// the screen height.
		return toPixels(context, height == -2 ? 50 : height);
	}

	private static int toPixels(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
