/*
 * Reschedules the content helper's download when a boot broadcast arrives; a subclass supplies the
 * helper.
 */
package com.mobile.bizo.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the helper's download again after boot; no helper, no download.
 */
public abstract class AbstractContentBootReceiver extends BroadcastReceiver {

	/**
	 * May return null, and then nothing is scheduled.
	 */
	public abstract ContentHelper getContentHelper(Context context);

	@Override
	public void onReceive(Context context, Intent intent) {
		ContentHelper helper = getContentHelper(context);
		if (helper != null) {
			helper.scheduleDownload(context, true);
		}
	}
}
