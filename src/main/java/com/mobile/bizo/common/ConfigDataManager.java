/*
 * Fetches a key-value config over HTTP and keeps it in shared preferences.
 * downloadConfigurationAsync starts a worker thread that runs download. That call resolves the
 * addresses, takes the first config that parses, and lets the listener replace the entries. It
 * then runs every additional-download configuration over them and commits the result as one JSON
 * string under ENTRIES_KEY, which fromSharedPreferences later parses back. The volatile
 * downloadInProgress flag is the only state shared with other threads: it is raised on the calling
 * thread and cleared on the worker before the listener hears the outcome.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Downloads a config file (a JSON array of objects whose values are strings) from the first
 * reachable of its addresses, downloads the files its entries link to, and keeps the entries in
 * SharedPreferences(prefsName). A config-list file (a JSON array of address strings) names the
 * config addresses to use; the default addresses are used when no list can be had.
 */
public class ConfigDataManager {

	/**
	 * All three callbacks run on the worker thread. The list returned by onConfigEntriesObtained,
	 * and its maps, must be mutable, because additional downloads remove entries from it and put
	 * file paths into the maps.
	 */
	public interface ConfigDataListener {
		/** Returns the entries to persist. */
		List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager manager, List<Map<String, String>> entries);

		/**
		 * Also called when download throws anything, including an exception from
		 * onConfigEntriesObtained or a null list it returns; the previously persisted entries then
		 * stay as they were.
		 */
		void onConfigDownloadingFailed(ConfigDataManager manager);

