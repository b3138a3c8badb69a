// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (com.google.firebase.dynamiclinks,
// firebase-dynamic-links): the deep link that a received dynamic link carries.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
	private final Uri link;

	PendingDynamicLinkData(Uri link) {
		this.link = link;
	}

	public Uri getLink() {
		return link;
	}
}
