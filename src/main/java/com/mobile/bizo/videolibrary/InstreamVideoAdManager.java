/*
 * Loads one full-screen in-stream video ad at a time and shows it inside a given parent view.
 * Construction starts the first load, the loading flag keeps loads from overlapping, and finishing
 * a video detaches the view, tells the listener and loads the next ad. Loading happens regardless
 * of the full version; only showAd checks it. release destroys the view and clears the context,
 * after which loadAd and showAd return false.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.InstreamVideoAdListener;
import com.facebook.ads.InstreamVideoAdView;
import com.mobile.bizo.common.Log;

public class InstreamVideoAdManager 
{
	public interface CompletionListener
	{
		void onAdCompleted(InstreamVideoAdManager manager);
	}
	
	protected String placementId;
	protected InstreamVideoAdView adView;
	protected Context context;
	protected CompletionListener listener;
	
	protected boolean loading;
	
	protected boolean isAdsEnabled()
	{
		if(context == null) 
			return false;
		
		return !UsageManager.isFullVersion(context);
	}
	
	public InstreamVideoAdManager(Context context, String placementId)
	{
		this.context = context;
		this.placementId = placementId;
		loadAd();
	}
	
	public synchronized boolean loadAd()
	{
		// Returns false while a load is pending or after release.
		if(loading || context == null)
			return false;

		loading = true;
		
		// The old view is destroyed before a new one replaces it.
		if(adView != null)
			adView.destroy();
		
		// The ad size is the whole screen in pixels.
		AdSize size = new AdSize(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
		adView = new InstreamVideoAdView(context, placementId, size);
		adView.setAdListener(new InstreamVideoAdListener()
		{
			
			@Override
			public void onLoggingImpression(Ad ad) { }
			
			@Override
			public void onError(Ad ad, AdError error)
			{
				loading = false;
				Log.i("test", "instream error, code=" + error.getErrorCode() + ", msg=" + error.getErrorMessage());
			}
			
			@Override
			public void onAdLoaded(Ad ad)
			{
				loading = false;
				Log.i("test", "instream ad loaded");
			}
			
			@Override
			public void onAdClicked(Ad ad) { }
			
			@Override
			public void onAdVideoComplete(Ad ad)
			{
				loading = false;
				// Removed from its parent before loadAd replaces the view.
				if(adView.getParent() != null)
					((ViewGroup) adView.getParent()).removeView(adView);
				if(listener != null)
					listener.onAdCompleted(InstreamVideoAdManager.this);
				
				loadAd();
			}
		});
		
		adView.loadAd();
		return true;
	}
	
	public void release()
	{
		if(adView != null)
			adView.destroy();
		
		context = null;
	}

	public boolean isAdReady() 
	{
		if(adView != null)
			return adView.isAdLoaded();
		else
			return false;
	}
	
	public boolean showAd(ViewGroup parent, CompletionListener listener) 
	{
		if(!isAdsEnabled()) 
			return false;
		
		if(!isAdReady()) 
		{
			// Starts a load only when none is pending; the caller has to try again later.
			if(!loading)
				loadAd();

			return false;
		}

		// The listener is kept for the completion callback of this showing.
		this.listener = listener;
		parent.addView(adView);
		return adView.show();
	}
}
