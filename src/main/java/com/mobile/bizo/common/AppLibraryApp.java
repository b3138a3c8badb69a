/*
 * Application base that, while starting, sets up multidex and ACRA crash reporting, clears
 * Firebase JobDispatcher jobs, and can schedule downloads of ad-button and promotion content.
 * Overridable hooks choose most of the behaviour: the is...Enabled flags, the config address
 * getters, the content ids and the ACRA configuration methods. The start-up path and the lazy
 * manager getters read these hooks. attachBaseContext runs before onCreate, so crash reporting is
 * live before the content checks start. The ad-button and promotion managers are each built once
 * per application object and handed out through synchronized getters.
 */
package com.mobile.bizo.common;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.mobile.bizo.adbutton.AdButtonData;
import com.mobile.bizo.adbutton.AppAdButtonContentHelper;
import com.mobile.bizo.adbutton.DefaultAdButtonData;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.promotion.PromotionContentHelper;
import com.mobile.bizo.promotion.PromotionData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

/**
 * Base class for application library
 * 
 */
public class AppLibraryApp extends Application {

    /**
     * Host placed into the ad-button config URLs below. It is static and non-final, so a new value
     * affects only URLs built after the assignment.
     */
    public static String HOMECLOUD_IP = "203.0.113.10";
    /**
     * Host used by getACRAlyzerFormUri. Like HOMECLOUD_IP, it is read again each time a URL is
     * built.
     */
    public static String MINTHOST_IP = "203.0.113.20";

    /**
     * Stays null until getAppAdButtonManager creates it on first use, so read it through that
     * getter.
     */
    protected ConfigDataManager appAdButtonManager;
    /**
     * Filled lazily by getPromotionManager. Both manager getters synchronize on this application
     * object, so they share one lock.
     */
    protected ConfigDataManager promotionManager;
    
    /**
     * Loads AsyncTask by name, so its class loading and static initialisation happen here on the
     * thread running onCreate rather than on whichever thread touches it first. Any failure is
     * swallowed so that start-up goes on.
     */
    private void asyncTaskNoClassDefFoundWorkaround() {
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
    }

    public static String getACRAlyzerFormUri(String databaseName) {
        return String.format(Locale.US, "http://%s:5984/%s/_design/acra-storage/_update/report", MINTHOST_IP, databaseName);
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached and before anything else here runs,
        // so classes from secondary dex files can be loaded by initACRA and onCreate.
        MultiDex.install(this);
        if(isACRAEenabled()) {
            // ACRA is initialised here rather than in onCreate so that crashes during the rest of
            // start-up are reported.
            initACRA();
            String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
            // getInstallerPackageName gives null when no installer package is recorded. Storing
            // unknown instead means the preference always holds a string.
            if(installerPackageName == null) {
                installerPackageName = "unknown";
            }
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("InstallerPackageName", installerPackageName).apply();
        }
    }
    
    protected void cancelFirebaseJobDispatcherJobs() {
        int res;
        try {
            // Cancels every job this app scheduled through the Google Play driver. Any Throwable,
            // including classes missing at runtime, is logged and never reaches onCreate.
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
            res = dispatcher.cancelAll();
            Log.i("AppLibraryApp", "FJD cancelAll result=" + res);
        } catch (Throwable e) {
            Log.e("AppLibraryApp", "FJD cancelAll exception", e);
        }
    }

    public void checkForAppButtonAds() {
        ContentHelper adButtonContentHelper = getAppAdButtonContentHelper();
        // The base getter never returns null, so this check only matters when an override returns
        // null to turn ad buttons off.
        if(adButtonContentHelper != null) {
            adButtonContentHelper.scheduleDownload(this, true);
        }
    }

    public void checkForPromotion() {
        ContentHelper promotionContentHelper = getPromotionContentHelper();
        // getPromotionContentHelper returns null when isPromotionCheckingEnabled is false, so no
        // download is scheduled then.
        if(promotionContentHelper != null) {
            promotionContentHelper.scheduleDownload(this, true);
        }
    }

    /**
     * Hook used by initACRA. The default sends JSON to getAcraFormUri, and a subclass can return
     * configureACRAlyzer(...) instead.
     */
    protected CoreConfigurationBuilder configureACRA() {
        return configureACRAFormUri();
    }

