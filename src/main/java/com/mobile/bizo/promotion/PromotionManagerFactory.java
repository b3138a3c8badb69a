/*
 * Supplies the content library with the application's promotion manager by casting the given
 * Application to AppLibraryApp, so any other application class makes the cast throw
 * ClassCastException.
 */
package com.mobile.bizo.promotion;

import android.app.Application;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;

public class PromotionManagerFactory implements IContentDataManagerFactory {
	private static final long serialVersionUID = 1L;

	@Override
	public ConfigDataManager getDataManager(Application app) {
		return ((AppLibraryApp) app).getPromotionManager();
	}
}
