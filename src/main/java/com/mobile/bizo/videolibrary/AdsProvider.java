/*
 * Supplies the app's small icon to the InvitesHelper base and turns its confirmation step on only
 * when the app is not the full version.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import app.invite.InvitesHelper;

public class AdsProvider extends InvitesHelper {

	public AdsProvider(Context context) {
		super(context);
	}

	@Override
	protected int getSmallIconRes(Context context) {
		return R.drawable.small_icon;
	}

	@Override
	protected boolean isConfirmationEnabled(Context context) {
		return !UsageManager.isFullVersion(context);
	}
}
