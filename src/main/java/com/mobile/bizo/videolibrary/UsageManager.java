/*
 * Keeps per-install usage and licence state in the private SharedPreferences file
 * "UsagePreferences", through static accessors that each take a Context. Every setter commits
 * synchronously, and composite operations such as clearAutoloadState are several separate commits.
 * Version and example-unlock state are stored as int codes and read back by exact comparison with
 * the constants below. The pro reminder keeps a yyyy-MM-dd day string that DayComparator compares
 * by calendar day.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

public class UsageManager {
	private static final String PREFERENCES_NAME = "UsagePreferences";
	
	private static final String PROCESSED_MOVIES_COUNT_KEY = "processedMoviesCount";
	private static final String LAST_PRO_REMINDER_DATE_KEY = "lastProVersionReminderDate";
	private static final String HD_AD_UNLOCKED_KEY = "hdAdUnlocked";
	private static final String AUTOLOAD_PRO_BUY_PENDING_KEY = "autoloadProBuyHandlingNeeded";
	private static final String AUTOLOAD_EXAMPLE_VIDEO_ID_KEY = "autoloadExampleVideoId";
	private static final String AUTOLOAD_VIDEO_URI_KEY = "autoloadVideoUri";
	private static final String FFMPEG_DOWNLOADED_KEY = "ffmpegDownloaded";
	private static final String FULL_VERSION_KEY = "fullVersion";
	private static final String EXAMPLES_UNLOCKED_KEY = "examplesUnlocked";
	private static final String EXAMPLE_UNLOCKED_KEY_PREFIX = "exampleUnlocked_";
	
	/**
	 * Only these two exact values count as full version; any other stored int, including the
	 * default 0, reads as not full.
	 */
	private static final int PAID_VERSION_CODE = 475931349;
	private static final int TRIAL_VERSION_CODE = 612379411;
	
	/**
	 * areExamplesUnlocked is true only for the exact unlocked code; a missing key defaults to the
	 * locked code.
	 */
	private static final int EXAMPLES_UNLOCKED_CODE = 1084218419;
	private static final int EXAMPLES_LOCKED_CODE = 32189748;
	
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	
	/**
	 * Every accessor reads the preferences through the Context it is given, so nothing is
	 * prepared here.
	 */
	public static void init(Context context) {
	}

	public static boolean isHdAdUnlocked(Context context){
		return getPreferences(context).getBoolean(HD_AD_UNLOCKED_KEY, false);
	}
	
	public static void setHdAdUnlocked(Context context, boolean unlocked){
		getPreferences(context).edit().putBoolean(HD_AD_UNLOCKED_KEY, unlocked).commit();
	}
	
	public static boolean areExamplesUnlocked(Context context) {
		return getPreferences(context).getInt(EXAMPLES_UNLOCKED_KEY, EXAMPLES_LOCKED_CODE) == EXAMPLES_UNLOCKED_CODE;
	}
	
	public static boolean isFullVersion(Context context) {
		int fullVer = getPreferences(context).getInt(FULL_VERSION_KEY, 0);
		return fullVer == PAID_VERSION_CODE || fullVer == TRIAL_VERSION_CODE;
	}
	
	public static void setTrialFullVersion(Context context, boolean trial) {
		// A paid state is never downgraded here: when the stored code is the paid one the call
		// does nothing; otherwise true stores the trial code and false stores 0.
		if(getPreferences(context).getInt(FULL_VERSION_KEY, 0) != PAID_VERSION_CODE) {
			getPreferences(context).edit().putInt(FULL_VERSION_KEY, trial ? TRIAL_VERSION_CODE : 0).commit();
		}
	}
	
	public static void setPaidFullVersion(Context context, boolean paid) {
		// Unlike the trial setter, this overwrites whatever is stored, so passing false also
		// clears a trial.
		getPreferences(context).edit().putInt(FULL_VERSION_KEY, paid ? PAID_VERSION_CODE : 0).commit();
	}
	
	public static boolean isFfmpegDownloaded(Context context) {		
		return getPreferences(context).getBoolean(FFMPEG_DOWNLOADED_KEY, false);
	}

	public static void setFfmpegDownloaded(Context context, boolean ffmpegDownloaded) {
		getPreferences(context).edit().putBoolean(FFMPEG_DOWNLOADED_KEY, ffmpegDownloaded).commit();
	}
	
	public static int getProcessedMoviesCount(Context context) {		
		return getPreferences(context).getInt(PROCESSED_MOVIES_COUNT_KEY, 0);
	}

	public static void incrementProcessedMoviesCount(Context context) {
		getPreferences(context).edit().putInt(PROCESSED_MOVIES_COUNT_KEY, getProcessedMoviesCount(context) + 1).commit();
	}

	public static boolean isProVersionReminderDue(Context context) {
		// When nothing has been stored or the text does not parse, parseDate gives null and the
		// reminder is not due.
		Calendar date = parseDate(getPreferences(context).getString(LAST_PRO_REMINDER_DATE_KEY, ""));
		if(date == null)
			return false;
		
		// compareDays(stored, today) >= 0 holds when the stored day is today or later; a stored
		// day one day before today gives a negative result, so false.
		return compareDays(date, now()) >=0;
	}
	
	public static void updateProVersionReminderDate(Context context) {
		// Only the day is stored, so the time of day is lost and later checks compare whole days.
		getPreferences(context).edit().putString(LAST_PRO_REMINDER_DATE_KEY, formatDate(now())).commit();
	}
	
	public static boolean isAutoloadProBuyHandlingNeeded(Context context) {
		return getPreferences(context).getBoolean(AUTOLOAD_PRO_BUY_PENDING_KEY, false);
	}
	
	public static void setAutoloadProBuyHandlingNeeded(Context context, boolean needed) {
		getPreferences(context).edit().putBoolean(AUTOLOAD_PRO_BUY_PENDING_KEY, needed).commit();
	}
	
	public static String getAutoloadExampleVideoId(Context context) {
		return getPreferences(context).getString(AUTOLOAD_EXAMPLE_VIDEO_ID_KEY, null);
	}
	
	public static void setAutoloadExampleVideoId(Context context, String videoId) {
		getPreferences(context).edit().putString(AUTOLOAD_EXAMPLE_VIDEO_ID_KEY, videoId).commit();
	}
	
	public static Uri getAutoloadVideoUri(Context context) {
		String uriString = getPreferences(context).getString(AUTOLOAD_VIDEO_URI_KEY, null);
		if(uriString != null) {
			return Uri.parse(uriString);
		} else {
			return null;
		}
	}
	
	public static void setAutoloadVideoUri(Context context, Uri uri) {
		// A null Uri is stored as null, which getAutoloadVideoUri then reads back as its null
		// default.
		String uriString = uri != null ? uri.toString() : null;
		getPreferences(context).edit().putString(AUTOLOAD_VIDEO_URI_KEY, uriString).commit();
	}
	
	public static void clearAutoloadState(Context context) {
		setAutoloadProBuyHandlingNeeded(context, false);
		setAutoloadExampleVideoId(context, null);
		setAutoloadVideoUri(context, null);
	}

	public static void unlockExamplesIfEligible(Context context) {
		// Acts only while the stored value is the locked code or absent, and writes the unlocked
		// code only once at least one movie has been processed.
		if(getPreferences(context).getInt(EXAMPLES_UNLOCKED_KEY, EXAMPLES_LOCKED_CODE) == EXAMPLES_LOCKED_CODE) {
			int unlocked = getProcessedMoviesCount(context) > 0 ? EXAMPLES_UNLOCKED_CODE : 1;
			getPreferences(context).edit().putInt(EXAMPLES_UNLOCKED_KEY, unlocked).commit();
		}
	}
	
	/**
	 * Each example has its own boolean key made of the prefix and the id; both per-example
	 * accessors are synchronized on the class.
	 */
	public synchronized static void setExampleUnlocked(Context context, String exampleId, boolean unlocked) {
		getPreferences(context).edit().putBoolean(EXAMPLE_UNLOCKED_KEY_PREFIX + exampleId, unlocked).commit();
	}
	
	public synchronized static boolean isExampleUnlocked(Context context, String exampleId) {
		return getPreferences(context).getBoolean(EXAMPLE_UNLOCKED_KEY_PREFIX + exampleId, false);
	}
	
	protected static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static Calendar parseDate(String string) throws IllegalArgumentException {
		Calendar calendar = Calendar.getInstance();

		// A new formatter per call with Locale.US keeps the pattern's digits independent of the
		// device locale and shares no formatter between threads.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		try {
			calendar.setTime(format.parse(string));
		} catch (Exception e) {
			// Any parse failure is logged and turned into null rather than thrown.
			Log.i("UsageManager", "dateFromString exception: " + e.getMessage());
			return null;
		}
		return calendar;
	}
	
	private static String formatDate(Calendar calendar) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		return format.format(calendar.getTime());
	}
	
	private static Calendar now() {
		return Calendar.getInstance();
	}
	
	private static int compareDays(Calendar one, Calendar other) {
		DayComparator comparator = new DayComparator();
		return comparator.compare(one, other);
	}
	
	/**
	 * Orders Calendars by year, then month, then day of month, ignoring the time of day; only the
	 * sign matters. Two times on the same day give 0, and December against January of the next
	 * year gives -1 from the year step.
	 */
	private static class DayComparator implements Comparator<Calendar> {

		@Override
		public int compare(Calendar one, Calendar other) {
			int year1 = one.get(Calendar.YEAR);
			int year2 = other.get(Calendar.YEAR);
			if(year1 != year2) {
				return year1 - year2;
			}
			
			int month1 = one.get(Calendar.MONTH);
			int month2 = other.get(Calendar.MONTH);
			if(month1 != month2) {
				return month1 - month2;
			}
			
			int day1 = one.get(Calendar.DAY_OF_MONTH);
			int day2 = other.get(Calendar.DAY_OF_MONTH);
			return day1 - day2;
		}
		
	}
}
