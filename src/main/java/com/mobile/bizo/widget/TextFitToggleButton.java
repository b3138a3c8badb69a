/*
 * ToggleButton counterpart of TextFitButton without the icon. Fractional padding is read from
 * attributes, applied on every size change and followed by fitting. Text changes, including the on
 * and off labels the toggle sets, fit again. It defaults to a single line.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.mobile.bizo.widget.TextFitHelper.RelPadding;
import com.mobile.bizo.widget.TextFitHelper.TextFitView;
import com.mobile.bizo.widget.TextFitHelper.TextSizeListener;

public class TextFitToggleButton extends ToggleButton implements TextFitView {
	/**
	 * Null when built without attributes, in which case the existing padding is kept.
	 */
	private RelPadding relPadding;
	private float maxTextSize = 50;
	private int maxLines = 1;
	private TextSizeListener textSizeListener;

	public TextFitToggleButton(Context context) {
		super(context);
	}

	public TextFitToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs);
	}

	public TextFitToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs);
	}

	private void loadAttributes(Context context, AttributeSet attrs) {
		relPadding = RelPadding.fromAttributes(context, attrs);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		// Padding first, since fitting measures the area inside it.
		TextFitHelper.applyPadding(this, width, height, relPadding);
		fitText();
		super.onSizeChanged(width, height, oldWidth, oldHeight);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		fitText();
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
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

	private void fitText() {
		TextFitHelper.fitText(this, maxTextSize, maxLines, textSizeListener);
	}
}
