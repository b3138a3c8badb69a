/*
 * Static helpers shared by the text-fitting widgets. applyPadding turns fractional padding into
 * pixels, and fitText searches down from a maximum for the largest whole step in sp at which the
 * text fits the view's inner area. TextFitView is the surface TextFitManager uses to keep views in
 * step. RelPadding holds nullable fractions per side, and TextSizeListener is told when fitting
 * had to shrink the text.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.mobile.bizo.applibrary.R;

public class TextFitHelper {
	/**
	 * Horizontal fractions multiply the width and vertical ones the height. A side's own fraction
	 * comes first, then defaultValue, then 0. Null relPadding keeps the current padding. Example:
	 * (0.25,0.10,0.05,0.10) on 200x50 gives left 50, top 5, right 10, bottom 5.
	 */
	public static void applyPadding(View view, int width, int height, RelPadding relPadding) {
		float defaultPadding = 0;
		if (relPadding != null && relPadding.defaultValue != null) {
			defaultPadding = relPadding.defaultValue;
		}

		int left = relPadding == null ? view.getPaddingLeft()
				: (int) (relPadding.left != null ? (relPadding.left * width) : (width * defaultPadding));
		int top = relPadding == null ? view.getPaddingTop()
				: (int) (relPadding.top != null ? (relPadding.top * height) : (height * defaultPadding));
		int right = relPadding == null ? view.getPaddingRight()
				: (int) (relPadding.right != null ? (relPadding.right * width) : (width * defaultPadding));
		int bottom = relPadding == null ? view.getPaddingBottom()
				: (int) (relPadding.bottom != null ? (relPadding.bottom * height) : (height * defaultPadding));
		view.setPadding(left, top, right, bottom);
	}

	/**
	 * Passing null dimensions makes the full overload measure the view itself, using its current
	 * text.
	 */
	public static void fitText(TextView textView, float maxTextSize, int maxLines, TextSizeListener textSizeListener) {
		fitText(textView, null, null, maxTextSize, maxLines, false, textSizeListener);
	}
	
	public static void fitText(TextView textView, float maxTextSize, int maxLines, boolean fitOnlyHeight, TextSizeListener textSizeListener) {
		fitText(textView, null, null, maxTextSize, maxLines, fitOnlyHeight, textSizeListener);
	}

	public static void fitText(TextView textView, Integer availableHeight, Integer availableWidth, float maxTextSize,
			int maxLines, boolean fitOnlyHeight, TextSizeListener textSizeListener) {
		fitText(textView, textView.getText().toString(), availableHeight, availableWidth, maxTextSize, maxLines, fitOnlyHeight, textSizeListener);
	}

	@SuppressWarnings("deprecation")
	public static void fitText(TextView textView, String text, Integer availableHeight, Integer availableWidth,
			float maxTextSize, int maxLines, boolean fitOnlyHeight, TextSizeListener textSizeListener) {
		if (availableHeight == null) {
			// Null dimensions default to the view size minus padding. The width also keeps only
			// 95% as a margin, so 200 wide with 50+10 padding gives (int)(140*0.95)=133.
			availableHeight = textView.getHeight() - textView.getPaddingTop() - textView.getPaddingBottom();
		}
		if (availableWidth == null) {
			availableWidth = (int) ((textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight()) * 0.95F);
		}

		float textSize = maxTextSize;
		// Before layout the view has no space, so its size stays as it is, and textSize equals the
		// maximum, which means the listener is not called.
		if (availableHeight > 0 && availableWidth > 0) {
			StaticLayout layout;
			TextPaint paint = new TextPaint();
			paint.setTypeface(textView.getTypeface());

			// Starting one above the maximum means the first size tried is exactly maxTextSize; 50
			// tries 50, 49, 48 and so on.
			textSize = maxTextSize + 1;
			do {
				textSize -= 1F;
				// The sp value is converted to pixels for measuring. TextView.setTextSize(float)
				// also reads sp, so the measured and applied sizes match.
				paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, textView
						.getResources().getDisplayMetrics()));
				// Line spacing is multiplied by 1.0 with no extra added, and includePad is on, so
				// measured heights include font padding.
				layout = new StaticLayout(text, paint, availableWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
			} while (layout.getLineTop(Math.min(layout.getLineCount(), maxLines)) > availableHeight
					|| (!fitOnlyHeight && layout.getLineCount() > maxLines));
			textView.setTextSize(textSize);
		}

		// Reports only sizes below the requested maximum, that is, when the text had to shrink.
		if (textSizeListener != null && maxTextSize != textSize) {
			textSizeListener.onTextSizeChanged(textSize);
		}
	}

	/**
	 * setTextSize(float) matches TextView's method, so TextView subclasses meet it without their
	 * own version.
	 */
	public static interface TextFitView {
		public void setTextSize(float size);
		public void setOnTextSizeChangedListener(TextSizeListener listener);
		public void setMaxSize(float size);
	}

	/**
	 * Any null side falls back to defaultValue in applyPadding, and to 0 when that is null too.
	 */
	public static class RelPadding {
		public final Float left;
		public final Float top;
		public final Float right;
		public final Float bottom;
		public final Float defaultValue;

		public RelPadding(float defaultValue) {
			this(defaultValue, null, null, null, null);
		}

		public RelPadding(float left, float top, float right, float bottom) {
			this(null, left, top, right, bottom);
		}
		
		public RelPadding(Float defaultValue, Float left, Float top, Float right, Float bottom) {
			this.defaultValue = defaultValue;
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
		
		/**
		 * Each attribute left out of the RelPadding styleable becomes null, so only the sides
		 * given in XML override the default.
		 */
		public static RelPadding fromAttributes(Context context, AttributeSet attrs) {
			TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.RelPadding);
			RelPadding relPadding = new RelPadding(readFloat(styledAttrs, R.styleable.RelPadding_padding), readFloat(styledAttrs,
					R.styleable.RelPadding_paddingLeft), readFloat(styledAttrs, R.styleable.RelPadding_paddingTop),
					readFloat(styledAttrs, R.styleable.RelPadding_paddingRight), readFloat(
					styledAttrs, R.styleable.RelPadding_paddingBottom));
			styledAttrs.recycle();
			return relPadding;
		}

		private static Float readFloat(TypedArray styledAttrs, int paddingIndex) {
			// hasValue tells an absent attribute apart from an explicit 0.
			return styledAttrs.hasValue(paddingIndex) ? styledAttrs.getFloat(paddingIndex, 0) : null;
		}
	}

	public static interface TextSizeListener {
		void onTextSizeChanged(float textSize);
	}
}
