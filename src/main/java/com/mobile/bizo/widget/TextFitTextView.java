/*
 * TextView that fits its text again on each size or text change unless its size is locked. No
 * relative padding is applied; fitting uses the view's existing padding. Up to 100 lines are
 * allowed by default. With fitOnlyHeight, text may wrap past maxLines as long as the first
 * maxLines lines fit the height.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mobile.bizo.widget.TextFitHelper.TextFitView;
import com.mobile.bizo.widget.TextFitHelper.TextSizeListener;

/** {@link TextView} version of {@link TextFitButton}. */
public class TextFitTextView extends TextView implements TextFitView {
	/**
	 * While true, fitText does nothing and the current size stays; setTextSize from outside, such
	 * as from TextFitManager, still applies.
	 */
	protected boolean sizeLocked;
	protected float maxTextSize = 50;
	protected int maxLines = 100;
	/**
	 * Read by TextFitHelper: when true, only the height check decides when to stop shrinking.
	 */
	protected boolean fitOnlyHeight = false;
	protected TextSizeListener textSizeListener;

	public TextFitTextView(Context context) {
		super(context);
	}

	public TextFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void fitText() {
		if (!isSizeLocked())
			TextFitHelper.fitText(this, maxTextSize, maxLines, fitOnlyHeight, textSizeListener);
	}

	public boolean isFitOnlyHeight() {
		return fitOnlyHeight;
	}

	public boolean isSizeLocked() {
		return sizeLocked;
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		fitText();
		super.onSizeChanged(width, height, oldWidth, oldHeight);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		fitText();
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	public void setFitOnlyHeight(boolean fitOnlyHeight) {
		this.fitOnlyHeight = fitOnlyHeight;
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

	public void setSizeLocked(boolean sizeLocked) {
		this.sizeLocked = sizeLocked;
	}

	public interface TextSizeCallback {

		public void onTextSize(float textSize);
	}
}
