/*
 * Builds ACTION_SEND intents that share one PNG file with a subject and body text, each aimed at a
 * particular app's package, and pairs them with icon ids for a share menu. Every target method
 * goes through getShareIntent, which fills in the extras, tries the preferred package and then a
 * fallback package, and returns null unless some activity can handle the result. getShareOptions
 * calls five of those methods in a fixed order and keeps only the non-null intents, so the
 * returned list holds only targets that resolved on this device.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.mobile.bizo.applibrary.AppLibraryIds;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper {
	
	/**
	 * Pairs a ready share intent with the drawable resource id of the icon shown for it.
	 */
	public static class ShareOption {
		public final Intent intent;
		public final int resIconId;
		
		public ShareOption(Intent intent, int resIconId) {
			this.intent = intent;
			this.resIconId = resIconId;
		}
	}
	
	public static final String MIME_IMAGE_TYPE = "image/png";
	public static final String PACKAGE_GOOGLE_PLUS_APP = "com.google.android.apps.plus";
	public static final String PACKAGE_INSTAGRAM_APP = "com.instagram.android";
	public static final String PACKAGE_FACEBOOK_APP = "com.facebook.katana";
	public static final String PACKAGE_GOOGLE_GMAIL_APP = "com.google.android.gm";
	public static final String PACKAGE_MAIL_APP = "com.android.mail";
	public static final String PACKAGE_MMS_APP = "com.android.mms";
	public static final String PACKAGE_BLUETOOTH_APP = "com.android.bluetooth";
	public static final String PACKAGE_GOOGLE_TALK_APP = "com.google.android.talk";
	
	private ShareHelper() { }
	
	/**
	 * Adds an option only for a non-null intent, which getShareIntent returns only when the intent
	 * resolves; the return value tells whether the option was added.
	 */
	private static boolean addShareToListIfAvailable(List<ShareOption> list, Intent intent, int resIconId) {
		if(intent != null) {
			list.add(new ShareOption(intent, resIconId));
			return true;
		}
		
		return false;
	}
	
	/**
	 * True only when the intent is non-null and the package manager finds an activity that would
	 * receive it.
	 */
	public static boolean canResolveActivity(Context context, Intent intent) {
		return intent != null && intent.resolveActivity(context.getPackageManager()) != null;
	}
	
	/**
	 * Builds a generic share option with no preferred package; the intent may be null when nothing
	 * resolves, and this method wraps it anyway instead of filtering it out as getShareOptions
	 * does.
	 */
	public static ShareOption getOtherShareOption(Context context, Uri fileUri, String subject, String text) {
		return new ShareOption(getShareIntent(context, fileUri, true, subject, text, null, null), AppLibraryIds.Icons.OTHER);
	}
	
	/**
	 * The MIME type is always image/png, a null body becomes empty text, and the file goes in as
	 * EXTRA_STREAM; a null result means no activity can handle the finished intent.
	 */
	private static Intent getShareIntent(Context context, Uri fileUri, boolean addEmailExtra, String subject, String bodyText, String packageName, String defaultPackageName) {
		Intent result = new Intent(Intent.ACTION_SEND);
		result.setType(MIME_IMAGE_TYPE);
		
		if(addEmailExtra) {
			result.putExtra(Intent.EXTRA_EMAIL, "");
		}
		
		if(subject != null) {
			result.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		
		if(bodyText == null) {
			bodyText = "";
		}
		
		result.putExtra(Intent.EXTRA_TEXT, bodyText);
		result.putExtra(Intent.EXTRA_STREAM, fileUri);
				
		// Prefer the given app; fall back to the default package when it is not installed
		try {
			// getPackageInfo serves only as an installed check: its NameNotFoundException sends
			// control to the catch, so for email without Gmail the intent is pinned to the mail
			// package instead.
			context.getPackageManager().getPackageInfo(packageName, 0);
			result.setPackage(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			result.setPackage(defaultPackageName);
		}
		
		// Resolution is checked after the package is set, so it tests the chosen app rather than
		// any share target.
		if(!canResolveActivity(context, result)) {
			return null;
		}
		
		return result;
	}
	
	/**
	 * The list follows the call order below, Instagram, Facebook, Google+, email, then MMS;
	 * Bluetooth is not among them.
	 */
	public static List<ShareOption> getShareOptions(Context context, Uri fileUri, String subject, String bodyText) {		
		List<ShareOption> result = new ArrayList<ShareOption>();
		addShareToListIfAvailable(result, getShareToInstagram(context, fileUri, subject, bodyText), AppLibraryIds.Icons.INSTAGRAM);
		addShareToListIfAvailable(result, getShareToFacebook(context, fileUri, subject, bodyText), AppLibraryIds.Icons.FACEBOOK);
		addShareToListIfAvailable(result, getShareToGooglePlus(context, fileUri, bodyText), AppLibraryIds.Icons.GOOGLE_PLUS);
		addShareToListIfAvailable(result, getShareToEmail(context, fileUri, subject, bodyText), AppLibraryIds.Icons.EMAIL);
		addShareToListIfAvailable(result, getShareToMMS(context, fileUri, bodyText), AppLibraryIds.Icons.MMS);
		
		return result;
	}
	
	public static Intent getShareToBluetooth(Context context, Uri fileUri, String bodyText) {
		return getShareIntent(context, fileUri, false, null, bodyText, PACKAGE_BLUETOOTH_APP, "");
	}
	
	public static Intent getShareToEmail(Context context, Uri fileUri, String subject, String bodyText) {
		return getShareIntent(context, fileUri, true, subject, bodyText, PACKAGE_GOOGLE_GMAIL_APP, PACKAGE_MAIL_APP);
	}
	
	public static Intent getShareToFacebook(Context context, Uri fileUri, String subject, String bodyText) {
		return getShareIntent(context, fileUri, false, subject, bodyText, PACKAGE_FACEBOOK_APP, "");
	}
	
	public static Intent getShareToGooglePlus(Context context, Uri fileUri, String bodyText) {
		return getShareIntent(context, fileUri, true, null, bodyText, PACKAGE_GOOGLE_PLUS_APP, "");
	}
	
	public static Intent getShareToInstagram(Context context, Uri fileUri, String subject, String bodyText) {
		return getShareIntent(context, fileUri, true, subject, bodyText, PACKAGE_INSTAGRAM_APP, "");
	}
	
	public static Intent getShareToMMS(Context context, Uri fileUri, String bodyText) {
		// MMS prefers the messaging package and falls back to the talk package when messaging is
		// not installed.
		return getShareIntent(context, fileUri, true, null, bodyText, PACKAGE_MMS_APP, PACKAGE_GOOGLE_TALK_APP);
	}
	
}
