// Stand-in for Firebase Instance ID's InstanceIdResult (com.google.firebase.iid, firebase-iid): the
// messaging token of this app instance.
package com.google.firebase.iid;

public interface InstanceIdResult {
	String getToken();
}
