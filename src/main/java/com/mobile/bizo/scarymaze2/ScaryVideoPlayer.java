/*
 * Customises the shared video player with a single ad manager and the share text. Ads are enabled
 * only while the app is not the full version.
 */
package com.mobile.bizo.scarymaze2;

import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.videolibrary.UsageManager;
import com.mobile.bizo.videolibrary.VideoPlayer;

import java.util.ArrayList;
import java.util.List;

public class ScaryVideoPlayer extends VideoPlayer {
	@Override
	protected List<AbstractAdManager> createAdManagers() {
		List<AbstractAdManager> managers = new ArrayList<AbstractAdManager>();
		final String adUnitId = ((ScaryMazeApp) getApplication()).getAdUnitId();
		managers.add(new AdManager(this, adUnitId) {
			@Override
			protected boolean isAdsEnabled() {
				// This check runs inside the ad manager, so the full-version state is read each
				// time the manager asks.
				return !UsageManager.isFullVersion(ScaryVideoPlayer.this);
			}
		});
		return managers;
	}

	@Override
	protected String getShareText() {
		return getString(R.string.share_video);
	}
}
