package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's ShadowActivity manages showDialog's dialogs itself and builds them with
 * onCreateDialog(int) and onPrepareDialog(int, Dialog), which the activities here do not override:
 * they override the Bundle forms, which Android's Activity calls. This shadow lets Android's own
 * Activity code manage them.
 */
@Implements(Activity.class)
public class AndroidDialogsShadow extends ShadowActivity {

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(ActivityDialogs.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
