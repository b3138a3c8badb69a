// Stand-in for Play Core's SplitCompat (com.google.android.play.core.splitcompat, play core): makes the
// code of installed split modules available. The stand-in split installer installs none, so there is
// nothing to load.
package com.google.android.play.core.splitcompat;

import android.content.Context;

public class SplitCompat {
	private SplitCompat() {
	}

	public static boolean install(Context context) {
		return true;
	}
}
