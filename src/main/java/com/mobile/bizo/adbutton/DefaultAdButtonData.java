/*
 * An ad button whose icon and text come from resource ids instead of downloaded data; the
 * overrides read them through the given context on each call.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A built-in ad button: icon and text come from the app's resources.
 */
public class DefaultAdButtonData extends AdButtonData {
	private final int drawableRes;
	private final int stringRes;

	public DefaultAdButtonData(int id, Type type, String link, int drawableRes, int stringRes, String packageName) {
		super(id, type, link);
		this.drawableRes = drawableRes;
		this.stringRes = stringRes;
		setPackageName(packageName);
	}

	@Override
	public Bitmap getIcon(Context context) {
		// Ignores the icon file path, which stays null for this class.
		return BitmapFactory.decodeResource(context.getResources(), drawableRes);
	}

	@Override
	public String getText(Context context) {
		return context.getString(stringRes);
	}
}
