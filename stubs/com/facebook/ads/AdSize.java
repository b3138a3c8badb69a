// Stand-in for Audience Network's ad size (com.facebook.ads.AdSize, audience-network-sdk): a width
// and height; -1 width means the full width.
package com.facebook.ads;

public class AdSize {
	public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
