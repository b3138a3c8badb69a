// Stand-in for Firebase JobDispatcher's GooglePlayDriver (com.firebase.jobdispatcher,
// firebase-jobdispatcher): the driver that hands jobs to Google Play services' scheduler, which is not
// on this device, so it schedules and cancels nothing and reports that no driver is available.
package com.firebase.jobdispatcher;

import android.content.Context;

public final class GooglePlayDriver implements Driver {
	public GooglePlayDriver(Context context) {
	}

	@Override
	public int schedule(Job job) {
		return FirebaseJobDispatcher.SCHEDULE_RESULT_NO_DRIVER_AVAILABLE;
	}

	@Override
	public int cancelAll() {
		return FirebaseJobDispatcher.CANCEL_RESULT_NO_DRIVER_AVAILABLE;
	}
}
