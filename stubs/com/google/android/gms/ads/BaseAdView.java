// Stand-in for Google Mobile Ads' ad view base (com.google.android.gms.ads.BaseAdView,
// play-services-ads): a plain empty FrameLayout. No ad ever loads: each load reports "no fill"
// to the listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {
	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;

	protected BaseAdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public AdListener getAdListener() {
		return adListener;
	}

	/**
	 * No size or ad unit id is needed here, while Google Mobile Ads' loadAd throws
	 * IllegalStateException unless both are set.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	/** A destroyed view reports nothing more. */
	public void destroy() {
		adListener = null;
	}
}
