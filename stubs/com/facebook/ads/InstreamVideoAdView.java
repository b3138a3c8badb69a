// Stand-in for Audience Network's in-stream video view (com.facebook.ads.InstreamVideoAdView,
// audience-network-sdk): a plain empty view on which no video ever loads; each load reports
// "no fill" to the listener on the main thread, isAdLoaded is false and show does nothing.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class InstreamVideoAdView extends FrameLayout implements Ad {
	private InstreamVideoAdListener listener;

	/**
	 * The placement id and size are ignored here, while Audience Network uses them to request the
	 * video.
	 */
	public InstreamVideoAdView(Context context, String placementId, AdSize adSize) {
		super(context);
	}

	public void setAdListener(InstreamVideoAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(InstreamVideoAdView.this, AdError.NO_FILL);
				}
			}
		});
	}

	public boolean isAdLoaded() {
		return false;
	}

	public boolean show() {
		return false;
	}

	/** A destroyed view reports nothing more. */
	public void destroy() {
		listener = null;
	}
}
