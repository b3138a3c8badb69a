/*
 * Keeps a cleanup alarm for an editor process a few seconds in the future while checks run on the
 * main looper. Each MSG_CHECK sets an RTC_WAKEUP alarm 3.5 s ahead that starts EditorCleanService
 * with the editor pid, then queues the next check 1 s later. The alarm therefore fires only once
 * the checks stop without cancelChecks being called. cancelChecks stops the loop and cancels the
 * pending alarm.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class EditorCleanupHandler extends Handler {
	private static final int MSG_CHECK = 0;

	private static final long CHECK_INTERVAL_MS = 1000l;
	private static final long ALARM_DELAY_MS = 3500l;
	
	protected Context context;
	protected int editorPid;
	
	public EditorCleanupHandler(Context context, int editorPid) {
		super(Looper.getMainLooper());
		
		this.context = context;
		this.editorPid = editorPid;
	}
	
	protected PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, EditorCleanService.class);
        intent.putExtra("editorPid", editorPid);
        // The fixed request code and target mean getService matches the earlier PendingIntent, so
        // set replaces the previous alarm and cancel finds it. FLAG_UPDATE_CURRENT refreshes the
        // editorPid extra.
        int requestCode = 78523;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getService(context, requestCode, intent, flags);
	}
	
	public void cancelChecks() {
		removeMessages(MSG_CHECK);
		
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(createPendingIntent(context));
	}
	
	@Override
	public void handleMessage(Message msg) {
		if(msg.what == MSG_CHECK) {
			// Keep pushing the cleanup alarm forward while this handler is alive
	        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_DELAY_MS, createPendingIntent(context));
			
			sendEmptyMessageDelayed(MSG_CHECK, CHECK_INTERVAL_MS);
		}
	}
	
	public void startChecks() {
		// Cancelling first keeps repeated startChecks calls from running two check loops side by
		// side.
		cancelChecks();
		
		sendEmptyMessage(MSG_CHECK);
	}
}
