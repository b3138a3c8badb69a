// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId, firebase-iid): Firebase's
// servers are not reached here, so the token is the one the device makes for itself without a round trip:
// an id made once and kept with this app's data (its preferences), the same on each later call.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
		if (!prefs.contains("token")) {
			prefs.edit().putString("token", UUID.randomUUID().toString()).commit();
		}
		final String token = prefs.getString("token", null);
		return Tasks.forResult(new InstanceIdResult() {
			@Override
			public String getToken() {
				return token;
			}
		});
	}
}
