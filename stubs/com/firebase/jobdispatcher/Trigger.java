// Stand-in for Firebase JobDispatcher's Trigger (com.firebase.jobdispatcher, firebase-jobdispatcher):
// makes the trigger that runs a job within a window of seconds from now.
package com.firebase.jobdispatcher;

public final class Trigger {
	private Trigger() {
	}

	public static JobTrigger executionWindow(int windowStart, int windowEnd) {
		if (windowStart < 0 || windowEnd < windowStart) {
			throw new IllegalArgumentException("Bad execution window: " + windowStart + ".." + windowEnd);
		}
		return new JobTrigger(windowStart, windowEnd);
	}
}
