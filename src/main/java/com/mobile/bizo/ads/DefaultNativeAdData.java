/*
 * Supplies a native ad from resource ids. Every getter of NativeAdData is overridden to read a
 * string or drawable through the given context, so the per-language maps of the base class stay
 * empty and unused.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * A native ad bundled with the app, from resources: used while no config has been downloaded.
 * The banner and the text may be null.
 */
public class DefaultNativeAdData extends NativeAdData {
	protected final int labelRes;
	protected final int iconRes;
	protected final Integer bannerRes;
	protected final Integer textRes;

	public DefaultNativeAdData(int id, int labelRes, int iconRes, String packageName) {
		this(id, labelRes, iconRes, packageName, null, null);
	}

	public DefaultNativeAdData(int id, int labelRes, int iconRes, String packageName, Integer bannerRes, Integer textRes) {
		super(id, packageName);
		this.labelRes = labelRes;
		this.iconRes = iconRes;
		this.bannerRes = bannerRes;
		this.textRes = textRes;
	}

	@Override
	public String getLabel(Context context) {
		return context.getString(labelRes);
	}

	@Override
	public String getText(Context context) {
		// A null textRes yields null, and NativeAdsComposer then adds no text view.
		return textRes != null ? context.getString(textRes) : null;
	}

	@Override
	public Drawable getIcon(Context context) {
		return context.getDrawable(iconRes);
	}

	@Override
	public Drawable getImage(Context context) {
		// A null bannerRes yields null, and NativeAdsComposer then shows the icon instead.
		return bannerRes != null ? context.getDrawable(bannerRes) : null;
	}
}
