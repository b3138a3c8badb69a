/*
 * Builds a one-line, transparent text-fitting button with the privacy policy label, left-aligned
 * text and an icon on the left tinted to the text color. A click passes the application object's
 * getPrivacyPolicyUrl to NetHelper.showPage. All setup happens in initialize, and the initialized
 * flag limits it to one run per instance. The application context must be an AppLibraryApp, or the
 * click's cast throws.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.widget.TextFitHelper.RelPadding;

public class PrivacyPolicyButton extends TextFitButton {
	protected boolean initialized = false;
	protected Bitmap iconBitmap;

	public PrivacyPolicyButton(Context context) {
		super(context);
		initialize(null);
	}

	public PrivacyPolicyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public PrivacyPolicyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}

	protected void initialize(AttributeSet attrs) {
		if (!initialized) {
			setBackgroundColor(Color.TRANSPARENT);

			// Fractions of the view size: the 25% left padding leaves room for the icon, which is
			// drawn in the left part of the button.
			RelPadding relPadding = new RelPadding(0.25F, 0.10F, 0.05F, 0.10F);
			setRelPadding(relPadding);

			setMaxLines(1);
			setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			// Color from attributes
			int color = Color.WHITE;
			if (attrs != null) {
				TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.PrivacyPolicyButton);
				// Falls back to white when the attribute is absent.
				color = attributes.getColor(R.styleable.PrivacyPolicyButton_textColor, Color.WHITE);
				attributes.recycle();
			}

			setTextColor(color);
			setText(R.string.privacy_policy);

			iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_policy_icon);
			// The bounds are insets as fractions, read by TextFitButton.onDraw. For a 200x100
			// button the icon goes in (5,10)-(45,90), which lies inside the 50-pixel left padding.
			setIcon(iconBitmap, new RectF(0.025F, 0.1F, 0.775F, 0.1F), Matrix.ScaleToFit.CENTER);

			// Multiplies each icon channel by the matching component of the text color divided by
			// 255. White leaves the icon unchanged, and opaque pure red keeps only the icon's red
			// channel.
			ColorMatrix iconColorMatrix = new ColorMatrix(
					new float[] { (Color.red(color) / 255F), 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, (Color.green(color) / 255F),
							0.0f, 0.0f, 0.0f, 0.0f, 0.0f, (Color.blue(color) / 255F), 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
							(Color.alpha(color) / 255F), 0.0f });
			setIconColorFilter(iconColorMatrix);

			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					NetHelper.showPage(getContext(), ((AppLibraryApp) getContext().getApplicationContext())
							.getPrivacyPolicyUrl());
				}
			});

			initialized = true;
		}
	}
}
