/*
 * Builds a ConfigDataManager for one native-ad configuration and registers three extra downloads
 * on it: an icon, a default image and an image for the current language. All three are saved into
 * one per-id directory under the app's files dir. downloadDataAsync starts a download but refuses
 * while one is running. createDownloadedNativeAdData reads the entries back and drops the app's
 * own package. createDefaultNativeAdData supplies a fixed list built from bundled resources,
 * independent of any download.
 */
package com.mobile.bizo.ads;

import android.content.Context;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.LocaleHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one native-ad configuration. The id is part of the preferences and download directory
 * names, so managers with different ids keep separate stored configs and files.
 */
public class NativeAdsManager {
	/**
	 * Single-entry list of config addresses built from AppLibraryApp's host constant.
	 */
	public static final String[] DEFAULT_CONFIG_ADDRESSES = new String[] {"http://" + AppLibraryApp.HOMECLOUD_IP + "/reklamyNatywne/native_ads_config.txt"};
	protected static final String DOWNLOAD_DIRECTORY_NAME_PREFIX = "native_ads_local";
	protected static final String PREFERENCES_NAME_PREFIX = "native_ads_local_preferences";
	
	protected Context context;
	protected int id;
	protected ConfigDataManager configDataManager;
	
	public NativeAdsManager(Context context, int id, String[] configAddresses) {
		this.context = context;
		this.id = id;
		configDataManager = new ConfigDataManager(context, configAddresses, true, getPreferencesName());
		
		// Only a path is built here; creating a File object does not create the directory on disk.
		File downloadDir = new File(context.getFilesDir(), getDownloadDirName());
		
		// For icons the error handler's answer depends on the entry: it returns true when the
		// entry has no package key and false when it does. Both image handlers below always return
		// true.
		configDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration(
				"icon", downloadDir, true) {
			@Override
			public String getDownloadFilePersistanceLabel() {
				return "icon_filepath";
			}

			@Override
			public boolean onDownloadingError(Map<String, String> data) {
				return !data.containsKey(AppData.PACKAGE_LABEL);
			}
		});
		
		configDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration(
				"image", downloadDir, true) {
			@Override
			public String getDownloadFilePersistanceLabel() {
				return "image_filepath";
			}

			@Override
			public boolean onDownloadingError(Map<String, String> data) {
				return true;
			}
		});
		
		// The language is read once, when the manager is built. The key, the file-name prefix and
		// the persistence label below all share it, so a later language change is not picked up by
		// this manager.
		final String languageName = LocaleHelper.getCurrentLanguage();
		String imageLanguageKey = "image" + languageName;
		// This is the per-language image key. With a language of "de" the key is "imagede", the
		// file is saved as "de_<name>", and its path is stored under "image_filepathde".
		configDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration(
				imageLanguageKey, downloadDir, true) {
			@Override
			public File getDownloadDestinationFile(String url) {
				File defaultFile = super.getDownloadDestinationFile(url);
				
				if(defaultFile == null) {
					return null;
				}
				
				// The language prefix keeps per-language copies of the same file name apart in the
				// manager's directory.
				return new File(defaultFile.getParentFile(), languageName + "_" + defaultFile.getName());
			}
			
			@Override
			public String getDownloadFilePersistanceLabel() {
				return "image_filepath" + languageName;
			}

			@Override
			public boolean onDownloadingError(Map<String, String> data) {
				return true;
			}
		});
	}
	
	/**
	 * Fixed fallback ads built from bundled resources. The first has a banner and no text, the
	 * second has text and no banner, and the third uses the four-argument constructor.
	 */
	protected List<DefaultNativeAdData> createDefaultNativeAdData() {
		List<DefaultNativeAdData> result = new ArrayList<DefaultNativeAdData>();
		
		result.add(new DefaultNativeAdData(0, 
				R.string.app_native_ad_1_button_label, 
				R.drawable.default_app_icon_1, 
				"com.karamba.labs.et",
				R.drawable.default_app_banner_1,
				null));
		result.add(new DefaultNativeAdData(0, 
				R.string.app_native_ad_2_button_label, 
				R.drawable.default_app_icon_2, 
				"com.mobile.bizo.videovoicechanger",
				null,
				R.string.app_native_ad_2_text));
		result.add(new DefaultNativeAdData(0, 
				R.string.app_native_ad_3_button_label, 
				R.drawable.default_app_icon_3, 
				"com.mobile.bizo.tattoo.two"));
		
		return result;
	}
	
	/**
	 * Passes the exclusion set from createFilterPackages, which subclasses can widen by
	 * overriding.
	 */
	protected List<NativeAdData> createDownloadedNativeAdData() {
		Set<String> excludePackages = createFilterPackages();
		
		return NativeAdData.fromConfigDataManager(configDataManager, excludePackages);
	}
	
	/**
	 * Only the running app's own package is excluded, so an ad for the app itself is filtered out.
	 */
	protected Set<String> createFilterPackages() {
		Set<String> result = new HashSet<String>();
		
		result.add(context.getPackageName());
		
		return result;
	}
	
	/**
	 * While a download is already running this returns false and does nothing, so the listener is
	 * not registered.
	 */
	public boolean downloadDataAsync(ConfigDataManager.ConfigDataListener onDataReceivedListener) {
		if(!configDataManager.isDownloadInProgress()) {
			configDataManager.downloadConfigurationAsync(onDataReceivedListener);
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * With id 2 this gives "native_ads_local2", and getPreferencesName gives
	 * "native_ads_local_preferences2".
	 */
	protected String getDownloadDirName() {
		return DOWNLOAD_DIRECTORY_NAME_PREFIX + id;
	}
	
	protected String getPreferencesName() {
		return PREFERENCES_NAME_PREFIX + id;
	}
}
