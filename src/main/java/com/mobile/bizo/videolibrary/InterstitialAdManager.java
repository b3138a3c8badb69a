/*
 * Loads and shows a full-screen interstitial ad through the ad-manager base class. Loading starts
 * at construction and again after each dismissal or refused show, is skipped while ads are
 * disabled or after onDestroy, and a flag prevents overlapping loads. The callback given to
 * showFullscreenAd receives open and close events and later load errors, and is kept until the
 * next showing.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

public class InterstitialAdManager extends AbstractAdManager
{
	protected Context context;
	protected String placementId;
	protected InterstitialAd interstitialAd;
	private boolean loading;
	private AdCallback callback;
	public InterstitialAdManager(Context context, String placementId)
	{
		this.context = context;
		this.placementId = placementId;
		loadAd();
	}
	
	@Override
	public boolean isAdReady() 
	{
		try 
		{
			// Any failure, such as no ad created yet or one cleared by onDestroy, counts as not
			// ready.
			return interstitialAd.isAdLoaded();
		} 
		catch (Throwable e)
		{
		}
		
		return false;
	}
	
	@Override
	public synchronized boolean loadAd()
	{
		if(loading || context == null || !isAdsEnabled())
			return false;

		loading = true;
		
		if(interstitialAd != null)
			interstitialAd.destroy();
		
		interstitialAd = new InterstitialAd(context, placementId);
		interstitialAd.setAdListener(new InterstitialAdListener() 
		{
			
			@Override
			public void onLoggingImpression(Ad ad) { }
			@Override
			public void onError(Ad ad, AdError error)
			{
				loading = false;
				if(callback != null)
					callback.onAdFailedToLoad(InterstitialAdManager.this);
			}
			@Override
			public void onAdLoaded(Ad ad)
			{
				loading = false;
				// Tells the base class that an ad is ready.
				InterstitialAdManager.this.onAdLoaded();
			}
			@Override
			public void onAdClicked(Ad ad) { }
			
			@Override
			public void onInterstitialDisplayed(Ad ad)
			{
				if(callback != null)
					callback.onAdOpened(InterstitialAdManager.this);
			}
			
			@Override
			public void onInterstitialDismissed(Ad ad) 
			{
				// A new ad is loaded right after dismissal, so one is ready for the next show.
				loading = false;
				if(callback != null)
					callback.onAdClosed(InterstitialAdManager.this);
				
				loadAd();
			}
		});
		
		interstitialAd.loadAd();
		return true;
	}
	
	@Override
	public void onDestroy() 
	{
		context = null;
		
		if(interstitialAd != null)
		{
			interstitialAd.destroy();
			interstitialAd = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean showFullscreenAd() 
	{
		return showFullscreenAd(null);
	}

	@Override
	public boolean showFullscreenAd(AdCallback callback)
	{
		if(!isAdsEnabled()) 
		{
			// Callers hear about each refusal through the callback before false is returned.
			if(callback != null)
				callback.onAdsDisabled(this);
			
			return false;
		}
		
		if(!isAdReady()) 
		{
			if(callback != null)
				callback.onAdFailedToLoad(this);

			if(!loading)
				loadAd();

			return false;
		}

		// Stored only when the ad is actually shown, so a refused call leaves the previous
		// callback in place.
		this.callback = callback;
		return interstitialAd.show();
	}
}
