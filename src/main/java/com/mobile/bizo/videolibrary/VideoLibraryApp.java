/*
 * Defines the application object of a video library app, which sets up logging, crash reporting,
 * ads and lazily built shared services, and gives per-app settings and hooks. Most getters return
 * fixed defaults, with null meaning a feature is turned off. Startup runs in two steps:
 * attachBaseContext prepares split support and turns off ad services on older systems, then
 * onCreate builds the logger, ad managers and config manager. Shared helpers such as the database,
 * image loader, cloud config and preferences are created on their first getter call and cached in
 * fields. A small recently used list of views limits how many decoded background bitmaps stay in
 * memory.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.internal.ipc.AdsMessengerService;
import com.facebook.ads.internal.ipc.AdsProcessPriorityService;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.ads.NativeAdsManager;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.LoggerSP;
import com.mobile.bizo.common.Util;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import app.invite.InvitesHelper;
import app.license.LicenseChecker;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.acra.config.CoreConfigurationBuilder;

public class VideoLibraryApp extends AppLibraryApp {
	protected static final String LOGGER_PREFS_NAME = "loggerPreferences";

	private LoggerSP loggerSp;
	private InvitesHelper invitesHelper;
	private ConfigDataManager configDataManager;

	private VideoDatabaseHelper usersContentDbManager;
	private AATKitManager aatkitManager;
	private NativeAdsManager nativeAdsManager;
	private Picasso picasso;
	private CloudConfig cloudConfig;
	private AppsSharedPreferences appsSharedPreferences;
	/**
	 * Null until isACRAEenabled first runs, so the random sampling decision is made once per
	 * process and reused afterwards.
	 */
	private Boolean acraEnabled;

	/**
	 * Upper bound on the views in recentBackgroundViews; a view added past this bound evicts and
	 * recycles the oldest one.
	 */
	private static final int MAX_CACHED_BACKGROUNDS = 3;
	/**
	 * Ordered from least to most recently shown; showBackground moves reused views to the end and
	 * evicts from the front.
	 */
	private LinkedList<View> recentBackgroundViews = new LinkedList<View>();

	public String getInterstitialAdId() {
		throw new NotImplementedException();
	}

	public String getBannerAdId() {
		throw new NotImplementedException();
	}

	public Intent createFrameChooserIntent() {
		return new Intent(getApplicationContext(), FrameChooser.class);
	}

	public String getRewardedAdId() {
		throw new NotImplementedException();
	}

	public InvitesHelper getInvitesHelper() {
		// Built lazily on first call and not synchronized, so two threads calling at the same
		// moment could each build one.
		if (invitesHelper == null) {
			invitesHelper = new AdsProvider(getApplicationContext());
		}
		return invitesHelper;
	}

	public LoggerSP getLoggerSp() {
		return loggerSp;
	}

	public String getNativeAdId() {
		throw new NotImplementedException();
	}

	protected String[] getNativeAdsUrls() {
		return new String[]{"http://" + AppLibraryApp.HOMECLOUD_IP
				+ "/reklamyNatywne/native_ads_config.txt"
		};
	}

	public NativeAdsManager getNativeAdsManager() {
		return nativeAdsManager;
	}

	public Picasso getPicasso() {
		if (picasso == null) {
			// The memory cache holds 1024 * 1024 * 6 = 6291456 bytes of decoded images, shared by
			// every caller because the instance is cached.
			picasso = new Picasso.Builder(this).memoryCache(new LruCache(1024 * 1024 * 6)) // 6MB
					.build();
		}

		return picasso;
	}

	public CloudConfig getCloudConfig() {
		String url = getCloudConfigUrl();
		// With getCloudConfigUrl returning null here, this stays null unless a subclass gives a
		// non-empty URL. Once built, the object is kept even if the URL changes later.
		if (cloudConfig == null && !TextUtils.isEmpty(url)) {
			cloudConfig = new CloudConfig(getApplicationContext(), url);
		}
		return cloudConfig;
	}

	/**
	 * Synchronized so that concurrent callers can't each close and reopen the helper.
	 */
	public synchronized VideoDatabaseHelper getUsersContentDbManager() {
		// Rebuilds the helper when none exists yet or the current one reports its database closed,
		// closing the old one first.
		if (usersContentDbManager == null || !usersContentDbManager.isDatabaseOpen()) {
			if (usersContentDbManager != null) {
				usersContentDbManager.close();
			}

			usersContentDbManager = new VideoDatabaseHelper(getApplicationContext());
			try {
				usersContentDbManager.prepareDatabase();
			} catch (Throwable e) {
				Log.e("ReverseApp", "Opening usersContentDBManager has failed", e);
				// Callers must handle null, which is returned whenever prepareDatabase throws
				// anything.
				return null;
			}
		}

		return usersContentDbManager;
	}

	public Intent createVideoPlayerIntent() {
		return new Intent(getApplicationContext(), VideoPlayer.class);
	}

	public String getShareAppName() {
		return getString(R.string.share_app_chooser_title);
	}

	public String buildShareMessage(Activity activity) {
		return buildShareMessageDetailed(activity, false, isPromoEnabled());
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

		// Installed right after the base context is attached, so code and resources from split
		// APKs can be loaded from then on.
		SplitCompat.install(this);

		// On systems before API 21 the two ad IPC services are turned off through the package
		// manager.
		if(!isLollipopOrNewer()) {
			disableAdServices();
		}
	}

	public boolean isLollipopOrNewer() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	@Override
	protected CoreConfigurationBuilder configureACRA() {
		// Adds the logger's preferences file to crash reports, so the entries LoggerSP keeps
		// travel with each report.
		return configureACRAFormUri().setAdditionalSharedPreferences(LOGGER_PREFS_NAME);

	}

	public boolean hasProductId() {
		return getProductId() != null;
	}

	public AATKitManager getAATKitManager() {
		return aatkitManager;
	}

	public String getTermsUrl() {
		throw new NotImplementedException();
	}

	public void startAcraSampling() {
		Integer[] samplingRates = getAcraSamplingRates();
		// Sampling starts only when a subclass supplies rates; the default getAcraSamplingRates
		// returns null.
		if(samplingRates != null) {
			LicenseChecker licenseChecker = new LicenseChecker(samplingRates);
			licenseChecker.startDelayedCheck(this);
		}
	}

	@Override
	protected boolean isACRAEenabled() {
		if(acraEnabled == null) {
			Integer[] acraSamplingRates = getAcraSamplingRates();
			Random random = new Random();
			// With rates set, about 95% of launches ask LicenseChecker (nextFloat is in [0, 1), so
			// values below 0.95 pass); the other launches and any launch without rates use the
			// superclass decision.
			if(acraSamplingRates != null && random.nextFloat() < 0.95f) {
				LicenseChecker licenseChecker = new LicenseChecker(acraSamplingRates);
				acraEnabled = licenseChecker.isLicenseValid(this);
			} else {
				acraEnabled = super.isACRAEenabled();
			}
		}
		return acraEnabled;
	}

	public Integer[] getAcraSamplingRates() {
		return null;
	}

	public String getFaqUrl() {
		throw new NotImplementedException();
	}

	public AppsSharedPreferences getAppsSharedPreferences() {
		if (appsSharedPreferences == null) {
			appsSharedPreferences = new AppsSharedPreferences(getApplicationContext());
		}
		return appsSharedPreferences;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		UsageManager.init(this);

		// Runs before any other work that might touch AsyncTask.
		asyncTaskNoClassDefFoundWorkaround();

		// The logger is created before the onLoggerCreated hook and the first log call, because
		// both use it.
		loggerSp = new LoggerSP(this.getApplicationContext(), LOGGER_PREFS_NAME, 100);

		onLoggerCreated(loggerSp);

		loggerSp.log("VideoLibraryApp onCreate");

		// Only the main process builds the rewarded ad manager, and only when rewarded ads are on.
		if(Util.isMainProcess(getApplicationContext())) {
			if (isRewardedEnabled()) {
				aatkitManager = new AATKitManager(this);
			}
		} else {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				// On API 28 and up, WebView can't share one data directory across processes, so
				// other processes get their own suffix.
				WebView.setDataDirectorySuffix("dir_name_no_separator");
			}
		}

		if(isLollipopOrNewer()) {
			// Any Throwable from ad network setup is logged and ignored, so the app still starts.
			try {
				AudienceNetworkAds.initialize(getApplicationContext());
			} catch (Throwable e) {
				com.mobile.bizo.common.Log.e("VideoLibraryApp","Failed to initialize Audience Network Ads", e);
			}
		}

		nativeAdsManager = new NativeAdsManager(getApplicationContext(), 0, getNativeAdsUrls());
        // Starts with an empty source list and keeps its state in the named preferences file.
        configDataManager = new ConfigDataManager(this, new String[]{}, false, "examplesPrefs");
    }

	@Override
	protected String getAcraFormUri() {
		return "https://collector.tracepot.com/YOUR_TRACEPOT_ID";
	}

	@Override
	public String getPrivacyPolicyUrl() {
		return "http://vendor.example/privacy-policy.html";
	}

	public String getBuyUrl() {
		if(isPremiumRequired()) {
			throw new NotImplementedException();
		}
		return null;
	}

	public String getProVersionKeyAlias() {
		return getProVersionKey();
	}

	public String getRestoreUrl() {
		if(isPremiumRequired()) {
			throw new NotImplementedException();
		}
		return null;
	}

	public String getProductId() {
		return null;
	}

	public String getProductIdKey() {
		return null;
	}

	public String getAdsConfigKey() {
		return null;
	}

	public String getCloudConfigUrl() {
		return null;
	}

	public List<VideoItem> getVideoItems() {
		return new LinkedList<VideoItem>();
	}

	public String getShareUrl() {
		throw new NotImplementedException();
	}

	@Override
	protected boolean isAppAdButtonEnabled() {
		return true;
	}

	protected String getDeveloperKey() {
		return null;
	}

	public String getLicenseKey() {
		return null;
	}

	public String getProVersionKey() {
		return "proversion";
	}

	public String getFacebookPageUrl() {
		return null;
	}

	public String getTwitterUrl() {
		return null;
	}

	public String getInstagramUrl() {
		return null;
	}

	public String getYoutubeUrl() {
		return null;
	}

	public String getShareText() {
		return null;
	}

	public String getUnityGameId() {
		return null;
	}

	public String getContactEmail() {
		return "contact@vendor.example";
	}

	public String getAnalyticsTag() {
		return "TODO";
	}

	protected void onLoggerCreated(LoggerSP loggerSp) {
	}

	public String getRateUrl() {
		return null;
	}
	public int getMinSupportedVersion() {
		return 1;
	}
	public String getAppStoreUrl() {
		return null;
	}

	public boolean isPromoEnabled() {
		return false;
	}

	public boolean isRewardedEnabled() {
		return false;
	}
	public String getUnlockRewardedAdKey() {
		return "UnlockRewarded";
	}
	public String getUnlockRewardedAdTag() {
		return "UnlockRewarded";
	}

	public boolean isFullscreenAdsEnabled() {
		return false;
	}

	public boolean isPremiumRequired() {
		return false;
	}

	/**
	 * Turns on Play billing and the Batch code unlock, and with them the upgrade dialog's buy button.
	 */
	public boolean isPurchaseEnabled() {
		return false;
	}

	/**
	 * The Batch API key.
	 */
	public String getUnlockKey() {
		return null;
	}

	/**
	 * The Play billing public key.
	 */
	public String getBillingKey() {
		return null;
	}

	/**
	 * The app name under which the key server unlocks; null disables the key fallback of the
	 * upgrade dialog.
	 */
	public String getUpgradeDialogKey() {
		return null;
	}

	public String getUpgradeMessage(Activity activity) {
		// Taken from the shared library's resources rather than this app's R class.
		return activity.getString(com.mobile.bizo.applibrary.R.string.upgrade_to_full_version_buy_message);
	}

	public String getFullVersionSku() {
		return null;
	}

	public String getAmazonSku() {
		return null;
	}

	public String getInviteSku() {
		return null;
	}

	public String getPromoAppSku() {
		return null;
	}

	public boolean isUsersContentEnabled() {
		return false;
	}

	public boolean isRateEnabled() {
		return false;
	}

	public boolean isInviteEnabled() {
		return false;
	}

	public String getUsersContentUrl() {
		return "TODO";
	}

	public AdManager createAdManager(Activity activity, String adUnitId) {
		// Each activity gets its own manager bound to the given ad unit id.
		return new ActivityAdManager(activity, adUnitId);
	}

	public String getExamplesBannerTag() {
		return "ExamplesBanner";
	}

	public boolean isMenuBannerEnabled() {
		return true;
	}
	public String getMenuBannerTag() {
		return "MenuBanner";
	}

	public boolean isVideoPreviewEnabled() {
		return false;
	}

	public String getMenuInterstitialTag() {
		return "MenuInterstitial";
	}

	public String getVideoPlayerInterstitialTag() {
		return "VideoPlayerInterstitial";
	}

	public ConfigDataManager getConfigDataManager() {
		return configDataManager;
	}

	public Class<? extends Activity> getSettingsActivityClass() {
		return VideoEditor.class;
	}

	/**
	 * Base text is the invite message. For example, with generic true and a promo app, the result
	 * is the generic message, a space, the rate text, a space and the promo description naming
	 * that app.
	 */
	protected String buildShareMessageDetailed(Activity activity, boolean generic, boolean allowPromo) {
		String result = getString(R.string.app_invite_message);

		AppsSharedPreferences.PromoApp promoApp;
		// A promo app is chosen and started only when the caller allows it and the app enables
		// promos; isPromoEnabled is false by default.
		if(allowPromo && isPromoEnabled()) {
			promoApp = getAppsSharedPreferences().selectAndStartPromo();
		} else {
			promoApp = null;
		}

		if(generic) {
			result = getString(R.string.app_invite_generic_message) + " " + getString(R.string.rate_us_desc);
		}

		if(promoApp != null) {
			result = result + " " + getString(R.string.promo_app_description, promoApp.name);
		}

		return result;
	}

	/**
	 * Returns true only when both services were disabled. DONT_KILL_APP keeps the running process
	 * alive, and any Throwable returns false.
	 */
	protected boolean disableAdServices() {
		try {
			getPackageManager().setComponentEnabledSetting(new ComponentName(this, AdsMessengerService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			getPackageManager().setComponentEnabledSetting(new ComponentName(this, AdsProcessPriorityService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	private void asyncTaskNoClassDefFoundWorkaround() {
		// Loads the AsyncTask class early; failures are ignored
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable e) {

		}
	}

	/**
	 * Accepts null, which then leaves the drawable null and does nothing.
	 */
	private void recycleBackground(View backgroundView) {
		Drawable backgroundDrawable = null;
		if(backgroundView != null) {
			backgroundDrawable = backgroundView.getBackground();
			// The view's background is cleared before the bitmap is recycled, so the view never
			// draws a recycled bitmap.
			backgroundView.setBackgroundDrawable(null);
		}
		if(backgroundDrawable instanceof BitmapDrawable) {
			BitmapDrawable backgroundBitmapDrawable = (BitmapDrawable)backgroundDrawable;
			if(backgroundBitmapDrawable != null && backgroundBitmapDrawable.getBitmap() != null) {
				backgroundBitmapDrawable.getBitmap().recycle();
			}
		}
	}

	private void setBackgroundFromResource(View view, int backgroundResourceId) {
		// Decodes the whole raw resource into a new bitmap each time it is called; a failure to
		// close the stream is ignored.
		InputStream stream = this.getResources().openRawResource(backgroundResourceId);
		Bitmap bitmap = BitmapFactory.decodeStream(stream);
		try {
			stream.close();
		} catch (IOException e) {
		}
		// The single-argument BitmapDrawable constructor is deprecated; it sets no resources or
		// density.
		view.setBackgroundDrawable(new BitmapDrawable(bitmap));
	}

	public void showBackground(View view, int backgroundResourceId) {
		// A view already in the list is only moved to the end. Its bitmap is not decoded again,
		// and backgroundResourceId is ignored for it.
		int viewPosition = this.recentBackgroundViews.indexOf(view);
		if(viewPosition > -1) {
			this.recentBackgroundViews.remove(viewPosition);
			this.recentBackgroundViews.addLast(view);
		} else {
			// Example: with A, B, C in the list, showing D removes A and recycles its bitmap,
			// leaving B, C, D. D's bitmap is then decoded.
			while(this.recentBackgroundViews.size() >= MAX_CACHED_BACKGROUNDS) {
				View oldView = recentBackgroundViews.pollFirst();
				this.recycleBackground(oldView);
			}

			this.recentBackgroundViews.addLast(view);
			this.setBackgroundFromResource(view, backgroundResourceId);
		}
	}

}
