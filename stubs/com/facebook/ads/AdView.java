// Stand-in for Audience Network's banner view (com.facebook.ads.AdView, audience-network-sdk): a
// plain empty view on which no banner ever loads; each load reports "no fill" to the listener on
// the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
	private AdListener listener;

	/**
	 * The placement id and size are ignored here, while Audience Network uses them to request the
	 * banner.
	 */
	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(AdView.this, AdError.NO_FILL);
				}
			}
		});
	}

	/** A destroyed view reports nothing more. */
	public void destroy() {
		listener = null;
	}
}
