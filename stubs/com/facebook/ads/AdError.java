// Stand-in for Audience Network's error (com.facebook.ads.AdError, audience-network-sdk): a code
// and a message. The stand-ins only ever report "no fill".
package com.facebook.ads;

public class AdError {
	public static final AdError NO_FILL = new AdError(1001, "No fill");

	private final int errorCode;
	private final String errorMessage;

	public AdError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
