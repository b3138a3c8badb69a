// Stand-in for the one internal helper of the YouTube Android Player API
// (com.google.android.youtube.player.internal, YouTubeAndroidPlayerApi jar, which Maven does not serve)
// that the code calls by its obfuscated name: c(Context) gives the calling app's version name.
package com.google.android.youtube.player.internal;

import android.content.Context;
import android.content.pm.PackageManager;

public final class c_2 {
	private c_2() {
	}

	public static String c(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
