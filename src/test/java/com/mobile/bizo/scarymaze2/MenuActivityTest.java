/*
 * Checks the menu's buttons: settings, videos and editor start their screens. Play with recording
 * on first shows a notice, then asks for the camera and microphone, and starts MazeGLActivity with
 * RECORD_SCREAMER_EXTRA true only when both are granted. click() performs a click, runs the main
 * looper and returns the next started intent, or null when nothing started. answerPermissions()
 * delivers the permission answer through the activity's result dispatch, the route a framework
 * permission request's result takes.
 */
package com.mobile.bizo.scarymaze2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.mobile.bizo.videolibrary.GalleryActivity;
import com.mobile.bizo.videolibrary.VideoEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuActivityTest {
	private MenuActivity menu;

	@Before
	public void setUp() {
		menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
	}

	private Intent click(int buttonId) {
		menu.findViewById(buttonId).performClick();
		// Idling lets anything the click posted run before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(menu).getNextStartedActivity();
	}

	/** The player answers the menu's request for the camera and the microphone; no answer is an interrupted request. */
	private Intent answerPermissions(int... results) {
		ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
		// The request must name the camera and then the microphone, in that order.
		assertArrayEquals(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
				request.requestedPermissions);
		// No results gives a null data intent; the test expects the menu to start the game
		// unrecorded for it.
		Intent answer = results.length == 0 ? null : new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		// The "@android:requestPermissions:" who string makes Activity hand the result to
		// onRequestPermissionsResult, as for its own requests.
		shadowOf(menu).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
				Activity.RESULT_OK, answer);
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void settingsVideosAndEditorOpenTheirScreens() {
		assertEquals(SettingsActivity.class.getName(), click(R.id.menu_settings).getComponent().getClassName());
		assertEquals(GalleryActivity.class.getName(), click(R.id.menu_videos).getComponent().getClassName());
		assertEquals(VideoEditor.class.getName(), click(R.id.menu_editor).getComponent().getClassName());
	}

	@Test
	public void playWithRecordingShowsTheNoticeOnceAndRecordsOnlyWithCameraAndMicrophone() {
		ScaryMazePrefs.setRecording(menu, true);
		// cancelled, the notice neither starts the game nor counts as shown
		assertNull(click(R.id.menu_play));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling neither requests permissions nor starts anything.
		assertNull(shadowOf(menu).getLastRequestedPermission());
		assertNull(shadowOf(menu).getNextStartedActivity());

		// The notice appears again, so cancelling did not mark it as shown.
		assertNull(click(R.id.menu_play));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.menu_recording_notice),
				((TextView) notice.findViewById(android.R.id.message)).getText().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent game = answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
		assertEquals(MazeGLActivity.class.getName(), game.getComponent().getClassName());
		assertTrue(game.getBooleanExtra(MazeGLActivity.RECORD_SCREAMER_EXTRA, false));

		// the notice is not shown again; without the microphone the game is not recorded
		ShadowAlertDialog.reset();
		// Without the notice, play goes straight to the permission request, which Robolectric
		// records as a started intent with ACTION_REQUEST_PERMISSIONS.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, click(R.id.menu_play).getAction());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Camera granted and microphone denied: the game starts unrecorded.
		game = answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
		assertFalse(game.getBooleanExtra(MazeGLActivity.RECORD_SCREAMER_EXTRA, true));

		// an interrupted request starts the game unrecorded, as a refusal does
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, click(R.id.menu_play).getAction());
		game = answerPermissions();
		assertFalse(game.getBooleanExtra(MazeGLActivity.RECORD_SCREAMER_EXTRA, true));
	}
}
