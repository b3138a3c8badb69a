// Stand-in for TrueTime (com.instacart.library.truetime.TrueTime, truetime-android, not served by
// Maven Central): the time from an NTP server. No time server is reached here, so initialize() takes the
// device clock as the true time; as with the real library, now() fails until initialize() has run.
package com.instacart.library.truetime;

import java.io.IOException;
import java.util.Date;

public class TrueTime {
	private static final TrueTime instance = new TrueTime();
	private static volatile boolean initialized;

	public static TrueTime build() {
		return instance;
	}

	public void initialize() throws IOException {
		initialized = true;
	}

	public static Date now() {
		if (!initialized) {
			throw new IllegalStateException("TrueTime has not been initialized");
		}
		return new Date();
	}
}
