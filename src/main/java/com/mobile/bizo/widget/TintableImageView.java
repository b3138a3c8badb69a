/*
 * ImageView that applies a color filter taken from a tint color state list, read from the tint
 * attribute or set in code. When the list is stateful, the filter is applied again on every
 * drawable state change, such as pressed or focused, so the color follows the view's state.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mobile.bizo.applibrary.R;

public class TintableImageView extends ImageView {
	protected ColorStateList tint;

	public TintableImageView(Context context) {
		super(context);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyle, 0);
		// Null when the attribute is absent, in which case no filter is set.
		tint = styledAttrs.getColorStateList(R.styleable.TintableImageView_tint);
		styledAttrs.recycle();
		if (tint != null) {
			applyTint();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A non-stateful list has one color, so applying it once at load is enough.
		if (tint != null && tint.isStateful()) {
			applyTint();
		}
	}

	private void applyTint() {
		// Uses 0 when no state in the list matches the current drawable state.
		setColorFilter(tint.getColorForState(getDrawableState(), 0));
	}

	/**
	 * Replaces the stored list, so later state changes use the new one, and applies the color for
	 * the current state at once.
	 */
	public void setColorFilter(ColorStateList tint) {
		this.tint = tint;
		super.setColorFilter(tint.getColorForState(getDrawableState(), 0));
	}
}
