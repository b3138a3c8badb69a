// Stand-in for AddApptr's AATKit (com.intentsoftware.addapptr.AATKit, AATKit): keeps the named
// placements and a plain empty view for each banner placement, but no ad ever loads: each start
// of a placement's auto-reload reports "no ad" to the delegate on the main thread, hasAd is false
// and show does nothing.
package com.intentsoftware.addapptr;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.intentsoftware.addapptr.ad.VASTAdData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AATKit {
	public interface Delegate {
		void aatkitHaveAd(int placementId);

		void aatkitNoAd(int placementId);

		void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout bannerView);

		void aatkitObtainedAdRules(boolean fromTheServer);

		void aatkitUnknownBundleId();

		void aatkitShowingEmpty(int placementId);

		void aatkitPauseForAd(int placementId);

		void aatkitResumeAfterAd(int placementId);

		void aatkitHaveVASTAd(int placementId, VASTAdData data);

		void aatkitUserEarnedIncentive(int placementId);
	}

	public enum Consent {
		OBTAINED, WITHHELD, UNKNOWN
	}

	private static Context context;
	private static Delegate delegate;
	/** A placement's id is its index here. */
	private static final List<String> placementNames = new ArrayList<String>();
	private static final List<PlacementSize> placementSizes = new ArrayList<PlacementSize>();
	private static final Map<Integer, View> bannerViews = new HashMap<Integer, View>();

	private AATKit() {
	}

	/** Starts afresh: placements made before are forgotten. */
	public static void init(AATKitConfiguration configuration) {
		context = configuration.application;
		delegate = configuration.delegate;
		placementNames.clear();
		placementSizes.clear();
		bannerViews.clear();
	}

	/** Consent changes nothing here, since no ad is ever requested. */
	public static void reconfigure(AATKitRuntimeConfiguration configuration) {
	}

	/** Returns -1 when no placement has this name. */
	public static int getPlacmentIdForName(String name) {
		return placementNames.indexOf(name);
	}

	public static int createPlacement(String name, PlacementSize size) {
		placementNames.add(name);
		placementSizes.add(size);
		return placementNames.size() - 1;
	}

	public static int createRewardedVideoPlacement(String name) {
		return createPlacement(name, PlacementSize.Fullscreen);
	}

	public static boolean hasAdForPlacement(int placementId) {
		return false;
	}

	public static boolean showPlacement(int placementId) {
		return false;
	}

	public static void onActivityResume(Activity activity) {
	}

	public static void onActivityPause(Activity activity) {
	}

	public static void startPlacementAutoReload(final int placementId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (delegate != null) {
					delegate.aatkitNoAd(placementId);
				}
			}
		});
	}

	public static void stopPlacementAutoReload(int placementId) {
	}

	/** The banner's view, made on first use; fullscreen placements have none. */
	public static View getPlacementView(int placementId) {
		if (placementSizes.get(placementId) == PlacementSize.Fullscreen) {
			return null;
		}
		View view = bannerViews.get(placementId);
		if (view == null) {
			view = new FrameLayout(context);
			bannerViews.put(placementId, view);
		}
		return view;
	}
}
