/*
 * Runs cross-promotion among a fixed set of sibling apps through per-package preferences that the
 * apps read from each other. Starting a promotion picks the first enum entry that is neither this
 * app nor marked pro-used. It writes the target package, an end time and a hash of both to this
 * app's own preferences, then posts a notification and schedules a follow-up job. An app finds its
 * promoters by reading every other entry's preferences and keeping only unexpired records whose
 * hash matches. A read from another package that throws is treated as absent.
 */
package com.mobile.bizo.videolibrary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.common.ConnectionResult;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.preferences.PackagePreferences;

import java.util.ArrayList;
import java.util.List;

public class AppsSharedPreferences {
	protected static final String TAG = "AppsSharedPreferences";
	protected static final String KEY_PRO_USED = "proUsed";
	protected static final String KEY_INSTALLED = "installed";
	protected static final String KEY_PROMO_END = "proPromoEnd";
	protected static final String KEY_PROMO_PACKAGE = "proPromoPackage";
	protected static final String KEY_PROMO_HASH = "proPromoHash";

	/**
	 * The enum order sets the priority: getNextPromoApp takes the first eligible entry, and
	 * getPromoApp returns the first matching promoter.
	 */
	public enum PromoApp {
		REVERSE("com.mobile.bizo.reverse", "Reverse Movie FX", R.drawable.promo_reverse),
		SLOW_MOTION("com.mobile.bizo.slowmotion", "Slow Motion Video FX", R.drawable.promo_slow_motion),
		VIDEO_FILTERS("com.mobile.bizo.videofilters", "V2Art", R.drawable.promo_video_filters);

		public final String appPackage;
		public final String name;
		public final int iconResId;

		PromoApp(String appPackage, String name, int iconResId) {
			this.appPackage = appPackage;
			this.name = name;
			this.iconResId = iconResId;
		}
	}

	protected Context context;

	public AppsSharedPreferences(Context context) {
		this.context = context;
	}

	public void setProUsed(boolean proUsed) {
		getOwnPrefs().putBoolean(KEY_PRO_USED, proUsed);
	}

	public void setInstalled(boolean installed) {
		getOwnPrefs().putBoolean(KEY_INSTALLED, installed);
	}

