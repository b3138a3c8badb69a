/*
 * Shows fullscreen AATKit ads for one named placement and turns AATKit's delegate events into
 * AdCallback calls. The constructor finds or creates the placement and registers with the app's
 * AATKitManager. onResume registers again and starts auto-reload, onPause stops it, and onDestroy
 * unregisters and drops the activity. A callback passed to showFullscreenAd is kept and receives
 * the open and close events that follow.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Context;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.BannerPlacementLayout;
import com.intentsoftware.addapptr.PlacementSize;
import com.intentsoftware.addapptr.ad.VASTAdData;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

/**
 * Fullscreen ad wrapper around one AATKit placement. The instance registers as that placement's
 * delegate in the app-wide registry when made and on each resume, and leaves it at onDestroy
 * unless another manager on the same placement has registered since.
 */
public class AatkitAdManager extends AbstractAdManager implements AATKit.Delegate {
	/**
	 * Used for lifecycle forwarding and for every registry lookup, and set to null in onDestroy,
	 * so no lifecycle method may run on this instance after that.
	 */
	protected Activity activity;
	protected int placementId;
	protected boolean forwardLifecycle;
	
	protected AdCallback callback;
	
	public AatkitAdManager(Activity activity, String placementName) {
		this(activity, placementName, false);
	}

	public AatkitAdManager(Activity activity, String placementName, boolean forwardLifecycle) {
		this.activity = activity;
		this.forwardLifecycle = forwardLifecycle;
		
		// -1 means AATKit has no placement under this name yet, so one is created; the constructor
		// calls the overridable createPlacement, which lets a subclass choose the placement kind.
		placementId = AATKit.getPlacmentIdForName(placementName);
		if(placementId == -1) {
			placementId = createPlacement(placementName);
		}
		
		AATKitManager aatkitManager = getRegistry(activity);
		aatkitManager.registerDelegate(placementId, this);
	}

	protected int createPlacement(String placementName) {
		return AATKit.createPlacement(placementName, PlacementSize.Fullscreen);
	}
	
	@Override
	public boolean isAdReady() {
		return AATKit.hasAdForPlacement(placementId);
	}

	@Override
	public boolean loadAd() {
		// Nothing is requested here: ads arrive through the auto-reload started in onResume, and
		// the caller is told that no load was started.
		return false;
	}

	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}

	@Override
	public boolean showFullscreenAd(AdCallback callback) {
		// Checks run in order, disabled ads first and a missing ad second; each is reported to the
		// callback if one is given and answered with false, leaving the stored callback unchanged.
		if(!isAdsEnabled()) {
			if(callback != null) callback.onAdsDisabled(this);
			return false;
		}
		
		if(!isAdReady()) {
			if(callback != null) callback.onAdFailedToLoad(this);
			return false;
		}
		
		// Stored before showing so the delegate methods below can reach it; it stays set after the
		// ad closes until the next call that passes both checks replaces it, and passing null
		// clears it.
		this.callback = callback;
		
		return AATKit.showPlacement(placementId);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Activity resume and pause reach AATKit only when forwardLifecycle is set; auto-reload is
		// started only while ads are enabled and stopped either way.
		if(forwardLifecycle) {
			AATKit.onActivityResume(activity);
		}
		getRegistry(activity).registerDelegate(placementId, this);
		
		if(isAdsEnabled()) {
			AATKit.startPlacementAutoReload(placementId);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(forwardLifecycle) {
			AATKit.onActivityPause(activity);
		}
		
		AATKit.stopPlacementAutoReload(placementId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		AATKitManager aatkitManager = getRegistry(activity);
		aatkitManager.unregisterDelegate(placementId, this);
		
		activity = null;
	}

	protected AATKitManager getRegistry(Context context) {
		// The cast requires the application object to be a VideoLibraryApp.
		return ((VideoLibraryApp) context.getApplicationContext()).getAATKitManager();
	}

	//Delegate
	@Override
	public void aatkitPauseForAd(int placementId) {
		// AATKit calls this when the ad takes over the screen; it is forwarded as onAdOpened to
		// the last stored callback, and aatkitResumeAfterAd below forwards the close the same way.
		if(callback != null) {
			callback.onAdOpened(this);
		}
	}

	@Override
	public void aatkitResumeAfterAd(int placementId) {
		if(callback != null) {
			callback.onAdClosed(this);
		}
	}
	
	/**
	 * The remaining delegate events are ignored for fullscreen ads; the rewarded subclass
	 * overrides aatkitUserEarnedIncentive.
	 */
	@Override
	public void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout placementLayout) { }
	@Override
	public void aatkitHaveVASTAd(int placementId, VASTAdData vastAd) { }
	@Override
	public void aatkitHaveAd(int placementId) { }
	@Override
	public void aatkitNoAd(int placementId) { }
	@Override
	public void aatkitShowingEmpty(int placementId) { }
	@Override
	public void aatkitUserEarnedIncentive(int placementId) { }
	@Override
	public void aatkitObtainedAdRules(boolean configured) { }
	@Override
	public void aatkitUnknownBundleId() { }
}