    protected CoreConfigurationBuilder configureACRAFormUri() {
        CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this).setReportFormat(StringFormat.JSON);
        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class).setUri(getAcraFormUri()).setEnabled(true);

        return builder;
    }

    /**
     * Sends JSON reports by HTTP PUT to the given url with basic auth, for instance a url built by
     * getACRAlyzerFormUri.
     */
    protected CoreConfigurationBuilder configureACRAlyzer(String url, String userName, String password) {
        CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this).setReportFormat(StringFormat.JSON);
        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class).setUri(url)
                .setHttpMethod(HttpSender.Method.PUT).setBasicAuthLogin(userName).setBasicAuthPassword(password).setEnabled(true);

        return builder;
    }
    
    /**
     * Returns the first available ad button that doesn't point to this app, or null if none is available.
     */
    public AdButtonData getRandomAppAdButtonData() {
        AppAdButtonContentHelper adButtonContentHelper = getAppAdButtonContentHelper();
        if(adButtonContentHelper != null) {
            // Downloaded ad buttons win, and the built-in defaults are used only when nothing was
            // downloaded.
            List<AdButtonData> dataList = adButtonContentHelper.getAdButtons(this);
            
            if(dataList == null || dataList.isEmpty()) {
                dataList = getAdButtonDefaultAds();
            }
            if (dataList != null && !dataList.isEmpty()) {
                // Walks the list in order. With the defaults in an app whose package is
                // com.mobile.bizo.videofilters, the first entry is skipped and the reverse entry
                // is returned.
                for (AdButtonData adButtonData : dataList) {
                    // Skip the ad for this app itself
                    if (getApplicationInfo().packageName.equals(adButtonData
                            .getPackageName())) {
                        continue;
                    }
                    
                    return adButtonData;
                }
            }
        }
        return null;
    }

    protected List<AdButtonData> getAdButtonDefaultAds() {
        List<AdButtonData> dataList = new ArrayList<AdButtonData>();
        dataList.add(new DefaultAdButtonData(1024, AppData.Type.MARKET,
                "market://details?id=" + "com.mobile.bizo.videofilters", //$NON-NLS-1$
                com.mobile.bizo.applibrary.R.drawable.adbutton_videofilters_icon,
                com.mobile.bizo.applibrary.R.string.adbutton_videofilters_text,
                "com.mobile.bizo.videofilters")); //$NON-NLS-1$

        dataList.add(new DefaultAdButtonData(1025, AppData.Type.MARKET,
                "market://details?id=" + "com.mobile.bizo.reverse", //$NON-NLS-1$
                com.mobile.bizo.applibrary.R.drawable.adbutton_reverse_icon,
                com.mobile.bizo.applibrary.R.string.adbutton_reverse_text,
                "com.mobile.bizo.reverse")); //$NON-NLS-1$

        return dataList;
    }

    protected String getAcraFormUri() {
        return "https://collector.tracepot.com/YOUR_TRACEPOT_ID";
    }

    public String[] getAdsConfigAddresses() {
        return AdsWindowActivity.DEFAULT_CONFIG_ADDRESSES;
    }

    /**
     * Both ad-button address getters build their URLs from HOMECLOUD_IP at call time.
     * getAppAdButtonManager passes them to ConfigDataManager.ConfigListsAddresses.
     */
    protected String[] getAppAdButtonConfigListsAddresses() {
        return new String[] { "http://" +
                AppLibraryApp.HOMECLOUD_IP + "/zmasowany/more_apps/tattooAppAdButtonConfigList.txt" }; //$NON-NLS-1$
    }

    protected int getAppAdButtonContentId() {
        return 10;
    }
    
    /**
     * Implementation should return ContentHelper with given AppAdButton content id or null if AppAdButton shouldn't be handled.
     */
    public AppAdButtonContentHelper getAppAdButtonContentHelper() {
        // Creates a new helper on each call, with the id from getAppAdButtonContentId, which is 10
        // unless overridden.
        return new AppAdButtonContentHelper(getAppAdButtonContentId());
    }
    
    protected String[] getAppAdButtonDefaultConfigAddresses() {
        return new String[] { "http://" +
                AppLibraryApp.HOMECLOUD_IP + "/zmasowany/more_apps/tattooAppAdButton.txt" }; //$NON-NLS-1$
    }

    protected File getAppAdButtonGfxDir() {
        // mkdirs runs on every call and its result is ignored. When the directory already exists,
        // nothing changes.
        File file = new File(getFilesDir(), "appAdButton"); //$NON-NLS-1$
        file.mkdirs();
        return file;
    }
    
    public synchronized ConfigDataManager getAppAdButtonManager() {
        // Creation happens once inside a synchronized method, so concurrent callers get the same
        // manager and the icon configuration below is added only once.
        if (appAdButtonManager == null) {
            ConfigDataManager.ConfigListsAddresses configs = new ConfigDataManager.ConfigListsAddresses(
                    getAppAdButtonConfigListsAddresses(),
                    getAppAdButtonDefaultConfigAddresses());

            appAdButtonManager = new ConfigDataManager(
                    getApplicationContext(), configs, "appAdButton"); //$NON-NLS-1$

            // Additional download named icon whose files go to getAppAdButtonGfxDir and whose
            // persistence label is icon_filepath.
            ConfigDataManager.AdditionalDataDownloadConfiguration iconDownloadConfig = new ConfigDataManager.AdditionalDataDownloadConfiguration(
                    "icon", getAppAdButtonGfxDir(), true) { //$NON-NLS-1$

                @Override
                public String getDownloadFilePersistanceLabel() {
                    return "icon_filepath"; //$NON-NLS-1$
                }

            };

            List<ConfigDataManager.AdditionalDataDownloadConfiguration> additionalDownloadConfigs = appAdButtonManager
                    .getAdditionalDownloadConfigurations();

            // Registered by adding to the list the manager returns, after the manager is
            // constructed, rather than through its constructor.
            additionalDownloadConfigs.add(iconDownloadConfig);
        }

        return appAdButtonManager;
    }
    
    public String[] getMoreAppsConfigAddresses() {
        return MoreAppsActivity.DEFAULT_CONFIG_ADDRESSES;
    }

    public PromotionContentHelper getPromotionContentHelper() {
        // Returns a fresh helper on each call, or null when checking is disabled.
        // checkForPromotion and getPromotionData both handle the null.
        if(!isPromotionCheckingEnabled())
            return null;
        return new PromotionContentHelper(getPromotionContentId());
    }
    
    public PromotionData getPromotionData() {
        PromotionContentHelper contentHelper = getPromotionContentHelper();
        return contentHelper != null ? contentHelper.getDownloadedPromotion(this) : null;
    }

    protected int getPromotionContentId() {
        return 20;
    }
    
    protected String[] getPromotionConfigAddresses() {
        return new String[0];
    }
    
    public synchronized ConfigDataManager getPromotionManager() {
        if (promotionManager == null) {
            // With the base getPromotionConfigAddresses, this manager receives an empty address
            // array.
            promotionManager = new ConfigDataManager(
                    getApplicationContext(),
                    getPromotionConfigAddresses(), "promotion"); //$NON-NLS-1$
        }

        return promotionManager;
    }

    protected boolean isAppAdButtonEnabled() {
        return false;
    }
    
    protected boolean isACRAEenabled() {
        return true;
    }

    /**
     * Promotions run only when both hooks are overridden. The base address list is empty and the
     * base notification data is null, so by default this returns false.
     */
    protected boolean isPromotionCheckingEnabled() {
        if(getPromotionConfigAddresses().length == 0) {
            return false;
        }
        if(getPromotionNotificationData() == null) {
            return false;
        }
        return true;
    }
    
    protected void initACRA() {
        ACRA.init(this, configureACRA());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs in this order: the AsyncTask class is loaded, old FJD jobs are cancelled,
        // and then each content download is scheduled only if its hook allows it.
        // isAppAdButtonEnabled is false in the base class.
        asyncTaskNoClassDefFoundWorkaround();

        cancelFirebaseJobDispatcherJobs();

        if (isAppAdButtonEnabled()) {
            checkForAppButtonAds();
        }
        
        if(isPromotionCheckingEnabled()) {
            checkForPromotion();
        }
    }

    public String getPrivacyPolicyUrl() {
        return "http://apps.example/privacy-policy.html";
    }

    public boolean canShowPromotionNotification() {
        return false;
    }

    public PromotionContentHelper.PromotionNotificationData getPromotionNotificationData() {
        return null;
    }
}
