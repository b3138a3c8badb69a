// Stand-in for Audience Network's process priority service
// (com.facebook.ads.internal.ipc.AdsProcessPriorityService, audience-network-sdk): a service that
// binds nothing; the app only names it to disable it.
package com.facebook.ads.internal.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AdsProcessPriorityService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
