/*
 * Merges the user's items with ad slots in one list. The constructor wraps the items and inserts
 * an ad item at each slot position, and each ad item starts its own load at once. A failed load
 * swaps in a locally composed view and refreshes the list. The overrides report two view types,
 * treat ad slots as disabled and leave the user's items to getNonAdItemView.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

/**
 * Lists the user's items with native-ad slots between them, placed as NativeAdsConfig says. Each
 * slot loads an AdMob native express ad; a slot whose ad fails to load shows one of the maker's own
 * app ads from NativeAdsComposer instead. Subclasses make the views of the user's items.
 */
public abstract class NativeExpressAdapter<T> extends BaseAdapter {
	protected static final int VIEW_TYPE_ITEM = 0;
	protected static final int VIEW_TYPE_AD = 1;

	/**
	 * The first ad slot comes after firstAdPosition of the user's items, and the next ones after
	 * every adsInterval further items, at most maxAdsCount slots (0: no ads). A slot never ends the
	 * list. The ad size is in dp.
	 */
	public static class NativeAdsConfig {
		public final int firstAdPosition;
		public final int adsInterval;
		public final int maxAdsCount;
		public final AdSize adSize;
		public final String adUnitId;

		public NativeAdsConfig(int firstAdPosition, int adsInterval, int maxAdsCount, AdSize adSize, String adUnitId) {
			this.firstAdPosition = firstAdPosition;
			this.adsInterval = adsInterval;
			this.maxAdsCount = maxAdsCount;
			this.adSize = adSize;
			this.adUnitId = adUnitId;
		}
	}

	protected Activity activity;
	protected NativeAdsConfig adsConfig;
	protected NativeAdsManager nativeAdsManager;
	protected NativeAdsComposer nativeAdsComposer;
	/**
	 * The user's items in order, with ad items inserted; positions in this list are the adapter
	 * positions.
	 */
	protected List<NativeExpressAdapterItem<T>> adapterItems;

	public NativeExpressAdapter(Activity activity, List<T> items, NativeAdsConfig adsConfig,
			NativeAdsManager nativeAdsManager, NativeAdsComposer nativeAdsComposer) {
		this.activity = activity;
		this.adsConfig = adsConfig;
		this.nativeAdsManager = nativeAdsManager;
		this.nativeAdsComposer = nativeAdsComposer;
		adapterItems = NativeExpressAdapterItem.convertItems(items);
		int position = adsConfig.firstAdPosition;
		// Example: 10 items, first position 3, interval 4 and at most 3 slots. A slot goes in at 3
		// (size 11), the next at 8 with four items between them (size 12), and the third would go
		// at 13, which is not below 12, so only two slots are added.
		for (int slot = 0; slot < adsConfig.maxAdsCount && position < adapterItems.size(); slot++) {
			adapterItems.add(position, createAdItem(slot));
			// The +1 steps over the slot just inserted.
			position += adsConfig.adsInterval + 1;
		}
	}

	protected NativeExpressAdapterItem<T> createAdItem(final int slot) {
		NativeExpressAdView adView = new NativeExpressAdView(activity);
		adView.setAdSize(adsConfig.adSize);
		adView.setAdUnitId(adsConfig.adUnitId);
		final NativeExpressAdapterItem<T> adItem = new NativeExpressAdapterItem<T>(adView);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Uses this slot's number, so each failed slot shows the app chosen for its
				// position.
				View localAdView = nativeAdsComposer.composeLocalAdView(activity, nativeAdsManager, slot);
				if (localAdView != null) {
					adItem.setLocalAdView(localAdView);
					// Redraws the list so that getView picks up the new view.
					notifyDataSetChanged();
				}
			}
		});
		adView.loadAd(new AdRequest.Builder().build());
		return adItem;
	}

	public abstract View getNonAdItemView(T item, int position, View convertView, ViewGroup parent);

	/**
	 * The user's item behind an item of this adapter; null for an ad slot.
	 */
	@SuppressWarnings("unchecked")
	public T getUserItemFromAdapterItem(Object adapterItem) {
		// Throws ClassCastException for an object that is not an item of this adapter.
		return ((NativeExpressAdapterItem<T>) adapterItem).item;
	}

	/**
	 * This is the only method that releases the ad items' views, so the owner must call it when
	 * done with the adapter.
	 */
	public void destroyAds() {
		for (NativeExpressAdapterItem<T> adapterItem : adapterItems) {
			if (adapterItem.isAdItem()) {
				adapterItem.destroyAdView();
			}
		}
	}

	@Override
	public int getCount() {
		return adapterItems.size();
	}

	@Override
	public Object getItem(int position) {
		return adapterItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the two VIEW_TYPE constants, whose values 0 and 1 lie in the range a ListView
		// requires.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return adapterItems.get(position).isAdItem() ? VIEW_TYPE_AD : VIEW_TYPE_ITEM;
	}

	/** Ad slots are not the user's items, so they take no item clicks. */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !adapterItems.get(position).isAdItem();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NativeExpressAdapterItem<T> adapterItem = adapterItems.get(position);
		if (!adapterItem.isAdItem()) {
			// The user's items get convertView for reuse; ad slots below ignore it and return
			// their own view.
			return getNonAdItemView(adapterItem.item, position, convertView, parent);
		}
		View adView = adapterItem.getAvailableAdView();
		// Sizes the slot to the ad size converted to pixels for this activity, whichever view is
		// shown.
		adView.setLayoutParams(new AbsListView.LayoutParams(adsConfig.adSize.getWidthInPixels(activity),
				adsConfig.adSize.getHeightInPixels(activity)));
		return adView;
	}
}
