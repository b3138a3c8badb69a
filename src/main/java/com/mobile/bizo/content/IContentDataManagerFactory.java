/*
 * Returns the app's config data manager for the content.
 */
package com.mobile.bizo.content;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;

import java.io.Serializable;

/**
 * Serializable because it is written into the parcelled ContentHelper; returns the app's data
 * manager for that content.
 */
public interface IContentDataManagerFactory extends Serializable {

	/**
	 * The app is passed in because the factory is stored without a context.
	 */
	ConfigDataManager getDataManager(Application app);

}
