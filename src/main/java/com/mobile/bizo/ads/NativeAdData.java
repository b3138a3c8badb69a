/*
 * Holds one advertised app and answers its label, text, icon and image for the current language.
 * fromConfigDataManager turns each stored config map into an instance, splitting the label, text
 * and image path into per-language maps. The getters pick the current language's value with
 * getLocalized and decode image files with loadDrawable on every call. Subclasses such as
 * DefaultNativeAdData override the getters to read resources instead.
 */
package com.mobile.bizo.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.LocaleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One of the maker's apps, advertised in a native-ad slot that no network ad fills. A downloaded
 * entry names the app's package, its button label and text ("label" and "text", each also per
 * language as "label<lang>" and "text<lang>"), and the local copies of its icon and image that
 * NativeAdsManager downloads.
 */
public class NativeAdData {
	public static final String LABEL_LABEL = "label";
	public static final String TEXT_LABEL = "text";
	public static final String ICON_FILEPATH_LABEL = "icon_filepath";
	public static final String IMAGE_FILEPATH_LABEL = "image_filepath";

	protected final int id;
	protected final String packageName;
	protected String iconFilepath;
	/**
	 * The maps start empty rather than null, so lookups on an instance built only by the
	 * constructor return null instead of throwing.
	 */
	protected Map<String, String> labelPerLanguage = new HashMap<String, String>();
	protected Map<String, String> textPerLanguage = new HashMap<String, String>();
	protected Map<String, String> imageFilepathPerLanguage = new HashMap<String, String>();

	protected NativeAdData(int id, String packageName) {
		this.id = id;
		this.packageName = packageName;
	}

	/**
	 * Entries for the excluded packages are left out; ids count only the kept entries.
	 */
	public static List<NativeAdData> fromConfigDataManager(ConfigDataManager configDataManager, Set<String> excludePackages) {
		List<NativeAdData> result = new ArrayList<NativeAdData>();
		for (Map<String, String> data : configDataManager.fromSharedPreferences()) {
			String packageName = data.get(AppData.PACKAGE_LABEL);
			// Example: entries for packages A, B and C with B excluded give A id 0 and C id 1.
			if (excludePackages.contains(packageName)) {
				continue;
			}
			// Unlike AdButtonData, no entry is dropped for a missing icon or label; those getters
			// then return null.
			NativeAdData adData = new NativeAdData(result.size(), packageName);
			adData.iconFilepath = data.get(ICON_FILEPATH_LABEL);
			adData.labelPerLanguage = AppData.createLanguageMap(LABEL_LABEL, data);
			adData.textPerLanguage = AppData.createLanguageMap(TEXT_LABEL, data);
			adData.imageFilepathPerLanguage = AppData.createLanguageMap(IMAGE_FILEPATH_LABEL, data);
			result.add(adData);
		}
		return result;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getLabel(Context context) {
		// The context is unused here; it is part of the signature so that overrides can read
		// resources.
		return getLocalized(labelPerLanguage);
	}

	/** Null when the entry has no text. */
	public String getText(Context context) {
		return getLocalized(textPerLanguage);
	}

	/** Null when the icon was not downloaded. */
	public Drawable getIcon(Context context) {
		return loadDrawable(context, iconFilepath);
	}

	/** Null when the entry has no downloaded image. */
	public Drawable getImage(Context context) {
		// The image path is chosen per language, so each language can have its own picture.
		return loadDrawable(context, getLocalized(imageFilepathPerLanguage));
	}

	/**
	 * The current language's value, else the one without a language.
	 */
	protected static String getLocalized(Map<String, String> perLanguage) {
		String value = perLanguage.get(LocaleHelper.getCurrentLanguage());
		// Returns null when neither value exists.
		return value != null ? value : perLanguage.get("");
	}

	protected static Drawable loadDrawable(Context context, String filepath) {
		// A null path skips decoding. decodeFile itself returns null for a file it cannot decode,
		// and then no drawable is made.
		Bitmap bitmap = filepath != null ? BitmapFactory.decodeFile(filepath) : null;
		return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
	}
}