		/**
		 * Gets the same list that was just committed, with any downloaded file paths already
		 * added.
		 */
		void onConfigEntriesPersisted(ConfigDataManager manager, List<Map<String, String>> entries);
	}

	/**
	 * The lists are tried in array order; the defaults are used only when no list downloads,
	 * parses and names at least one address.
	 */
	public static class ConfigListsAddresses {
		private final String[] configListsAddresses;
		private final String[] defaultConfigAddresses;

		public ConfigListsAddresses(String[] configListsAddresses, String[] defaultConfigAddresses) {
			this.configListsAddresses = configListsAddresses;
			this.defaultConfigAddresses = defaultConfigAddresses;
		}
	}

	/**
	 * For each entry holding the key, downloads the linked file into the directory and stores its
	 * path in the entry under getDownloadFilePersistanceLabel().
	 */
	public static abstract class AdditionalDataDownloadConfiguration {
		/**
		 * Entry key whose value is the URL to fetch; entries without it, or with an empty value,
		 * are left as they are.
		 */
		private final String key;
		private final File dir;
		/**
		 * When true, the directory is created before every run over the entries.
		 */
		private final boolean createDir;

		public AdditionalDataDownloadConfiguration(String key, File dir, boolean createDir) {
			this.key = key;
			this.dir = dir;
			this.createDir = createDir;
		}

		/**
		 * Entry key that receives the downloaded file's absolute path.
		 */
		public abstract String getDownloadFilePersistanceLabel();

		/** Returns true to keep the entry without the file, false to drop the entry. */
		public boolean onDownloadingError(Map<String, String> entry) {
			// The default drops the entry, so a failed download leaves no entry that lacks its
			// file.
			return false;
		}

		/** The file named as the URL's last path segment, in the directory; null when the URL names none. */
		public File getDownloadDestinationFile(String url) {
			// The last path segment excludes the query, so a URL whose path ends in /img/a.png
			// gives a.png, while a URL with an empty path gives null, which the caller turns into
			// a download error.
			String name = Uri.parse(url).getLastPathSegment();
			return name == null || name.isEmpty() ? null : new File(dir, name);
		}
	}

	private static final String TAG = "ConfigDataManager";
	private static final String ENTRIES_KEY = "entries";
	/**
	 * Applied separately to connecting and to each read, for every address and file.
	 */
	private static final int TIMEOUT_MS = 5000;

	private final Context context;
	private final String[] configAddresses;
	private final ConfigListsAddresses configListsAddresses;
	private final String prefsName;
	private final List<AdditionalDataDownloadConfiguration> additionalDownloadConfigurations = new ArrayList<AdditionalDataDownloadConfiguration>();
	/**
	 * Volatile because it is written on both the caller's thread and the worker thread and read
	 * from any thread.
	 */
	private volatile boolean downloadInProgress;
	private volatile boolean disableNotification;

	public ConfigDataManager(Context context, String[] configAddresses, String prefsName) {
		this(context, configAddresses, false, prefsName);
	}

	public ConfigDataManager(Context context, String[] configAddresses, boolean disableNotification, String prefsName) {
		// Passes no config lists, so resolveConfigAddresses always falls back to configAddresses.
		this(context, configAddresses, null, prefsName);
		this.disableNotification = disableNotification;
	}

	public ConfigDataManager(Context context, ConfigListsAddresses configListsAddresses, String prefsName) {
		this(context, configListsAddresses.defaultConfigAddresses, configListsAddresses, prefsName);
	}

	private ConfigDataManager(Context context, String[] configAddresses, ConfigListsAddresses configListsAddresses, String prefsName) {
		this.context = context;
		this.configAddresses = configAddresses;
		this.configListsAddresses = configListsAddresses;
		this.prefsName = prefsName;
	}

	/**
	 * Returns the live list, so configurations should be added before a download starts; they run
	 * in list order.
	 */
	public List<AdditionalDataDownloadConfiguration> getAdditionalDownloadConfigurations() {
		return additionalDownloadConfigurations;
	}

	public boolean isDownloadInProgress() {
		return downloadInProgress;
	}

	public void setDownloadInProgress(boolean downloadInProgress) {
		this.downloadInProgress = downloadInProgress;
	}

	public void setDisableNotification(boolean disableNotification) {
		this.disableNotification = disableNotification;
	}

	/** The persisted entries; empty when none were persisted. */
	public List<Map<String, String>> fromSharedPreferences() {
		// Parsed afresh on every call, so callers may change the returned list without touching
		// what is stored; unreadable stored JSON is logged and treated as empty.
		String json = getPreferences().getString(ENTRIES_KEY, null);
		if (json != null) {
			try {
				return parseEntries(json);
			} catch (JSONException e) {
				Log.e(TAG, "Stored entries unreadable", e);
			}
		}
		return new ArrayList<Map<String, String>>();
	}

	/**
	 * Downloads on a new thread. The listener (may be null) is called on that thread: entries
	 * obtained, then persisted, or downloading failed (nothing persisted).
	 */
	public void downloadConfigurationAsync(final ConfigDataListener listener) {
		// Raised before the thread starts so that isDownloadInProgress is already true when this
		// method returns.
		setDownloadInProgress(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Map<String, String>> entries = null;
				try {
					entries = download(listener);
				} catch (Throwable e) {
					Log.e(TAG, "Config downloading failed: " + prefsName, e);
				}
				// Cleared before the callbacks so that a listener may start another download from
				// inside them.
				setDownloadInProgress(false);
				if (listener == null) {
					return;
				}
				if (entries != null) {
					listener.onConfigEntriesPersisted(ConfigDataManager.this, entries);
				} else {
					listener.onConfigDownloadingFailed(ConfigDataManager.this);
				}
			}
		}).start();
	}

	private List<Map<String, String>> download(ConfigDataListener listener) throws IOException, JSONException {
		List<Map<String, String>> entries = null;
		// Both a failed download and an unparsable body move on to the next address; the first
		// config that parses wins.
		for (String address : resolveConfigAddresses()) {
			try {
				entries = parseEntries(downloadText(address));
				break;
			} catch (IOException e) {
				Log.e(TAG, "Config address failed: " + address, e);
			} catch (JSONException e) {
				Log.e(TAG, "Config unreadable: " + address, e);
			}
		}
		if (entries == null) {
			// Every address failed, so nothing is written and the stored entries keep their old
			// value.
			return null;
		}
		if (listener != null) {
			// The listener's list replaces the downloaded one and is what gets persisted.
			entries = listener.onConfigEntriesObtained(this, entries);
		}
		// An entry removed by an earlier configuration is not seen by later ones.
		for (AdditionalDataDownloadConfiguration config : additionalDownloadConfigurations) {
			downloadAdditionalData(config, entries);
		}
		JSONArray array = new JSONArray();
		for (Map<String, String> entry : entries) {
			// Every value is a string, so the stored text has the same shape parseEntries reads
			// back.
			array.put(new JSONObject(entry));
		}
		// commit is synchronous, so the entries are on disk before onConfigEntriesPersisted is
		// called.
		getPreferences().edit().putString(ENTRIES_KEY, array.toString()).commit();
		return entries;
	}

	/** The addresses named by the first readable config list, else the default addresses. */
	private String[] resolveConfigAddresses() {
		if (configListsAddresses != null) {
			for (String listAddress : configListsAddresses.configListsAddresses) {
				try {
					// A list that fails to download or parse is logged, and the next list address
					// is tried.
					JSONArray list = new JSONArray(downloadText(listAddress));
					String[] addresses = new String[list.length()];
					for (int i = 0; i < addresses.length; i++) {
						addresses[i] = list.getString(i);
					}
					// An empty list counts as no list, so the next list, or finally the defaults,
					// is used.
					if (addresses.length > 0) {
						return addresses;
					}
				} catch (IOException e) {
					Log.e(TAG, "Config list address failed: " + listAddress, e);
				} catch (JSONException e) {
					Log.e(TAG, "Config list unreadable: " + listAddress, e);
				}
			}
		}
		return configAddresses;
	}

	private void downloadAdditionalData(AdditionalDataDownloadConfiguration config, List<Map<String, String>> entries) {
		if (config.createDir) {
			// If the directory is still missing, FileOutputStream throws an IOException and the
			// entry goes through onDownloadingError.
			config.dir.mkdirs();
		}
		// An explicit iterator so that entries can be removed during the loop without a
		// ConcurrentModificationException.
		for (Iterator<Map<String, String>> it = entries.iterator(); it.hasNext(); ) {
			Map<String, String> entry = it.next();
			String url = entry.get(config.key);
			if (url == null || url.isEmpty()) {
				continue;
			}
			try {
				File file = config.getDownloadDestinationFile(url);
				if (file == null) {
					// Turned into an IOException so that a URL without a file name takes the same
					// error path as a failed download.
					throw new IOException("No destination file for " + url);
				}
				OutputStream out = new FileOutputStream(file);
				try {
					out.write(downloadBytes(url));
				} finally {
					out.close();
				}
				// Reached only after the bytes were written and the file closed without an
				// exception.
				entry.put(config.getDownloadFilePersistanceLabel(), file.getAbsolutePath());
			} catch (IOException e) {
				Log.e(TAG, "Downloading " + url + " failed", e);
				// Keeps the entry only if the configuration says so; by default it is removed from
				// the list that will be persisted.
				if (!config.onDownloadingError(entry)) {
					it.remove();
				}
			}
		}
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Every value is read with getString, which turns non-string values into text, e.g. {"a":1}
	 * gives "1"; an array element that is not an object throws JSONException.
	 */
	private static List<Map<String, String>> parseEntries(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		List<Map<String, String>> entries = new ArrayList<Map<String, String>>(array.length());
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			Map<String, String> entry = new HashMap<String, String>();
			for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
				String key = keys.next();
				entry.put(key, object.getString(key));
			}
			entries.add(entry);
		}
		return entries;
	}

	private static String downloadText(String address) throws IOException {
		return new String(downloadBytes(address), "UTF-8");
	}

	private static byte[] downloadBytes(String address) throws IOException {
		// No status check here: an error status makes getInputStream throw an IOException, which
		// callers treat like an unreachable address.
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				// Reads the whole body into memory in 8 KiB chunks until the end of the stream.
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			// In the outer finally, so the connection is released even when getInputStream throws.
			connection.disconnect();
		}
	}
}
