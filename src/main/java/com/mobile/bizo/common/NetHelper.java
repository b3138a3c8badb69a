/*
 * HTTP fetches and page-opening intents. connectForAnswer and download share open, which performs
 * the request and turns any non-2xx status into an IOException before the body is read. The page
 * helpers pick the address an installed Facebook or Instagram app can open, and showPage hands an
 * address to whatever app handles it.
 */
package com.mobile.bizo.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetHelper {
	/**
	 * Used for both the connect and the read timeout.
	 */
	protected static final int DEFAULT_TIMEOUT_MS = 10000;
	protected static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	protected static final String INSTAGRAM_PACKAGE = "com.instagram.android";

	public static String connectForAnswer(String address) throws IOException {
		return connectForAnswer(address, DEFAULT_TIMEOUT_MS);
	}

	/**
	 * Fetches the address and returns the body as text, lines joined with "\n". An HTTP error
	 * status is an IOException.
	 */
	public static String connectForAnswer(String address, int timeoutMs) throws IOException {
		HttpURLConnection connection = open(address, timeoutMs);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			StringBuilder answer = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Newlines go only between lines, so the line endings readLine strips are not
				// restored, e.g. "a\r\nb\n" becomes "a\nb".
				if (answer.length() > 0) {
					answer.append('\n');
				}
				answer.append(line);
			}
			return answer.toString();
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Saves what the address holds into the target file.
	 */
	public static void download(Context context, Uri uri, File target) throws IOException {
		// copy creates or overwrites the target, then the input stream and the connection are
		// closed.
		HttpURLConnection connection = open(uri.toString(), DEFAULT_TIMEOUT_MS);
		try {
			InputStream in = connection.getInputStream();
			try {
				FileHelper.copy(in, target);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static HttpURLConnection open(String address, int timeoutMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		// getResponseCode sends the request and reads the status line.
		int status = connection.getResponseCode();
		// Any status outside 200–299 is an error, including a 3xx redirect that HttpURLConnection
		// did not follow itself.
		if (status < 200 || status >= 300) {
			// Disconnected here because the caller never receives this connection.
			connection.disconnect();
			throw new IOException("HTTP " + status + " for " + address);
		}
		return connection;
	}

	/**
	 * Opens the address in an app that can show it; false when none can.
	 */
	public static boolean showPage(Context context, String address) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
		if (!(context instanceof android.app.Activity)) {
			// Starting an activity from a context that is not an activity requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			// No installed app handles the address.
			return false;
		}
	}

	/**
	 * The address that opens the page in the Facebook app when it is installed, else the page
	 * itself.
	 */
	public static String getOpenFacebookAddress(Context context, String pageUrl) {
		// The page address is appended as it is, without encoding.
		return isInstalled(context, FACEBOOK_PACKAGE) ? "fb://facewebmodal/f?href=" + pageUrl : pageUrl;
	}

	/**
	 * The address that opens the profile in the Instagram app when it is installed, else the page
	 * itself.
	 */
	public static String getOpenInstagramProfileAddress(Context context, String profileUrl) {
		Uri uri = Uri.parse(profileUrl);
		if (isInstalled(context, INSTAGRAM_PACKAGE) && uri.getLastPathSegment() != null) {
			return "http://instagram.com/_u/" + uri.getLastPathSegment();
		}
		return profileUrl;
	}

	private static boolean isInstalled(Context context, String packageName) {
		try {
			// The package counts as installed if the package manager knows it;
			// NameNotFoundException means it does not.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
