package com.mobile.bizo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

import com.mobile.bizo.widget.TextFitHelper.RelPadding;
import com.mobile.bizo.widget.TextFitHelper.TextFitView;
import com.mobile.bizo.widget.TextFitHelper.TextSizeListener;

/**
 * Button that shrinks its text to fit and can draw a bitmap icon on top of itself. When the size
 * changes, the fractional padding is turned into pixels first and the text is then fitted to the
 * space left; a text change fits again. The maximum size and the size listener can be set from
 * outside, for example by TextFitManager, so several views can share one size. The icon is drawn
 * after super.onDraw, so it appears over the background and text, inside a rectangle given as
 * fractional insets.
 */
public class TextFitButton extends Button implements TextFitView {
	/**
	 * Stays null when the button is built without attributes; applyPadding then keeps the view's
	 * current padding.
	 */
	private RelPadding relPadding;
	/**
	 * Upper limit in sp, because TextFitHelper converts it with COMPLEX_UNIT_SP.
	 */
	private float maxTextSize = 50;
	private int maxLines = 1;
	private TextSizeListener textSizeListener;
	private RectF iconBounds;
	private Matrix.ScaleToFit scaleType;
	private Matrix iconMatrix = new Matrix();
	private Bitmap icon;
	private RectF bitmapRect = new RectF();
	private RectF viewRect = new RectF();
	private Paint iconPaint = new Paint();

	public TextFitButton(Context context) {
		super(context);
	}

	public TextFitButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs);
	}

	public TextFitButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs);
	}

	private void loadAttributes(Context context, AttributeSet attrs) {
		relPadding = RelPadding.fromAttributes(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn unless setIcon supplied all three values.
		if (icon != null && iconBounds != null && scaleType != null) {
			bitmapRect.set(0, 0, icon.getWidth(), icon.getHeight());
			// Left and top are fractions measured from the left and top edges; right and bottom
			// are fractions measured in from the right and bottom edges. Width 200, height 100 and
			// (0.025,0.1,0.775,0.1) give (5,10,45,90), with each value truncated to int.
			viewRect.set((int) (iconBounds.left * getWidth()), (int) (iconBounds.top * getHeight()),
					(int) ((1 - iconBounds.right) * getWidth()), (int) ((1 - iconBounds.bottom) * getHeight()));

			iconMatrix.setRectToRect(bitmapRect, viewRect, scaleType);
			iconPaint.setAntiAlias(true);
			canvas.drawBitmap(icon, iconMatrix, iconPaint);
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		// Padding must be set before fitting, because fitText measures the space left inside the
		// padding.
		TextFitHelper.applyPadding(this, width, height, relPadding);
		fitText();
		super.onSizeChanged(width, height, oldWidth, oldHeight);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		fitText();
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	public void setIconColorFilter(ColorMatrix colorMatrix) {
		iconPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		invalidate();
	}

	@Override
	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

	@Override
	public void setMaxSize(float size) {
		this.maxTextSize = size;
	}

	@Override
	public void setOnTextSizeChangedListener(TextSizeListener listener) {
		this.textSizeListener = listener;
	}

	/**
	 * Applies at once only if the view already has a size; otherwise the next onSizeChanged
	 * applies it.
	 */
	public void setRelPadding(RelPadding relPadding) {
		this.relPadding = relPadding;

		int width = getWidth();
		int height = getHeight();
		if (width > 0 && height > 0) {
			TextFitHelper.applyPadding(this, width, height, relPadding);
			fitText();
		}
	}

	private void fitText() {
		TextFitHelper.fitText(this, maxTextSize, maxLines, textSizeListener);
	}

	public void setIcon(Bitmap icon, RectF iconBounds, Matrix.ScaleToFit scaleType) {
		this.icon = icon;
		this.iconBounds = iconBounds;
		this.scaleType = scaleType;
		invalidate();
	}

	/**
	 * Clears the fields before any recycling, so onDraw stops using the bitmap. Pass false when
	 * the bitmap is still in use elsewhere.
	 */
	public void clearIcon(boolean recycleBitmap) {
		Bitmap icon = this.icon;
		if (icon != null) {
			setIcon(null, null, null);
			if (recycleBitmap) {
				icon.recycle();
			}
		}
	}
}
