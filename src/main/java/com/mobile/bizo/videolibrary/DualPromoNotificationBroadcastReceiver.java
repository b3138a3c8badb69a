/*
 * Handles a tap on a promo notification carrying a PromoApp. It launches that app when the
 * preferences say it is installed and a launch intent exists; otherwise it opens its store page
 * through the market: scheme, then through the web URL if that does not resolve. If neither
 * resolves, nothing is started.
 */
package com.mobile.bizo.videolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mobile.bizo.common.ShareHelper;
import com.mobile.bizo.videolibrary.AppsSharedPreferences.PromoApp;

public class DualPromoNotificationBroadcastReceiver extends BroadcastReceiver {
	public static final String PROMO_APP_EXTRA_KEY = "promoApp";

	@Override
	public void onReceive(Context context, Intent intent) {
		PromoApp promoApp = intent != null ? (PromoApp) intent.getSerializableExtra(PROMO_APP_EXTRA_KEY) : null;
		if(promoApp == null) {
			return;
		}
		
		AppsSharedPreferences prefs = ((VideoLibraryApp) context.getApplicationContext()).getAppsSharedPreferences();
		Intent startIntent = prefs.isInstalled(promoApp.appPackage) ? context.getPackageManager().getLaunchIntentForPackage(promoApp.appPackage) : null;
		
		if(startIntent == null) {
			startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + promoApp.appPackage));
			if(!ShareHelper.canResolveActivity(context, startIntent)) {
				startIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + promoApp.appPackage));
				if(!ShareHelper.canResolveActivity(context, startIntent)) {
					startIntent = null;
				}
			}
		}
		
		if(startIntent != null) {
			// Required because the activity is started from a receiver context rather than from an
			// activity.
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startIntent);
		}
	}

}
