/*
 * Opens another installed app with a video file, or sends the user to that app's market page and
 * remembers the video path for the package in private shared preferences. The path is stored
 * together with its save time. getCachedPath returns it only while it is no older than
 * cacheDurationMs, so the video can be picked up again after the install. clearPath removes both
 * entries.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import lib.util.text.helper.StringHelper;

import java.io.File;

public class AppLaunchHelper {
	/**
	 * 15 × 60 × 1000 = 900000 ms. The field is public and non-final, so changing it affects every
	 * later getCachedPath call.
	 */
	public static long cacheDurationMs = 15l * 60l * 1000l;

	protected static final String PREFS_NAME = "VideoPlayerAppManagerPreferences";
	protected static final String TIME_SUFFIX = "_saveTime";
	protected static final String PATH_SUFFIX = "_path";

	protected static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	protected static String saveTimeKey(String packageName) {
		return StringHelper.concat(packageName, TIME_SUFFIX);
	}

	protected static String pathKey(String packageName) {
		return StringHelper.concat(packageName, PATH_SUFFIX);
	}

	public static String getCachedPath(Context context, String packageName) {
		return getFreshPath(context, packageName, cacheDurationMs);
	}

	protected static boolean savePath(Context context, String packageName, String videoPath) {
		// commit writes synchronously; its result is ignored and the method always returns true.
		getPrefs(context).edit().putString(pathKey(packageName), videoPath)
				.putLong(saveTimeKey(packageName), System.currentTimeMillis()).commit();
		return true;
	}

	public static void clearPath(Context context, String packageName) {
		getPrefs(context).edit().remove(pathKey(packageName))
				.remove(saveTimeKey(packageName)).commit();
	}

	/**
	 * Example: with maxDiffMs 900000, a path saved at 1000000 and read at 1950000 gives a
	 * difference of 950000, which exceeds the limit, so the result is null. A path stored without
	 * its time reads savedTime 0 and counts as stale. Stale entries are left in the preferences.
	 */
	public static String getFreshPath(Context context, String packageName, long maxDiffMs) {
		String result = getPrefs(context).getString(pathKey(packageName), null);
		if (result != null) {
			long savedTime = getPrefs(context).getLong(saveTimeKey(packageName), 0);
			long currentTime = System.currentTimeMillis();
			if (currentTime - savedTime > maxDiffMs) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Returns false only when the app is missing and no activity handles the market intent. The
	 * path is saved before that check, so it stays stored even then.
	 */
	public static boolean launchOrInstall(Activity activity, String packageName, String videoPath, int requestCode) {
		Intent appIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (appIntent != null) {
			appIntent.putExtra("autoloadVideoUri", Uri.fromFile(new File(videoPath)));
			appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivityForResult(appIntent, requestCode);
		} else {
			AppLaunchHelper.savePath(activity, packageName, videoPath);

			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			if (activity.getPackageManager().queryIntentActivities(marketIntent, 0).size() > 0) {
				activity.startActivityForResult(marketIntent, requestCode);
			} else {
				return false;
			}
		}
		return true;
	}

	public static boolean isAppInstalled(Activity activity, String packageName) {
		PackageManager packageManager = activity.getPackageManager();
		Intent appIntent = packageManager.getLaunchIntentForPackage(packageName);
		if (appIntent != null) {
			return true;
		} else {
			return false;
		}
	}
}
