// Stand-in for Firebase Dynamic Links' entry point (com.google.firebase.dynamiclinks.FirebaseDynamicLinks,
// firebase-dynamic-links): builds links locally and reads the deep link that a long dynamic link in an
// intent carries. There is no Firebase server here.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
	private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

	public static FirebaseDynamicLinks getInstance() {
		return instance;
	}

	public DynamicLink.Builder createDynamicLink() {
		return new DynamicLink.Builder();
	}

	/** The result is null when the intent's data is no dynamic link (has no "link" parameter). */
	public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
		Uri data = intent.getData();
		String link = data != null && data.isHierarchical() ? data.getQueryParameter(DynamicLink.LINK_PARAM) : null;
		return Tasks.forResult(link != null ? new PendingDynamicLinkData(Uri.parse(link)) : null);
	}
}
