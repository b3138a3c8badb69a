/*
 * Reads and writes a named preferences file, resolving another package through its package
 * context.
 */
package com.mobile.bizo.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The named preferences of an app of the given package, this one or another on the device. Writes
 * take effect at once. A package whose preferences cannot be reached makes every call throw a
 * RuntimeException.
 */
public class PackagePreferences {
	private final SharedPreferences preferences;

	/**
	 * This app's own package uses the given context directly; for another package, a missing one
	 * leaves preferences null, and the error is raised later by get.
	 */
	public PackagePreferences(Context context, String packageName, String name) {
		Context packageContext;
		if (packageName.equals(context.getPackageName())) {
			packageContext = context;
		} else {
			try {
				packageContext = context.createPackageContext(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				packageContext = null;
			}
		}
		this.preferences = packageContext != null ? packageContext.getSharedPreferences(name, Context.MODE_PRIVATE) : null;
	}

	/**
	 * Every getter and setter goes through here, so an unreachable package fails on first use, not
	 * at construction.
	 */
	private SharedPreferences get() {
		if (preferences == null) {
			throw new RuntimeException("The package's preferences cannot be reached");
		}
		return preferences;
	}

	public boolean getBoolean(String key, boolean defValue) {
		return get().getBoolean(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return get().getLong(key, defValue);
	}

	public String getString(String key, String defValue) {
		return get().getString(key, defValue);
	}

	/**
	 * commit writes synchronously; its success result is not passed back to the caller.
	 */
	public void putBoolean(String key, boolean value) {
		get().edit().putBoolean(key, value).commit();
	}

	/**
	 * Committed at once, like putBoolean.
	 */
	public void putLong(String key, long value) {
		get().edit().putLong(key, value).commit();
	}

	/**
	 * Committed at once, like putBoolean.
	 */
	public void putString(String key, String value) {
		get().edit().putString(key, value).commit();
	}
}
