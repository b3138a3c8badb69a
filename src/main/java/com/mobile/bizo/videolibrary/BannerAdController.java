/*
 * Puts an AATKit banner placement into a given ViewGroup and, with autoHide, shows or hides that
 * container as ads arrive or run out. It finds the placement by name or creates a 320x53 one, then
 * registers itself with the app's AATKitManager, which forwards that placement's events here.
 * attachPlacement adds the view and starts auto reload, and detachPlacement removes the view from
 * whatever parent holds it. release unregisters and drops the container, after which
 * attachPlacement only restarts reloading.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.AATKit.Delegate;
import com.intentsoftware.addapptr.BannerPlacementLayout;
import com.intentsoftware.addapptr.PlacementSize;
import com.intentsoftware.addapptr.ad.VASTAdData;

public class BannerAdController implements Delegate {

	protected int placementId;
	protected ViewGroup container;
	protected boolean autoHide;

	public BannerAdController(Context context, String placementName, ViewGroup container) {
		this(context, placementName, container, false);
	}

	public BannerAdController(Context context, String placementName, ViewGroup container, boolean autoHide) {
		placementId = AATKit.getPlacmentIdForName(placementName);
		// -1 means no placement of that name exists yet.
		if(placementId == -1) {
			placementId = AATKit.createPlacement(placementName, PlacementSize.Banner320x53);
		}
		// The manager keeps one delegate per id, so a later controller on the same placement
		// replaces this one until this one is attached again.
		getManager(context).registerDelegate(placementId, this);
		this.container = container;
		this.autoHide = autoHide;
	}

	protected AATKitManager getManager(Context context) {
		return ((VideoLibraryApp)context.getApplicationContext()).getAATKitManager();
	}

	public void release(Context context) {
		getManager(context).unregisterDelegate(placementId, this);
		container = null;
	}

	public void attachPlacement() {
		View placementView = AATKit.getPlacementView(placementId);
		if (container != null) {
			getManager(container.getContext()).registerDelegate(placementId, this);
			// A view can have only one parent, so the placement view must be detached from any
			// earlier container before it is added here.
			container.addView(placementView);
		}
		// Auto reload starts even when the container is null and no view was added.
		AATKit.startPlacementAutoReload(placementId);
	}

	public void detachPlacement() {
		View placementView = AATKit.getPlacementView(placementId);
		// Removes the view from its current parent, which need not be this controller's container;
		// auto reload keeps running.
		if (placementView.getParent() != null) {
			((ViewGroup) placementView.getParent()).removeView(placementView);
		}
	}

	@Override
	public void aatkitHaveAd(int i) {
		if (placementId == i) {
			// Visibility changes only with autoHide, and only until release drops the container.
			if (container != null && autoHide) {
				container.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void aatkitNoAd(int i) {
		if (placementId == i) {
			if (container != null && autoHide) {
				container.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void aatkitHaveAdForPlacementWithBannerView(int i, BannerPlacementLayout bannerPlacementLayout) {

	}

	@Override
	public void aatkitHaveVASTAd(int i, VASTAdData vastAdData) {

	}

	@Override
	public void aatkitObtainedAdRules(boolean b) {

	}

	@Override
	public void aatkitUnknownBundleId() {

	}

	@Override
	public void aatkitShowingEmpty(int i) {

	}

	@Override
	public void aatkitPauseForAd(int i) {

	}

	@Override
	public void aatkitResumeAfterAd(int i) {

	}

	@Override
	public void aatkitUserEarnedIncentive(int i) {

	}
}
