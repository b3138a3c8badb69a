/*
 * Job that shows the promo notification for the PromoApp named in its extras, but only when that
 * app's pro version is unused and the app is marked as promoted. An empty or unknown name makes
 * valueOf throw, and the job then does nothing.
 */
package com.mobile.bizo.videolibrary;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.mobile.bizo.videolibrary.AppsSharedPreferences.PromoApp;

public class DualPromoNotificationScheduleService extends JobService {
	public static final String PROMO_APP_NAME_EXTRA = "promoAppName";
	
	@Override
	public boolean onStartJob(JobParameters params) {
		String promoAppName = params.getExtras().getString(PROMO_APP_NAME_EXTRA, "");
		PromoApp promoApp = null;
		try {
			promoApp = PromoApp.valueOf(promoAppName);
		} catch (IllegalArgumentException e) {
		}

		if(promoApp != null) {
			AppsSharedPreferences prefs = ((VideoLibraryApp) getApplication()).getAppsSharedPreferences();
			if(!prefs.isProUsed(promoApp.appPackage) && prefs.isPromotedBy(promoApp.appPackage)) {
				prefs.showPromoNotification(promoApp);
			}
		}
		
		// The work is done synchronously, so the job reports no pending work.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Asks the dispatcher to retry if the job is stopped early.
		return true;
	}

}
