/*
 * Only stores a context and an address, both final and set once by the constructor; nothing here
 * reads them.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

/**
 * The app's configuration kept on the maker's server, at the given address.
 */
public class CloudConfig {
	protected final Context context;
	protected final String url;

	public CloudConfig(Context context, String url) {
		this.context = context;
		this.url = url;
	}
}
