/*
 * Scales an image to the full available width and a height that keeps its proportions.
 */
package com.mobile.bizo.moreapps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Fills the given width and takes the height that keeps the image's aspect ratio.
 */
public class StrechableImageView extends ImageView {

	public StrechableImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		// Without a drawable, or with one that has no intrinsic width (e.g. a colour), the default
		// measuring applies, which also avoids a division by zero.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Multiplies before dividing so integer rounding happens once, e.g. width 300 with a
		// 200×100 image gives 300·100/200 = 150.
		setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
	}
}
