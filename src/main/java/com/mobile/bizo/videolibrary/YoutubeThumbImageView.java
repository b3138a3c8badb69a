/*
 * Draws a thumbnail that fills the whole view without distortion. onDraw takes the bitmap of the
 * current BitmapDrawable, or the default bitmap when there is none, crops a centered region with
 * the view's aspect ratio and scales it onto the full view. ImageView's own drawing is not called.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class YoutubeThumbImageView extends ImageView {
	private Bitmap defaultThumbBitmap;
	private Rect sourceRect = new Rect();
	private RectF destRect = new RectF();

	public YoutubeThumbImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public YoutubeThumbImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YoutubeThumbImageView(Context context) {
		super(context);
	}

	public void setDefaultThumbBitmap(Bitmap defaultThumbBitmap) {
		this.defaultThumbBitmap = defaultThumbBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = defaultThumbBitmap;
		
		Drawable drawable = getDrawable();
		if(drawable instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) drawable).getBitmap();
			if(b != null) {
				bitmap = b;
			}
		}
		
		try {
			int w = getWidth();
			int h = getHeight();
			
			// Nothing is drawn while the view has zero size or when no bitmap is available.
			if(bitmap != null && w > 0 && h > 0) {
				int bw = bitmap.getWidth();
				int bh = bitmap.getHeight();
				
				// Example: a 480x360 bitmap in a 200x100 view gives rs = min(2.4, 3.6) = 2.4, so
				// the source region is 480x240 with left 0 and top 60, centered vertically.
				float rs = Math.min((float)bw / w, (float)bh / h);
				int dw = (int)(rs * w);
				int dh = (int)(rs * h);
				int left = (bw - dw) / 2;
				int top = (bh - dh) / 2;
				
				sourceRect.set(left, top, left + dw, top + dh);
				destRect.set(0, 0, w, h);
				
				canvas.drawBitmap(bitmap, sourceRect, destRect, null);
			}
		} catch(Exception e) {
			Log.e("YoutubeThumbImageView", "Exception while drawing view: " + e.getMessage());
		}
	}
}
