/*
 * Paints a thumbnail bitmap center-cropped to fill the whole view, then draws the normal ImageView
 * content on top. setThumbBitmap stores the bitmap and triggers a redraw; with null only the
 * ImageView content is drawn.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class GalleryImageView extends ImageView {
	private Bitmap thumbBitmap;

	private Rect srcRect = new Rect();
	private RectF dstRect = new RectF();
	
	public GalleryImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GalleryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryImageView(Context context) {
		super(context);
	}

	@Override
	public void draw(Canvas canvas) {
		// Drawing errors are logged instead of being propagated.
		try {
			final int width = getWidth();
			final int height = getHeight();

			if(thumbBitmap != null && width > 0 && height > 0) {
				int img_w = thumbBitmap.getWidth();
				int img_h = thumbBitmap.getHeight();
				
				float wscale = img_w / (float) width;
				float hscale = img_h / (float) height;
				// The smaller ratio picks the largest source rectangle with the view's aspect
				// ratio. For a 1920x1080 bitmap in a 459x344 view: wscale ≈ 4.18 and hscale ≈
				// 3.14, so scale ≈ 3.14, w = 1441 and h = 1080.
				float scale = Math.min(wscale, hscale);
				int w = (int)(scale * width);
				int h = (int)(scale * height);
				// Centers the crop. In the example above, sx = (1920 - 1441) / 2 = 239 and sy = 0.
				int sx = (img_w - w) / 2;
				int sy = (img_h - h) / 2;
				srcRect.set(sx, sy, sx + w, sy + h);
				
				dstRect.set(0, 0, width, height);
			
				canvas.drawBitmap(thumbBitmap, srcRect, dstRect, null);
			}
			// Runs after the bitmap so that the ImageView's own drawable and background are
			// painted over the thumbnail.
			super.draw(canvas);
		} catch(Exception e) {
			Log.e("GalleryImageView" , "Exception while drawing view: " + e.getMessage());
		}
	}
	
	public void setThumbBitmap(Bitmap thumbBitmap) {
		this.thumbBitmap = thumbBitmap;
		invalidate();
	}
}
