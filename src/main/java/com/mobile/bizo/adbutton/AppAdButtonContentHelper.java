/*
 * Ties ContentHelper to the ad-button configuration: the nested factory hands it the application's
 * ad-button manager, and getAdButtons turns that manager's stored entries into AdButtonData.
 */
package com.mobile.bizo.adbutton;

import android.app.Application;
import android.content.Context;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.content.IContentDataManagerFactory;

import java.util.List;

/**
 * Downloads the app-ad button config through the app's ad-button data manager.
 */
public class AppAdButtonContentHelper extends ContentHelper {

	public static class AppAdButtonManagerFactory implements IContentDataManagerFactory {
		private static final long serialVersionUID = 1L;

		@Override
		public ConfigDataManager getDataManager(Application app) {
			// Throws ClassCastException unless the application class extends AppLibraryApp.
			return ((AppLibraryApp) app).getAppAdButtonManager();
		}
	}

	public AppAdButtonContentHelper(int contentId) {
		super(contentId, new AppAdButtonManagerFactory());
	}

	public List<AdButtonData> getAdButtons(Context context) {
		// Uses the application context, so any context of the app works here.
		return AdButtonData.fromConfigDataManager(getDataManager((Application) context.getApplicationContext()));
	}
}
