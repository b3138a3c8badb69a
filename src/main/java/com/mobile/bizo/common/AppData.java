/*
 * Describes one promoted app read from stored configuration entries: its type, link and package,
 * plus a default banner URL, banner file and text, each with optional per-language variants.
 * fromConfigDataManager turns each stored entry into an AppData, skipping entries that fail to
 * parse or whose package is excluded. The getters for banner URL, banner file and text try the
 * current language's variant first, then the entry under the empty suffix, then the default value.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppData {
	public static final String BANNER_LABEL = "banner";
	public static final String LINK_LABEL = "link";
	public static final String TYPE_LABEL = "type";
	public static final String PACKAGE_LABEL = "package";
	public static final String TEXT_LABEL = "text";
	
	/**
	 * Read from each entry as the local banner path.
	 */
	public static final String BANNER_FILEPATH_LABEL = "banner_filepath";
	
	public static enum Type {
		MARKET,
		WEBPAGE,
		INVALID
	}
	
	private Type type;
	private String link;
	private String bannerUrl;
	private String bannerFilepath;
	private String packageName;
	private String text;
	private int id;
	private Map<String, String> textPerLanguage = new HashMap<String, String>();
	private Map<String, String> bannerUrlPerLanguage = new HashMap<String, String>();
	private Map<String, String> bannerFilepathPerLanguage = new HashMap<String, String>();
	
	public AppData(int id) {
		this.id = id;
	}
	
	public AppData(int id, String bannerUrl, Type type, String link) {
		this.id = id;
		this.bannerUrl = bannerUrl;
		this.type = type;
		this.link = link;
	}
	
	public static List<AppData> fromConfigDataManager(ConfigDataManager configDataManager, Set<String> excludePackages) {
		List<AppData> result = new ArrayList<AppData>();
		
		// Ids count only kept entries. If the first entry is excluded and the next two parse, they
		// get ids 0 and 1; failed entries use no id.
		int id = 0;
		for(Map<String, String> data : configDataManager.fromSharedPreferences()) {
			try {
				String bannerUrl = data.get(BANNER_LABEL);
				// A missing type makes toUpperCase throw, and an unknown name makes valueOf throw.
				// Either way the catch below logs the error and skips the entry.
				Type type = Type.valueOf(data.get(TYPE_LABEL).toUpperCase(Locale.US));
				String link = data.get(LINK_LABEL);
				String bannerFilepath = data.get(BANNER_FILEPATH_LABEL);
				String packageName = data.get(PACKAGE_LABEL);
				String text = data.get(TEXT_LABEL);
				
				AppData appData = new AppData(id, bannerUrl, type, link);
				appData.setDefaultBannerFile(bannerFilepath);
				appData.setPackageName(packageName);
				appData.setDefaultText(text);
				appData.setBannerUrlPerLanguage(createLanguageMap(BANNER_LABEL, data));
				appData.setTextPerLanguage(createLanguageMap(TEXT_LABEL, data));
				appData.setBannerFilepathPerLanguage(createLanguageMap(BANNER_FILEPATH_LABEL, data));
				
				if(!excludePackages.contains(packageName)) {
					result.add(appData);
					id++;
				}
			} catch(Throwable ex) {
				Log.e(AppData.class.getSimpleName(), "Failed to create downloaded app data", ex);
			}
		}
		
		return result;
	}
	
	/**
	 * Maps each key that starts with the label to its suffix: for "text", "textde" goes to "de"
	 * and "text" itself goes to "". Any longer key sharing the prefix is caught too, so for
	 * "banner" the "banner_filepath" keys land under suffixes starting with "_filepath".
	 */
	public static Map<String, String> createLanguageMap(String fieldLabel, Map<String, String> data) {
		Map<String, String> perLanguage = new HashMap<String, String>();
		for(Map.Entry<String, String> dataEntry : data.entrySet()) {
			if(dataEntry.getKey().startsWith(fieldLabel)) {
				perLanguage.put(dataEntry.getKey().substring(fieldLabel.length()), dataEntry.getValue());
			}
		}
		
		return perLanguage;
	}
	
	/**
	 * The lookup order is current language, then the empty-suffix entry, then the default. For
	 * example, with language "fr" and only "" present, the "" value wins over the default.
	 */
	private String getLocalizedString(Map<String, String> localizedStringsMap, String defaultText) {
		String localizedString = localizedStringsMap.get(LocaleHelper.getCurrentLanguage());
		
		if(localizedString == null) {
			localizedString = localizedStringsMap.get("");
		}
		
		if(localizedString == null) {
			localizedString = defaultText;
		}
		
		return localizedString;
	}
	
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setDefaultBannerFile(String bannerFilePath) {
		this.bannerFilepath = bannerFilePath;
	}
	
	public void setDefaultText(String text) {
		this.text = text;
	}

	public Drawable getBannerDrawable(Context context) {
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// Keeps the file's pixel size instead of scaling it for screen density. If the file is
		// missing or unreadable, decodeFile yields null.
		bitmapOptions.inScaled = false;
    	Bitmap bitmap = BitmapFactory.decodeFile(getBannerFile(), bitmapOptions);

    	BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
    	
    	return drawable;
	}
	
	public String getBannerUrl() {
		return getLocalizedString(bannerUrlPerLanguage, bannerUrl);
	}
	
	public Type getType() {
		return type;
	}
	
	public String getLink() {
		return link;
	}
	
	public String getBannerFile() {
		return getLocalizedString(bannerFilepathPerLanguage, bannerFilepath);
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getText(Context context) {
		return getLocalizedString(textPerLanguage, text);
	}
	
	public int getId() {
		return id;
	}
	
	public void setTextPerLanguage(Map<String, String> text) {
		this.textPerLanguage = text;
	}

	public void setBannerUrlPerLanguage(Map<String, String> bannerUrlPerLanguage) {
		this.bannerUrlPerLanguage = bannerUrlPerLanguage;
	}

	public void setBannerFilepathPerLanguage(Map<String, String> bannerFilepathPerLanguage) {
		this.bannerFilepathPerLanguage = bannerFilepathPerLanguage;
	}

	/**
	 * Checks only the default banner URL, not the per-language ones. A type of INVALID fails the
	 * check just as a missing type does.
	 */
	public boolean isValid() {
		return bannerUrl != null && type != null &&  type != Type.INVALID && link != null;
	}
}
