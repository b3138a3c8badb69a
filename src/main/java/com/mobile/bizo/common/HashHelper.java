/*
 * Produces a text's MD5 as a hex string.
 */
package com.mobile.bizo.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HashHelper {

	/**
	 * The MD5 of the text's UTF-8 bytes as 32 lower-case hex digits, or null when it cannot be
	 * computed.
	 */
	public static String calculateMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask turns the signed byte into 0–255 and %02x pads it, so byte -1 gives
				// "ff" and 10 gives "0a".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// Also reached for a null text.
			return null;
		}
	}
}
