// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging,
// firebase-messaging): a push message; its data are the string extras other than FCM's own keys.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
	private final Map<String, String> data = new HashMap<String, String>();

	public RemoteMessage(Bundle bundle) {
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
						&& !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
					data.put(key, (String) value);
				}
			}
		}
	}

	public Map<String, String> getData() {
		return data;
	}
}
