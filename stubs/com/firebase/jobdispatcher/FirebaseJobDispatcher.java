// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher.FirebaseJobDispatcher,
// firebase-jobdispatcher): hands jobs to its driver and returns the driver's result code.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
	public static final int SCHEDULE_RESULT_NO_DRIVER_AVAILABLE = 2;
	public static final int CANCEL_RESULT_NO_DRIVER_AVAILABLE = 2;

	private final Driver driver;

	public FirebaseJobDispatcher(Driver driver) {
		this.driver = driver;
	}

	public Job.Builder newJobBuilder() {
		return new Job.Builder();
	}

	public int schedule(Job job) {
		return driver.schedule(job);
	}

	public int cancelAll() {
		return driver.cancelAll();
	}
}
