/*
 * Image view that draws its bitmap centre-cropped to fill the whole view. Drawables that are not
 * bitmaps fall back to the normal ImageView drawing.
 */
package com.mobile.bizo.scarymaze2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScreamerImageView extends ImageView {
	/**
	 * Both rectangles are reused on every draw, so onDraw allocates nothing.
	 */
	private Rect srcRect = new Rect();
	private RectF dstRect = new RectF();

	public ScreamerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScreamerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScreamerImageView(Context context) {
		super(context);
	}

	/**
	 * Draws the bitmap scaled to fill the whole view, cropping the overflow equally from both sides.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (drawable instanceof BitmapDrawable) {
			Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
			int viewWidth = getWidth();
			int viewHeight = getHeight();
			// A missing bitmap, or a view that has not been laid out yet, uses the default
			// drawing, which avoids dividing by a zero size.
			if(bmp != null && viewWidth > 0 && viewHeight > 0) {
				int bmpWidth = bmp.getWidth();
				int bmpHeight = bmp.getHeight();
				// Example with a 1000×500 bitmap and a 400×400 view: scale = min(2.5, 1.25) =
				// 1.25. The source becomes 500×500 starting at x=250, y=0, so the middle square is
				// shown.
				float scale = Math.min((float) bmpWidth / viewWidth, (float) bmpHeight / viewHeight);
				int width = (int) (viewWidth * scale);
				int height = (int) (viewHeight * scale);
				int x = (bmpWidth - width) / 2;
				int y = (bmpHeight - height) / 2;
				srcRect.set(x, y, x + width, y + height);
				dstRect.set(0, 0, viewWidth, viewHeight);
				canvas.drawBitmap(bmp, srcRect, dstRect, null);
			} else {
				super.onDraw(canvas);
			}
		} else {
			super.onDraw(canvas);
		}
	}
}
