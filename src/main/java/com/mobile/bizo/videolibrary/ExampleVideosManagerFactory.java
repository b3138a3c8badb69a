/*
 * Gives the content framework the app's ConfigDataManager by casting the supplied Application to
 * VideoLibraryApp.
 */
package com.mobile.bizo.videolibrary;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;

public class ExampleVideosManagerFactory implements IContentDataManagerFactory {
	private static final long serialVersionUID = 1L;

	@Override
	public ConfigDataManager getDataManager(Application app) {
		return ((VideoLibraryApp)app).getConfigDataManager();
	}
}
