/*
 * Supplies an advertised app's banner from a drawable resource and, when one was given, its text
 * from a string resource; without a text resource, getText falls back to AppData's own.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * An advertised app bundled with the app: its banner and text are resources.
 */
public class DefaultAppData extends AppData {
	private final int drawableRes;
	/**
	 * Null means no text resource was given; a boxed Integer keeps that case apart from every
	 * valid resource id.
	 */
	private final Integer textRes;

	public DefaultAppData(int id, String bannerUrl, Type type, String link, int drawableRes) {
		this(id, bannerUrl, type, link, drawableRes, null);
	}

	public DefaultAppData(int id, String bannerUrl, Type type, String link, int drawableRes, int textRes) {
		// Boxes the id so the private constructor can tell "text given" from the null of the
		// shorter constructor.
		this(id, bannerUrl, type, link, drawableRes, Integer.valueOf(textRes));
	}

	private DefaultAppData(int id, String bannerUrl, Type type, String link, int drawableRes, Integer textRes) {
		super(id, bannerUrl, type, link);
		this.drawableRes = drawableRes;
		this.textRes = textRes;
	}

	@Override
	public Drawable getBannerDrawable(Context context) {
		return context.getResources().getDrawable(drawableRes);
	}

	@Override
	public String getText(Context context) {
		return textRes != null ? context.getString(textRes) : super.getText(context);
	}
}
