// Stand-in for Firebase JobDispatcher's JobTrigger (com.firebase.jobdispatcher, firebase-jobdispatcher):
// the window, in seconds from scheduling, in which a job is to run.
package com.firebase.jobdispatcher;

public final class JobTrigger {
	private final int windowStart;
	private final int windowEnd;

	JobTrigger(int windowStart, int windowEnd) {
		this.windowStart = windowStart;
		this.windowEnd = windowEnd;
	}
}
