package com.mobile.bizo.videolibrary;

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
 * Robolectric's Activity.showDialog(id, args) asks onCreateDialog(id) for the dialog, where Android
 * asks onCreateDialog(id, args), which the library's activities implement: this lets Android's own
 * showDialog run.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDialogs.class, activity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
