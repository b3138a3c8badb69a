// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId, firebase-iid): the
// messaging token is issued by Firebase's servers, which are not reached here, so the task fails the
// way it does on a device without a connection.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
	}
}
