/*
 * Reads the device language and the user's country from telephony.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleHelper {

	/**
	 * The device's language code, e.g. "de".
	 */
	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * The country of the SIM card, else of the mobile network, as an ISO code; null when
	 * telephony gives none (no SIM, no network, a tablet).
	 */
	public static String getUserCountryFromTelephony(Context context) {
		try {
			// Any failure, e.g. no telephony service, is caught below and gives null.
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String country = telephony.getSimCountryIso();
			if (TextUtils.isEmpty(country) && telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				// A CDMA network does not report its country reliably.
				country = telephony.getNetworkCountryIso();
			}
			// An empty code is reported as null, so callers need to test only one case.
			return TextUtils.isEmpty(country) ? null : country;
		} catch (Exception e) {
			return null;
		}
	}
}
