// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common,
// play-services-base): the status codes that GoogleApiAvailability answers with.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private ConnectionResult() {
	}
}
