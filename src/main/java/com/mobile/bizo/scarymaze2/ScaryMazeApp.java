/*
 * Fills in the app-specific answers VideoLibraryApp asks for: video directories, ad unit ids, the
 * purchase SKU, the activities for the player, frame chooser and settings, and the remote content
 * addresses. Most methods return constants. The content addresses are rebuilt on each call from
 * AppLibraryApp.HOMECLOUD_IP, and the promotion check reads the purchase state each time.
 */
package com.mobile.bizo.scarymaze2;

import android.app.Activity;
import android.content.Intent;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.promotion.PromotionContentHelper;
import com.mobile.bizo.videolibrary.FileLocations;
import com.mobile.bizo.videolibrary.UsageManager;
import com.mobile.bizo.videolibrary.VideoLibraryApp;

import java.io.File;

/**
 * The maze game's application: where recorded reactions are saved, which screens open them, and the
 * values the library leaves to the app.
 */
public class ScaryMazeApp extends VideoLibraryApp {

	/**
	 * Recorded reactions are saved where the gallery looks for the app's videos.
	 */
	public File getExternalVideoDir() {
		return FileLocations.getAppMoviesDir(this);
	}

	/**
	 * The fallback when the external directory cannot be written. (FileLocations.getMovieDir is the
	 * editor's copy of a picked video, a file.)
	 */
	public File getInternalVideoDir() {
		// The directory is recreated on each call, so it exists even if it was deleted since the
		// last call.
		File dir = new File(FileLocations.getInternalFilesDir(this), "videos");
		dir.mkdirs();
		return dir;
	}

	/**
	 * The interstitial of the video player.
	 */
	public String getAdUnitId() {
		return "scarymaze2-player-interstitial";
	}

	@Override
	public String getInterstitialAdId() {
		return "scarymaze2-interstitial";
	}

	@Override
	public String getBannerAdId() {
		return "scarymaze2-banner";
	}

	@Override
	public String getRewardedAdId() {
		return "scarymaze2-rewarded";
	}

	@Override
	public String getNativeAdId() {
		return "scarymaze2-native";
	}

	@Override
	public Intent createVideoPlayerIntent() {
		return new Intent(getApplicationContext(), ScaryVideoPlayer.class);
	}

	@Override
	public Class<? extends Activity> getSettingsActivityClass() {
		return MenuActivity.class;
	}

	@Override
	public boolean isPurchaseEnabled() {
		return true;
	}

	@Override
	public String getFullVersionSku() {
		return "scarymaze2.fullversion";
	}

	@Override
	public String getUpgradeDialogKey() {
		return "ScaryMaze2";
	}

	// The video editor: the range screen with its options dialog, the rate prompt, the invite tile
	// (its dynamic links under the app's own link domain) and the users' videos tile.
	@Override
	public Intent createFrameChooserIntent() {
		return new Intent(getApplicationContext(), ScaryFrameChooser.class);
	}

	@Override
	public boolean isRateEnabled() {
		return true;
	}

	@Override
	public boolean isInviteEnabled() {
		return true;
	}

	@Override
	public String getRateUrl() {
		return "https://scarymaze2.page.link";
	}

	// Content: the users' example videos, the more-apps and native-ads configs and the promotion come
	// from the content server at AppLibraryApp.HOMECLOUD_IP, read when asked.
	@Override
	public boolean isUsersContentEnabled() {
		return true;
	}

	/**
	 * The users' videos server, which the download worker reads.
	 */
	@Override
	public String getUsersContentUrl() {
		// Built at call time from the static HOMECLOUD_IP, so tests that point that field at a
		// local server before use redirect this address too.
		return "http://" + AppLibraryApp.HOMECLOUD_IP + "/usersContent";
	}

	/**
	 * The key the YouTube player intent carries.
	 */
	@Override
	protected String getDeveloperKey() {
		return "scarymaze2-youtube";
	}

	@Override
	public String[] getMoreAppsConfigAddresses() {
		// Each call builds a fresh one-element array from HOMECLOUD_IP, like the other content
		// addresses.
		return new String[] {"http://" + AppLibraryApp.HOMECLOUD_IP + "/zmasowany/more_apps/config.txt"};
	}

	@Override
	protected String[] getPromotionConfigAddresses() {
		return new String[] {"http://" + AppLibraryApp.HOMECLOUD_IP + "/promotion/promotion.txt"};
	}

	@Override
	public PromotionContentHelper.PromotionNotificationData getPromotionNotificationData() {
		// The intent built here targets MenuActivity, so that is the screen this notification data
		// carries.
		return new PromotionContentHelper.PromotionNotificationData(new Intent(this, MenuActivity.class),
				R.drawable.notification_icon, R.drawable.notification_small_icon, R.string.app_name, 4239);
	}

	/**
	 * A sale of the full version is announced only to those who have not bought it.
	 */
	@Override
	public boolean canShowPromotionNotification() {
		// Read on every call, so a purchase made after launch stops later announcements.
		return !UsageManager.isFullVersion(this);
	}
}
