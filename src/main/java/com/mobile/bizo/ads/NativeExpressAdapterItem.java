/*
 * Wraps one entry of an adapter list that mixes content items with native express ads. Each
 * wrapper holds either a content item or an ad view, and a locally built view, once set, is shown
 * in place of the ad view.
 */
package com.mobile.bizo.ads;

import android.view.View;

import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.List;

public class NativeExpressAdapterItem<T> {
	public final T item;
	protected NativeExpressAdView adView;
	protected View localAdView;
	
	public NativeExpressAdapterItem(T item) {
		this.item = item;
		this.adView = null;
	}
	
	public NativeExpressAdapterItem(NativeExpressAdView adView) {
		this.item = null;
		this.adView = adView;
	}
	
	public static <T> List<NativeExpressAdapterItem<T>> convertItems(List<T> items) {
		List<NativeExpressAdapterItem<T>> result = new ArrayList<NativeExpressAdapterItem<T>>();
		
		for(T item : items) {
			result.add(new NativeExpressAdapterItem<T>(item));
		}
		
		return result;
	}
	
	public void destroyAdView() {
		adView.destroy();
	}
	
	public View getAvailableAdView() {
		if(localAdView != null) {
			return localAdView;
		} else {
			return adView;
		}
	}
	
	/**
	 * Ad entries are the ones with a null item, which is what the ad-view constructor sets.
	 */
	public boolean isAdItem() {
		return item == null;
	}

	public void setLocalAdView(View localAdView) {
		this.localAdView = localAdView;
	}
}
