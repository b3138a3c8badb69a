/*
 * Each overridden dialog method forwards to the framework implementation through a @Direct
 * reflector on the real activity instance.
 */
package com.mobile.bizo.common;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's ShadowActivity builds managed dialogs through onCreateDialog(int) only, so the
 * activity chain's onCreateDialog(int, Bundle) is never asked. This shadow lets Activity's own
 * showDialog, dismissDialog and removeDialog run, as on a device.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
	/**
	 * The activity instance this shadow stands in for, injected by Robolectric.
	 */
	@RealObject
	private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// @Direct calls the framework body and skips shadows; a plain call would come back into
		// this method and recurse.
		return reflector(Framework.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void showDialog(int id) {
		reflector(Framework.class, activity).showDialog(id);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Framework.class, activity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Framework.class, activity).removeDialog(id);
	}

	/**
	 * Declares the framework signatures to reach; each must match Activity's method exactly for
	 * the reflector to find it.
	 */
	@ForType(Activity.class)
	interface Framework {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void showDialog(int id);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
