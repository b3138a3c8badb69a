/*
 * Adds no behaviour of its own: the constructor passes the activity and ad unit id straight to
 * VideoAdManager.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;

/**
 * The interstitial manager an activity gets from VideoLibraryApp.createAdManager: ads only while
 * the full version is not bought.
 */
public class ActivityAdManager extends VideoAdManager {
	public ActivityAdManager(Activity activity, String adUnitId) {
		super(activity, adUnitId);
	}
}
