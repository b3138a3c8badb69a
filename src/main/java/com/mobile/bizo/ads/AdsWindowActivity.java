/*
 * Base activity that records the app's first run time, offers a rate dialog and starts downloads
 * of the ad configuration. The first-run time and the hide flag live in one private preferences
 * file. getSecondsSinceFirstAppRun and isHideFlagSet let subclasses decide when to show the
 * dialog, since showRateDialog itself never checks either. Answers from the dialog reach the
 * OnRateListener set on the activity.
 */
package com.mobile.bizo.ads;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RatingBar;

import androidx.fragment.app.FragmentActivity;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.rating.OnRateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of the library's activity chain. It downloads the configuration of the maker's own ads and
 * asks the user to rate the app. Declining the rate dialog for good, or rating, stores a hide flag
 * in shared preferences, like the newsletter dialog of MailActivity.
 */
public abstract class AdsWindowActivity extends FragmentActivity {
	/**
	 * Used by downloadAdsAsync when the application is not an AppLibraryApp.
	 */
	public static final String[] DEFAULT_CONFIG_ADDRESSES = new String[] {"http://" + AppLibraryApp.HOMECLOUD_IP + "/zmasowany/ads/config.txt"};

	protected static final String ADS_PREFERENCES_NAME = "ads_preferences";
	private static final String RATE_PREFERENCES = "rate_preferences";
	private static final String RATE_HIDE_KEY = "rate_dialog_hide";
	private static final String FIRST_RUN_KEY = "first_run_time";

	private OnRateListener onRateListener;

	/**
	 * The addresses come from the application when it is an AppLibraryApp. Returns false when a
	 * download is already running.
	 */
	public static boolean downloadAdsAsync(Application application, ConfigDataManager.ConfigDataListener resultListener) {
		String[] configAddresses = application instanceof AppLibraryApp ? ((AppLibraryApp) application).getAdsConfigAddresses() : DEFAULT_CONFIG_ADDRESSES;
		// A fresh manager is made on each call, backed by the ads preferences file.
		ConfigDataManager adsDataManager = new ConfigDataManager(application.getApplicationContext(), configAddresses, ADS_PREFERENCES_NAME);
		if (!adsDataManager.isDownloadInProgress()) {
			adsDataManager.downloadConfigurationAsync(resultListener);
			return true;
		}
		return false;
	}

	/**
	 * The ads shown when no downloaded configuration is available. Subclasses supply their own.
	 */
	protected List<DefaultAppData> createDefaultAdsData() {
		// Returns a new empty list, so without an override there are no fallback ads.
		return new ArrayList<DefaultAppData>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first run is the first time any activity of the app is created.
		SharedPreferences preferences = getRatePreferences();
		// Written only once, so later launches keep the original time; commit writes
		// synchronously, so the value is stored before anything reads it.
		if (!preferences.contains(FIRST_RUN_KEY)) {
			preferences.edit().putLong(FIRST_RUN_KEY, System.currentTimeMillis()).commit();
		}
	}

	private SharedPreferences getRatePreferences() {
		return getSharedPreferences(RATE_PREFERENCES, Context.MODE_PRIVATE);
	}

	public boolean isHideFlagSet() {
		return getRatePreferences().getBoolean(RATE_HIDE_KEY, false);
	}

	private void setHideFlag() {
		getRatePreferences().edit().putBoolean(RATE_HIDE_KEY, true).commit();
	}

	public long getSecondsSinceFirstAppRun() {
		// Defaults to now when the key is missing, which gives 0. Example: a first run at
		// 1,000,000 ms and now at 1,090,500 ms give 90,500 / 1000 = 90 seconds, the integer
		// division dropping the remainder.
		long firstRun = getRatePreferences().getLong(FIRST_RUN_KEY, System.currentTimeMillis());
		return (System.currentTimeMillis() - firstRun) / 1000;
	}

	/**
	 * The listener is told of every answer of the rate dialog; null removes it.
	 */
	public void setOnRateListener(OnRateListener onRateListener) {
		this.onRateListener = onRateListener;
	}

	/**
	 * Shows the rate dialog with a rating bar preset to stars. Its buttons react only after
	 * buttonsDelayMillis, so a tap meant for the screen below does not answer it. The positive
	 * button sets the hide flag and opens the app's store page; the neutral one finishes the
	 * activity when finishOnNeutral is set.
	 */
	public void showRateDialog(String message, String title, int stars, int buttonsDelayMillis, String positiveText,
			String neutralText, final boolean finishOnNeutral) {
		final RatingBar ratingBar = new RatingBar(this);
		// Five whole stars with a step of 1, so the int cast below loses nothing.
		ratingBar.setNumStars(5);
		ratingBar.setStepSize(1f);
		ratingBar.setRating(stars);

		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setView(ratingBar)
				.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stored before the listener runs, so the listener already sees the flag
						// set.
						setHideFlag();
						notifyRate((int) ratingBar.getRating(), true);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
						// Started only when some activity handles the market link, so a device
						// without a store app does not throw.
						if (!getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
							startActivity(intent);
						}
					}
				}).setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The neutral answer sets no hide flag, so the dialog may be offered
						// again.
						notifyRate((int) ratingBar.getRating(), false);
						if (finishOnNeutral) {
							finish();
						}
					}
				}).create();
		dialog.show();

		// Done after show(), since the dialog's buttons are created when it is first shown.
		setDialogButtonsEnabled(dialog, false);
		// Runs on the main thread, as changes to views must.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				setDialogButtonsEnabled(dialog, true);
			}
		}, buttonsDelayMillis);
	}

	private static void setDialogButtonsEnabled(AlertDialog dialog, boolean enabled) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(enabled);
	}

	private void notifyRate(int rating, boolean ok) {
		if (onRateListener != null) {
			onRateListener.onRate(rating, ok);
		}
	}
}
