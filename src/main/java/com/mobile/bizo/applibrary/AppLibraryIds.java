/*
 * Exposes the library's share-target icon drawables as public constants, so callers can reference
 * them through this class.
 */
package com.mobile.bizo.applibrary;

/**
 * Resource ids the library hands to callers.
 */
public class AppLibraryIds {

	/**
	 * The icons of the share targets.
	 */
	public static class Icons {
		public static final int OTHER = R.drawable.share_icon_other;
		public static final int INSTAGRAM = R.drawable.share_icon_instagram;
		public static final int FACEBOOK = R.drawable.share_icon_facebook;
		public static final int GOOGLE_PLUS = R.drawable.share_icon_google_plus;
		public static final int EMAIL = R.drawable.share_icon_email;
		public static final int MMS = R.drawable.share_icon_mms;
	}
}
