/*
 * Shared helpers that open the app's screens from the maze menu, as the program does. prepare must
 * run before a screen binds the share service. openFromMenu builds MenuActivity, taps one of its
 * buttons and hands off to openNext, which builds the activity from the intent the previous screen
 * started and drains the main looper. latestDialog, click and idle read and drive dialogs, and
 * findByText searches a view tree for a TextView with an exact text.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.scarymaze2.MenuActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import homecloud.HomeCloudServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the app's screens in Robolectric the way the program does: from the maze menu.
 */
class AppScreens {
	/**
	 * Content comes from the content server stand-in. Called from @BeforeClass, which Robolectric
	 * runs in the sandbox before the first application is created (it reads the address then).
	 */
	static void useContentServer() throws IOException {
		AppLibraryApp.HOMECLOUD_IP = HomeCloudServer.start();
	}

	/** None of the maker's player apps that the editor asks for a shared video is installed. */
	static Application prepare() {
		Application app = RuntimeEnvironment.getApplication();
		for (PlayerControllerView.PlayerApp player : PlayerControllerView.PlayerApp.values()) {
			// An unbindable component makes bindService fail for every player app package.
			shadowOf(app).declareComponentUnbindable(new ComponentName(player.packageName, ShareVideoService.class.getName()));
		}
		return app;
	}

	/** Taps a menu button and starts the screen that the menu opens. */
	static <T extends Activity> ActivityController<T> openFromMenu(int buttonId, Class<T> screen) {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(buttonId).performClick();
		return openNext(menu, screen);
	}

	static <T extends Activity> ActivityController<T> openNext(Activity from, Class<T> screen) {
		// getNextStartedActivity removes the intent from the queue, so a second call for the same
		// start returns null and buildActivity receives a null intent.
		Intent next = shadowOf(from).getNextStartedActivity();
		ActivityController<T> controller = Robolectric.buildActivity(screen, next).setup();
		idle();
		return controller;
	}

	static VideoEditor openEditor() {
		return openFromMenu(com.mobile.bizo.scarymaze2.R.id.menu_editor, VideoEditor.class).get();
	}

	static AlertDialog latestDialog() {
		// This returns null when no dialog was shown and throws ClassCastException when the latest
		// dialog is not an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(AlertDialog dialog, int button) {
		// getButton returns null for a button the dialog does not have, and the click then throws.
		// Idling afterwards lets the click's posted work, such as a following dialog, appear.
		dialog.getButton(button).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View findByText(View view, String text) {
		// The text must match in full. The search is depth-first with the parent checked before
		// its children, so the first match wins; null is returned when no view matches, and
		// callers that click the result then throw.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findByText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
