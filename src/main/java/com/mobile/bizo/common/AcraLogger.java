/*
 * Wraps ACRA's error reporter: putCustomData attaches prefixed, length-capped values, and
 * sendReport sends a silent report that carries them.
 */
package com.mobile.bizo.common;

import org.acra.ACRA;

/**
 * Custom data for a crash report, sent with the report of a handled error. Keys carry the
 * logger's prefix. A value longer than the maximum keeps its beginning and end, with the middle
 * cut out.
 */
public class AcraLogger {
	private final String prefix;
	/**
	 * Both limits start at Integer.MAX_VALUE, so nothing is cut until setMaxCustomDataLength is
	 * called.
	 */
	private int maxLength = Integer.MAX_VALUE;
	private int headLength = Integer.MAX_VALUE;

	public AcraLogger(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Values longer than maxLength keep their first headLength characters and their last
	 * maxLength - headLength.
	 */
	public void setMaxCustomDataLength(int maxLength, int headLength) {
		this.maxLength = maxLength;
		this.headLength = Math.min(headLength, maxLength);
	}

	public void putCustomData(String key, Object value) {
		// A null value becomes the text "null".
		String text = String.valueOf(value);
		if (text.length() > maxLength) {
			// Example: with maxLength 10 and headLength 4, a 15-character value keeps its first 4
			// and last 6 characters, 13 characters in all counting the three dots.
			text = text.substring(0, headLength) + "..." + text.substring(text.length() - (maxLength - headLength));
		}
		ACRA.getErrorReporter().putCustomData(prefix + key, text);
	}

	/**
	 * Sends a report of a handled error with the custom data put so far; a null error still sends
	 * the data.
	 */
	public void sendReport(Throwable error) {
		ACRA.getErrorReporter().handleSilentException(error);
	}
}
