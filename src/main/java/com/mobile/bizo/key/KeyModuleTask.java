/*
 * Verifies an unlock key off the UI thread. `doInBackground` builds a device fingerprint, hashes
 * it together with the key, and sends the app name, key, fingerprint and hash to the key server.
 * It then parses the reply into a `TaskResult` tagged with a `KeyModuleResult`. Each step records
 * a failure in the shared `result` field, and the next step runs only while that field is null. On
 * success the abstract unlock hooks run on the worker thread before `onPostExecute` hands the
 * result to the listener. If no listener is attached then, the result is kept and `setListener`
 * replays it.
 */
package com.mobile.bizo.key;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public abstract class KeyModuleTask extends AsyncTask<Void, Integer, Void> implements KeyTaskController {
	public static final String SERVER_ERROR_TEXT = "Server didn't respond. Try again later or contact us if problem persists.";
	public static final String CONNECTION_ERROR_TEXT = "Could not connect with server. Check your Internet connection.";
	public static final String DEVICE_ERROR_TEXT = "Your device is not supported. We are sorry.";
	public static final String HASH_ERROR_TEXT = "We are unable to verify your key. Please contact us.";
	public static final String KEY_ERROR_TEXT = "Your key is incorrect or inactive.";
	public static final String SOME_ITEMS_UNLOCKED_TEXT = "Some items have been unlocked!";
	public static final String ALL_ITEMS_UNLOCKED_TEXT = "All items are now unlocked!";
	public static final String VERIFYING_TEXT = "Verifying the key...";

	private String appName;
	private String key;
	private Context context;

	/**
	 * Always overwritten by the constructor, which substitutes `VERIFYING_TEXT` for a null
	 * message.
	 */
	private String verifyingMessage = VERIFYING_TEXT;

	private TaskResult result;

	private KeyTaskListener resultListener;

	public static enum KeyModuleResult {
		SERVER_ERROR, CONNECTION_ERROR, DEVICE_ERROR, HASH_ERROR, KEY_ERROR,
		SOME_ITEMS_UNLOCKED, ALL_ITEMS_UNLOCKED
	}

	protected abstract void onAllItemsUnlocked();

	protected abstract void onItemsUnlocked(List<Integer> itemIds);

	public KeyModuleTask(Context context, String appName, String key) {
		this(context, appName, key, null);
	}

	public KeyModuleTask(Context context, String appName, String key, String verifyingMessage) {
		this.context = context;
		this.appName = appName;
		this.key = key;
		this.verifyingMessage = (verifyingMessage != null) ? verifyingMessage : VERIFYING_TEXT; 
	}

	/**
	 * Chooses the first usable source. The telephony id is used unless it has a non-alphanumeric
	 * character or is all zeros: for example, "000000000000000" is rejected because `[^0]` finds
	 * nothing. Next comes `Build.SERIAL`, and last a random dashless UUID that differs on every
	 * call.
	 */
	private String getDeviceIdentifier() {
		String deviceId = null;
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			Pattern keyPattern = Pattern.compile("[^a-zA-Z0-9]");
			Pattern badIdPattern = Pattern.compile("[^0]");

			// discard ids with non-alphanumeric characters or made only of zeros
			deviceId = telephonyManager.getDeviceId();
			if (deviceId != null
					&& (keyPattern.matcher(deviceId).find() || !badIdPattern.matcher(
							deviceId).find())) {
				deviceId = null;
			}
		}

		if (deviceId == null) {
			String serial = android.os.Build.SERIAL;
			if (serial != null) {
				deviceId = serial;
			}
		}

		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString().replace("-", "");
		}

		return deviceId;
	}

	@Override
	public void start() {
		// Runs this `AsyncTask`, which can be executed only once, so each unlock attempt needs a
		// new task.
		execute((Void) null);
	}

	@Override
	public void cancelTask(boolean mayInterruptIfRunning) {
		cancel(mayInterruptIfRunning);
	}

	public String getDeviceFingerprint() {
		// "35" followed by the last digit of seven `Build` string lengths. For example, a `BOARD`
		// of "msm8996" (length 7) contributes "7", giving a nine-character string.
		String data = "35" + Build.BOARD.length() % 10
				+ Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
				+ Build.DEVICE.length() % 10 + Build.MANUFACTURER.length() % 10
				+ Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;
		
		String serial;
		
		try {
			// uses the field's description, not its value
			serial = Build.class.getField("SERIAL").toString();
		} catch(Exception e) {
			WifiManager wifiMgr = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			String wlan = null;
			// Reads the Wi-Fi MAC only with `ACCESS_WIFI_STATE` granted; otherwise the fixed
			// fallback string is used.
			if (wifiMgr != null && hasPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
				wlan = wifiMgr.getConnectionInfo().getMacAddress();
			}
			if (wlan == null || wlan.length() <= 0) {
				wlan = "0123456789";
			}
			serial = wlan;			
		}

		// The two int hashes are sign-extended into the UUID's high and low longs. The same inputs
		// always give the same 32-hex-digit fingerprint.
		UUID deviceUUID = new UUID(data.hashCode(), serial.hashCode());
		return deviceUUID.toString().replace("-", "");
	}

	/**
	 * Logs a missing permission as an error before reporting false.
	 */
	private boolean hasPermission(String permission) {
		if (context.getPackageManager().checkPermission(permission,
				context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			Log.e("KeyModuleTask", "Permission " + permission
					+ " is required");
			return false;
		}
		return true;
	}

	/**
	 * MD5 of the key and fingerprint wrapped in fixed strings. A null hash is recorded as
	 * `DEVICE_ERROR`, which makes `doInBackground` stop.
	 */
	private String computeHash(String deviceFingerprint) {
		String h = "SALT_PLACEHOLDER_1" + key + "SALT_PLACEHOLDER_2" + deviceFingerprint
				+ "SALT_PLACEHOLDER_3";
		final String md5 = HashHelper.calculateMD5(h);
		if (md5 == null) {
			result = new TaskResult(true, false, DEVICE_ERROR_TEXT);
			result.setResult(KeyModuleResult.DEVICE_ERROR);
		}
		return md5;
	}

	/**
	 * Only an `IOException` is turned into `CONNECTION_ERROR` with a null return; the early exit
	 * in `doInBackground` then skips parsing.
	 */
	private String requestAnswer(String deviceFingerprint, String hash) {
		String address = String.format(
				"http://keys.example/KluczeMobile/index.php?n=%s&k=%s&i=%s&h=%s",
				appName, key, deviceFingerprint, hash);
		String responseMsg = null;

		try {
			responseMsg = NetHelper.connectForAnswer(address);
		} catch (IOException e) {
			result = new TaskResult(true, false, CONNECTION_ERROR_TEXT);
			result.setResult(KeyModuleResult.CONNECTION_ERROR);
		}
		return responseMsg;
	}

	private void parseResponse(String responseMsg) {
		// The reply is trimmed and lowercased, and null counts as "nokey". "error" maps to
		// `HASH_ERROR` and "nokey" to `KEY_ERROR`. "ok|all" unlocks everything. "ok|3, 7,x"
		// unlocks items 3 and 7, with "x" logged and skipped. "ok", "ok|" (split drops the
		// trailing empty part) and "ok|1|2" give `SERVER_ERROR`.
		String data = responseMsg != null ? responseMsg.trim().toLowerCase(Locale.US) : "nokey";

		if (data.equals("error")) {
			result = new TaskResult(true, false, HASH_ERROR_TEXT);
			result.setResult(KeyModuleResult.HASH_ERROR);
		} else if (data.equals("nokey")) {
			result = new TaskResult(true, false, KEY_ERROR_TEXT);
			result.setResult(KeyModuleResult.KEY_ERROR);
		} else {
			String[] responses = data.split("\\|");
			String itemsData;

			if ((responses.length == 2) && (responses[0].equals("ok"))) {
				itemsData = responses[1];

				if (itemsData.equals("all")) {
					// The unlock hooks run on the worker thread before `result` is set, so items
					// are granted before the UI hears of success.
					onAllItemsUnlocked();
					result = new TaskResult(true, true, null);
					result.setResult(KeyModuleResult.ALL_ITEMS_UNLOCKED);
				} else {
					List<Integer> items = new ArrayList<Integer>();
					for (String itemId : itemsData.split(",")) {
						try {
							items.add(Integer.valueOf(itemId.trim()));
						} catch (NumberFormatException ex) {
							Log.d("KeyModule", "Invalid itemId: " + itemId);
						}
					}
					onItemsUnlocked(items);
					result = new TaskResult(true, true, null);
					result.setResult(KeyModuleResult.SOME_ITEMS_UNLOCKED);
				}
			} else {
				result = new TaskResult(true, false, SERVER_ERROR_TEXT);
				result.setResult(KeyModuleResult.SERVER_ERROR);
			}
		}
	}

	@Override
	protected Void doInBackground(Void... dummy) {
		// The order matters because both the hash and the request use the fingerprint, and each of
		// the two checks below stops the chain once a step has recorded a failure.
		String deviceFingerprint = getDeviceFingerprint();

		String hash = computeHash(deviceFingerprint);
		if (result != null) {
			return null;
		}

		String answer = requestAnswer(deviceFingerprint, hash);
		if (result != null) {
			return null;
		}

		parseResponse(answer);

		return null;
	}

	@Override
	protected void onPostExecute(Void it) {
		// Delivers once, then clears both fields. With no listener attached, `result` is kept for
		// `setListener` to replay.
		if (resultListener != null) {
			resultListener.onResult(result);
			result = null;
			resultListener = null;
		}
	}

	@Override
	public void setListener(KeyTaskListener listener) {
		// Immediately reports `verifyingMessage` at progress 0 so a reattached UI shows the
		// verifying text. It then replays a stored result for which `isFinished` holds.
		this.resultListener = listener;
		if (resultListener != null) {
			resultListener.onProgress(verifyingMessage, 0);
			if (result != null && result.isFinished()) {
				resultListener.onResult(result);
			}
		}
	}
}
