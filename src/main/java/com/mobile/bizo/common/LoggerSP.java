/*
 * Appends timestamped lines to a preferences file under numbered keys. Each call writes its line
 * and removes the one maxLines older in the same edit, so the file holds at most maxLines lines.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A log of the last lines, kept in shared preferences so that a crash report can carry them (ACRA
 * reads the preferences file). Keys are zero-padded line numbers, so they sort in order; once
 * there are more than maxLines, the oldest line is removed.
 */
public class LoggerSP {
	private final SharedPreferences preferences;
	private final int maxLines;
	/**
	 * The number the next line gets; it is rebuilt in the constructor, so numbering continues
	 * across restarts instead of starting again at 0.
	 */
	private long nextLine;

	public LoggerSP(Context context, String preferencesName, int maxLines) {
		this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		this.maxLines = maxLines;
		for (String key : preferences.getAll().keySet()) {
			try {
				nextLine = Math.max(nextLine, Long.parseLong(key) + 1);
			} catch (NumberFormatException e) {
				// not a line of this log
			}
		}
	}

	/**
	 * Synchronized so that two threads never write under the same number.
	 */
	public synchronized void log(String message) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		SharedPreferences.Editor editor = preferences.edit().putString(key(nextLine), time + " " + message);
		if (nextLine >= maxLines) {
			editor.remove(key(nextLine - maxLines));
		}
		nextLine++;
		// apply writes asynchronously, so a line may not yet be on disk when this returns.
		editor.apply();
	}

	private static String key(long line) {
		// Ten zero-padded digits, e.g. 7 becomes "0000000007", so text order matches number order.
		return String.format(Locale.US, "%010d", line);
	}
}
