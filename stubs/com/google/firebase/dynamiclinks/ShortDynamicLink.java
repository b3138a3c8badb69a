// Stand-in for Firebase Dynamic Links' ShortDynamicLink (com.google.firebase.dynamiclinks,
// firebase-dynamic-links): the link to share.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
	Uri getShortLink();
}
