/*
 * Callbacks a content download reports to: they can rewrite downloaded entries before they are
 * stored, react after they are stored, or react to a failed download. Being Parcelable, a listener
 * travels inside the parceled ContentHelper.
 */
package com.mobile.bizo.content;

import android.content.Context;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigDataManager;

import java.util.List;
import java.util.Map;

public interface ContentDataListener extends Parcelable {
	
	List<Map<String, String>> transformEntries(Context context, ConfigDataManager manager, List<Map<String, String>> entriesList);
	
	void onEntriesPersisted(Context context, ConfigDataManager manager, List<Map<String, String>> entriesList);
	
	void onDownloadFailed(Context context, ConfigDataManager manager);
	
}