	/**
	 * Reads the flag from the other package's preferences; a missing value or a RuntimeException
	 * gives false.
	 */
	public boolean isInstalled(String packageName) {
		try {
			return getPrefs(packageName).getBoolean(KEY_INSTALLED, false);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Every call creates a new PackagePreferences for the package, always under the TAG name, so
	 * all apps use the same keys.
	 */
	protected PackagePreferences getPrefs(String packageName) {
		return new PackagePreferences(context, packageName, TAG);
	}

	protected PackagePreferences getOwnPrefs() {
		return getPrefs(context.getPackageName());
	}

	public void showPromoNotification(PromoApp promoApp) {
		final Intent promoIntent = createPromoIntent(promoApp);
		final int promoIconId = getPromoIconResId(promoApp);
		final int defaultIconId = getDefaultIconResId(promoApp);

		final String promoMsg = getPromoMessage(promoApp);
		final String remainingTimeText = getRemainingTimeText(promoApp);

		String channelId = getChannelId();
		int notificationId = getNotificationId();

		postNotification(context, promoIntent, promoIconId, defaultIconId, promoMsg, remainingTimeText, channelId, notificationId);
	}

	protected Intent createPromoIntent(PromoApp promoApp) {
		// The enum itself is put as the extra, which works because enums are Serializable; the
		// scheduled job instead passes promoApp.name().
		Intent promoIntent = new Intent(context, DualPromoNotificationBroadcastReceiver.class);
		promoIntent.putExtra(DualPromoNotificationBroadcastReceiver.PROMO_APP_EXTRA_KEY, promoApp);
		return promoIntent;
	}

	protected int getPromoIconResId(PromoApp promoApp) {
		return promoApp.iconResId;
	}

	protected int getDefaultIconResId(PromoApp promoApp) {
		return R.drawable.promo_notification_small_icon;
	}

	protected String getPromoMessage(PromoApp promoApp) {
		return context.getString(R.string.promo_message, promoApp.name);
	}

	/**
	 * Takes the latest end time among valid promoters and caps the remaining time at the promo
	 * duration. It then rounds to hours with a floor of 2. Example: 30 h left gives 30, 90 minutes
	 * gives 2 (1.5 rounds to 2), and an expired promotion or no promoter (end 0, negative
	 * remainder) also gives 2.
	 */
	protected String getRemainingTimeText(PromoApp promoApp) {
		long promoEndTimeMillis = 0l;
		for (PromoApp promoter : getPromotersOf(promoApp.appPackage)) {
			try {
				PackagePreferences promoterPrefs = getPrefs(promoter.appPackage);
				promoEndTimeMillis = Math.max(promoEndTimeMillis, promoterPrefs.getLong(KEY_PROMO_END, 0l));
			} catch (RuntimeException e) {}
		}

		long remainingTimeMillis = Math.min(promoEndTimeMillis - System.currentTimeMillis(), getPromoDurationMillis());

		long remainingHours = Math.max(2l, Math.round((remainingTimeMillis / 1d) / (1000d * 3600d)));
		return context.getString(R.string.promo_remaining_hours, remainingHours);
	}

	public PromoApp getNextPromoApp() {
		// start from first promoted app in enumeration
		for (PromoApp promoApp : PromoApp.values()) {
			// A package whose pro-used flag cannot be read counts as not used, so it stays
			// eligible.
			if (!context.getPackageName().equals(promoApp.appPackage) && !isProUsed(promoApp.appPackage)) {
				return promoApp;
			}
		}
		return null;
	}

	/**
	 * If there is an app to promote, stores its promotion and shows and schedules the promo notification.
	 */
	public PromoApp selectAndStartPromo() {
		PromoApp promoApp = getNextPromoApp();
		if (promoApp != null) {
			// start promotion
			try {

				final String promoPackage = promoApp.appPackage;

				// The end time is hashed together with the package, so another app accepts the
				// record only if both values are unchanged.
				long promoEnd = System.currentTimeMillis() + getPromoDurationMillis();
				String promoHash = computeHash(promoPackage, promoEnd);

				getOwnPrefs().putLong(KEY_PROMO_END, promoEnd);
				getOwnPrefs().putString(KEY_PROMO_PACKAGE, promoPackage);
				getOwnPrefs().putString(KEY_PROMO_HASH, promoHash);
			} catch (RuntimeException e) {
				Log.e("AppSharedPreferences", "error launching dual promo", e);
				return null;
			}

			// shouldSchedule always returns true here; subclasses can override it to suppress both
			// the notification and the job.
			if (shouldSchedule(promoApp)) {
				showPromoNotification(promoApp);
				schedulePromoNotification(promoApp);
			}

		}
		return promoApp;
	}

	public boolean isPromoted() {
		return isPromotedBy(context.getPackageName());
	}

	public boolean isPromotedBy(String packageName) {
		return !getPromotersOf(packageName).isEmpty();
	}

	/**
	 * The app that currently promotes this one, or null when none does.
	 */
	public PromoApp getPromoApp() {
		List<PromoApp> promoters = getPromotersOf(context.getPackageName());
		return promoters.isEmpty() ? null : promoters.get(0);
	}

	/**
	 * Ends this app's own promotion of another app; its entries no longer validate.
	 */
	public void clearPromoApps() {
		// An end time of 0 fails the promoEnd > now test in getPromotersOf, so other apps stop
		// listing this app as a promoter.
		getOwnPrefs().putLong(KEY_PROMO_END, 0L);
		getOwnPrefs().putString(KEY_PROMO_PACKAGE, "");
		getOwnPrefs().putString(KEY_PROMO_HASH, "");
	}

	/**
	 * The promoted package's own enum entry is skipped. Each other entry counts only if its stored
	 * target equals the package, its end time is in the future, and its stored hash equals
	 * computeHash of that target and end time. Any RuntimeException while reading skips the entry.
	 */
	public List<PromoApp> getPromotersOf(String promotedPackage) {
		List<PromoApp> promoters = new ArrayList<PromoApp>();

		for (PromoApp promoApp : PromoApp.values()) {
			if (promotedPackage.equals(promoApp.appPackage)) {
				// ignore app's promotion
			} else {
				try {
					PackagePreferences promoAppSP = getPrefs(promoApp.appPackage);
					String promotedByDual = promoAppSP.getString(KEY_PROMO_PACKAGE, "");
					if (promotedByDual.equals(promotedPackage)) {
						long promoEnd = promoAppSP.getLong(KEY_PROMO_END, 0L);
						if (promoEnd > System.currentTimeMillis() && promoAppSP.getString(KEY_PROMO_HASH, "").equals(computeHash(promotedByDual, promoEnd))) {
							// add app that promotes this
							promoters.add(promoApp);
						} else {
							// ignore expired and invalid promotions
							continue;
						}
					} else {
						// ignore other promotions
						continue;
					}
				} catch (RuntimeException e) {
					continue;
				}
			}
		}

		return promoters;
	}

	public boolean isProUsed(String packageName) {
		try {
			return getPrefs(packageName).getBoolean(KEY_PRO_USED, false);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * The fixed strings, the package and the end time are concatenated in a set order and hashed
	 * with MD5. Writers and readers must use the same order for their hashes to match.
	 */
	protected String computeHash(String promotedByDual, long promoEnd) {
		StringBuilder sb = new StringBuilder("4kas02d");
		sb.append(promotedByDual);
		sb.append("z9clza2");
		sb.append(promoEnd);
		sb.append("r25nbaw");
		String hash = HashHelper.calculateMD5(sb.toString());
		return hash;
	}

	protected boolean schedulePromoNotification(PromoApp promoApp) {
		// The job is scheduled only when Google Play services reports SUCCESS; otherwise the
		// method logs and returns false.
		int checkedPlayServicesStatus = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		if (checkedPlayServicesStatus == ConnectionResult.SUCCESS) {
			FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

			Bundle bundle = new Bundle();
			bundle.putSerializable(DualPromoNotificationScheduleService.PROMO_APP_NAME_EXTRA, promoApp.name());
			// With the default 48 h duration, 172800 s × 0.75 gives a window start of 129600 s (36
			// h) and an end one hour later at 133200 s.
			int windowStart = (int) (getPromoDurationMillis() / 1000 * 0.75f);
			int windowEnd = windowStart + 60 * 60;

			// setReplaceCurrent(true) with a fixed tag means a new promotion replaces any
			// previously scheduled job instead of adding another.
			Job job = dispatcher.newJobBuilder().setService(DualPromoNotificationScheduleService.class).setTag(AppsSharedPreferences.class.getCanonicalName()).setLifetime(2).setReplaceCurrent(true).setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
					.setConstraints(new int[] { 2 }).setExtras(bundle).setTrigger(Trigger.executionWindow(windowStart, windowEnd)).build();
			dispatcher.schedule(job);
			return true;
		} else {
			Log.e("AppSharedPreferences", "schedule notification failed: google play services unavailable");
			return false;
		}

	}

	protected void postNotification(Context context, Intent promoIntent, int promoIconResId, int defaultIconResId, String promoMsg, String remainingTimeText, String channelId, int notificationId) {
		promoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and
		// replaces its extras with the new promo app.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, promoIntent, PendingIntent.FLAG_UPDATE_CURRENT | 2);

		boolean isOldAndroid = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, (String) null);
		// Before Lollipop the promo icon is the small icon and no large icon is set. From Lollipop
		// on, the default small icon is used and the promo icon is decoded as the large icon.
		builder.setSmallIcon(isOldAndroid ? promoIconResId : defaultIconResId);
		builder.setContentTitle(promoMsg);
		builder.setContentText(remainingTimeText);
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		if (!isOldAndroid) {
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), promoIconResId));
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O a notification needs a channel, so one is created with the id also used
		// as its visible name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
			builder.setChannelId(channelId);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Notifying with a fixed id replaces any earlier promo notification instead of stacking a
		// second one.
		notificationManager.notify(notificationId, builder.build());

	}

	protected boolean shouldSchedule(PromoApp promoApp) {
		return true;
	}

	/**
	 * 48 h in milliseconds. It drives the stored end time, the remaining-hours cap and the job
	 * window.
	 */
	protected long getPromoDurationMillis() {
		return 48 * 60 * 60 * 1000L; //48h
	}

	protected String getChannelId() {
		return "PROMOTIONS";
	}

	protected int getNotificationId() {
		return 1381;
	}

}
