/*
 * Builds the ad-button entries from stored configuration. Each stored map becomes an instance with
 * type, link, package, per-language text and an icon file path, and only entries that have both an
 * icon path and a link are kept. getIcon decodes that file on every call.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One app shown on the app-ad button: icon, text and the link it opens. Downloaded entries carry
 * the AppData keys plus "icon" (URL) and "icon_filepath" (the downloaded icon).
 */
public class AdButtonData extends AppData {
	public static final String ICON_FILEPATH_LABEL = "icon_filepath";

	private String iconFilepath;

	public AdButtonData(int id, Type type, String link) {
		super(id, null, type, link);
	}

	/**
	 * Entries without a downloaded icon, type or link are skipped.
	 */
	public static List<AdButtonData> fromConfigDataManager(ConfigDataManager configDataManager) {
		List<AdButtonData> result = new ArrayList<AdButtonData>();
		for (Map<String, String> data : configDataManager.fromSharedPreferences()) {
			try {
				// Ids come from the count of kept entries, so they run without gaps: if the second
				// of three entries lacks a link, the other two get 0 and 1. Locale.US keeps the
				// upper-casing independent of the device locale.
				AdButtonData adButtonData = new AdButtonData(result.size(),
						Type.valueOf(data.get(TYPE_LABEL).toUpperCase(Locale.US)), data.get(LINK_LABEL));
				adButtonData.iconFilepath = data.get(ICON_FILEPATH_LABEL);
				adButtonData.setPackageName(data.get(PACKAGE_LABEL));
				adButtonData.setDefaultText(data.get(TEXT_LABEL));
				adButtonData.setTextPerLanguage(createLanguageMap(TEXT_LABEL, data));
				if (adButtonData.iconFilepath != null && adButtonData.getLink() != null) {
					result.add(adButtonData);
				}
			} catch (Throwable ex) {
				Log.e(AdButtonData.class.getSimpleName(), "Failed to create downloaded ad button data", ex);
			}
		}
		return result;
	}

	public Bitmap getIcon(Context context) {
		return BitmapFactory.decodeFile(iconFilepath);
	}

	public String getUrl() {
		return getLink();
	}
}
