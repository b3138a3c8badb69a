package app.block;

import android.app.ProgressDialog;
import android.content.Context;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.ConfigDataManager.ConfigDataListener;
import com.mobile.bizo.common.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class BlockManager {

	public static final String SEPARATOR = ",";
	public static final String DISABLED_KEY = "disabled";
	public static final String ENABLED_VALUE = "1";
	
	public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(context.getString(R.string.progress_dialog_message));
        return dialog;
    }
	
	public static final String DEFAULT_PREFS_NAME = "blockPreferences";
	
	private ConfigDataManager configManager;
	
	private Map<String, List<String>> rules = new HashMap<String, List<String>>();
	private boolean disabled;
	
	public BlockManager(Context context, String[] dataUrls) {
		this(context, dataUrls, DEFAULT_PREFS_NAME);
	}
	
	public BlockManager(Context context, String[] dataUrls, String prefsName) {
		configManager = new ConfigDataManager(context, dataUrls, prefsName);
		parseEntries(configManager.fromSharedPreferences());
	}
	
	/**
	 * Asynchronously refreshes data (downloads from server and saves in shared prefs)
	 * @return Returns false if download is already in progress, true otherwise
	 */
	public boolean refresh(final ConfigDataListener configListener) {
		if(configManager.isDownloadInProgress()) {
			return false;
		} else {
			configManager.downloadConfigurationAsync(new ConfigDataListener() {
				
				@Override
				public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager manager, List<Map<String, String>> entries) {
					if(configListener != null) {
						return configListener.onConfigEntriesObtained(manager, entries);
					} else {
						return entries;
					}
				};
				
				@Override
				public void onConfigDownloadingFailed(ConfigDataManager manager) {
					if(configListener != null) {
						configListener.onConfigDownloadingFailed(manager);
					}
				}
				
				@Override
				public void onConfigEntriesPersisted(ConfigDataManager manager, List<Map<String, String>> entries) {
					parseEntries(entries);
					if(configListener != null) {
						configListener.onConfigEntriesPersisted(manager, entries);
					}
				}
			});
			return true;
		}
	}
	
	protected synchronized void parseEntries(List<Map<String, String>> entries) {
		rules.clear();
		disabled = false;
		for(Map<String, String> entry : entries) {
			for(Entry<String, String> e : entry.entrySet()) {
				try {
					if(DISABLED_KEY.equals(e.getKey())) {
						disabled = ENABLED_VALUE.equals(e.getValue());
					} else {
						String id = e.getKey();
						String[] keywords = e.getValue().split(SEPARATOR);
						List<String> list = rules.get(id);
						if(list == null) {
							list = new ArrayList<String>(keywords.length);
							rules.put(id, list);
						}
						for(String keyword : keywords) {
							list.add(keyword.trim().toLowerCase(Locale.US));
						}
					}
				} catch(Throwable t) {
					Log.e("BlockManager", "Failed to parse downloaded data", t);
				}
			}
		}
	}
	
	public boolean isDisabled() {
		return disabled;
	}
	
	/**
	 * Obtains keywords for specified identifier
	 * 
	 * @param key
	 * @return Returns null if rule with specified id doesn't exists
	 */
	public synchronized List<String> getRules(String key) {
		return rules.get(key);
	}

}
