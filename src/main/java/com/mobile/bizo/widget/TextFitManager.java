package com.mobile.bizo.widget;

import java.util.HashSet;
import java.util.Set;

import com.mobile.bizo.widget.TextFitHelper.TextFitView;
import com.mobile.bizo.widget.TextFitHelper.TextSizeListener;

/**
 * Keeps a group of fitting views at one common text size. Each added view gets the current maximum
 * and the shared listener. When any view has to shrink below the maximum, the listener lowers the
 * maximum and applies it as both the limit and the text size of every view, so the group ends at
 * the smallest size any member needs.
 */
public class TextFitManager {
	public static final float DEFAULT_MAX_SIZE = 50F;
	private Set<TextFitView> views;
	private float maxSize;
	private TextSizeListener sizeListener = new TextSizeListener() {
		@Override
		public void onTextSizeChanged(float size) {
			// Only decreases pass, so the shared size never grows back once lowered.
			if (size < maxSize) {
				setMaxSize(size);
			}
		}
	};

	public TextFitManager() {
		this(DEFAULT_MAX_SIZE);
	}

	public TextFitManager(float maxSize) {
		this.views = new HashSet<TextFitHelper.TextFitView>();
		this.maxSize = maxSize;
	}

	public void addView(TextFitView textFitView) {
		views.add(textFitView);
		textFitView.setMaxSize(maxSize);
		textFitView.setOnTextSizeChangedListener(sizeListener);
	}

	public void addViews(TextFitView... textFitViews) {
		for (TextFitView textFitView : textFitViews) {
			addView(textFitView);
		}
	}

	public void setMaxSize(float maxSize) {
		this.maxSize = maxSize;
		for (TextFitView textFitView : views) {
			textFitView.setMaxSize(maxSize);
			textFitView.setTextSize(maxSize);
		}
	}
}
