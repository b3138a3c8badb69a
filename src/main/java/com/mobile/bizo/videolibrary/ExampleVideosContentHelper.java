/*
 * Keeps counters about downloaded example videos in a private SharedPreferences file and posts
 * notifications that open the app's settings activity. updateDownloadedCount stores the new total
 * and the change from the previously stored total, so getDownloadedDiff reports how many videos
 * the latest update added or removed. A flag saying whether the "downloaded" dialog should be
 * shown is kept in the same file. The two notification methods build the same kind of
 * high-priority, auto-cancelling notification under one id, so posting one replaces whichever is
 * showing. Instances pair the inherited content logic with a manager factory and a data listener,
 * and can be sent through a Parcel.
 */
package com.mobile.bizo.videolibrary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import com.mobile.bizo.content.ContentHelper;

import java.util.Locale;

public class ExampleVideosContentHelper extends ContentHelper implements Parcelable {
	private static final long SCHEMA_VERSION = 1;
	
	/**
	 * One id for both notification methods, so a new notification replaces the visible one instead
	 * of stacking.
	 */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Used both as the channel id and as its user-visible name on Android O and later.
	 */
	private static final String CHANNEL_ID = "New example";

	private static final String PREFS_NAME = "exampleVideosPreferences";
	private static final String KEY_DOWNLOADED_COUNT = "exampleVideosDownloadedCount";
	private static final String KEY_DOWNLOADED_DIFF = "exampleVideosDownloadedDiff";
	private static final String KEY_SHOW_DIALOG = "showExampleVideosDownloadedDialog";

	public ExampleVideosContentHelper() {
		// The factory gives the inherited content logic the app's ConfigDataManager.
		super(0, new ExampleVideosManagerFactory());
		setListener(new ExampleVideosContentDataListener());
	}
	
	public static void updateDownloadedCount(Context context, int count) {
		// The diff has to be computed before the count is overwritten. With a stored count of 5
		// and a new count of 8 the diff is 3; on first use the stored count defaults to 0, so the
		// diff equals the new count.
		ExampleVideosContentHelper.setDownloadedDiff(context, count - ExampleVideosContentHelper.getDownloadedCount(context));
		// commit writes synchronously, so the new values are on disk when this method returns.
		getExampleVideosPreferences(context).edit()
			.putInt(KEY_DOWNLOADED_COUNT, count)
			.commit();
	}

	public static void setDownloadedDiff(Context context, int diff) {
		getExampleVideosPreferences(context).edit()
				.putInt(KEY_DOWNLOADED_DIFF, diff)
				.commit();
	}

	public static int getDownloadedCount(Context context) {
		// Returns 0 until updateDownloadedCount has stored a value.
		return getExampleVideosPreferences(context).getInt(KEY_DOWNLOADED_COUNT, 0);
	}

	public static int getDownloadedDiff(Context context) {
		return getExampleVideosPreferences(context).getInt(KEY_DOWNLOADED_DIFF, 0);
	}
	
	private static SharedPreferences getExampleVideosPreferences(Context context) {
		// Every key of this helper lives in this one private preferences file.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean shouldShowDownloadedDialog(Context context) {
		// Returns false until setShowDownloadedDialog(context, true) has been called.
		return getExampleVideosPreferences(context).getBoolean(KEY_SHOW_DIALOG, false);
	}

	public static void showLaunchNotification(Context context) {
		// Requires the application object to be a VideoLibraryApp, otherwise the cast throws. MAIN
		// plus LAUNCHER makes the intent resemble a launch from the home screen.
		final Intent launchIntent = new Intent(context, ((VideoLibraryApp) context.getApplicationContext()).getSettingsActivityClass());
		launchIntent.setAction(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 keeps this PendingIntent apart from the one in showNewVideoNotification,
		// which uses 1. FLAG_UPDATE_CURRENT refreshes an existing PendingIntent that has the same
		// request code.
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Before Lollipop the full icon doubles as the small icon and no large icon is set.
		final boolean legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
		// The channel is left null here and set further down only on Android O and later, where
		// channels exist.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, (String) null);
		mBuilder.setSmallIcon(legacy ? R.drawable.notification_icon : R.drawable.notification_small_icon);
		mBuilder.setContentTitle(context.getString(R.string.notification_title));
		mBuilder.setContentText(context.getString(R.string.new_examples_notification_text));
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setAutoCancel(true);
		mBuilder.setPriority(Notification.PRIORITY_HIGH);
		if (!legacy) {
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon));
		}
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android O and later drop notifications that have no channel. Creating a channel that
		// already exists does no harm, so this runs on every call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
			mBuilder.setChannelId(CHANNEL_ID);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	public static void setShowDownloadedDialog(Context context, boolean shouldShow) {
		getExampleVideosPreferences(context).edit()
				.putBoolean(KEY_SHOW_DIALOG, shouldShow)
				.commit();
	}

	/**
	 * Rebuilds instances through the Parcel constructor, which lets the inherited state restore
	 * itself.
	 */
	public static final Parcelable.Creator<ExampleVideosContentHelper> CREATOR = new Parcelable.Creator<ExampleVideosContentHelper>() {
		@Override
		public ExampleVideosContentHelper createFromParcel(Parcel in) {
			return new ExampleVideosContentHelper(in);
		}
		
		@Override
		public ExampleVideosContentHelper[] newArray(int size) {
			return new ExampleVideosContentHelper[size];
		}
	};

	public ExampleVideosContentHelper(Parcel in) {
		super(in);
	}

	public static void showNewVideoNotification(Context context, VideoItem videoItem) {
		final Intent launchIntent = new Intent(context, ((VideoLibraryApp) context.getApplicationContext()).getSettingsActivityClass());
		launchIntent.setAction(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The video id travels as an extra so that the opened activity can load that example
		// directly.
		launchIntent.putExtra("autoloadExampleVideoId", videoItem.getVideoId());
		// Clearing the task makes the activity start fresh and read the extra, instead of resuming
		// an existing instance.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Request code 1 separates this PendingIntent from the launch one, so FLAG_UPDATE_CURRENT
		// doesn't replace the launch intent's extras, or these, with the other's.
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		final boolean legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, (String) null);
		mBuilder.setSmallIcon(legacy ? R.drawable.notification_icon : R.drawable.notification_small_icon);
		mBuilder.setContentTitle(context.getString(R.string.notification_title));
		// Text is the localized prefix, a colon, and the video title.
		mBuilder.setContentText(String.format(Locale.getDefault(), "%s: %s",
				context.getString(R.string.new_example_notification_prefix),
				videoItem.getTitle()));
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setAutoCancel(true);
		mBuilder.setPriority(Notification.PRIORITY_HIGH);
		if (!legacy) {
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon));
		}
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
			mBuilder.setChannelId(CHANNEL_ID);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
