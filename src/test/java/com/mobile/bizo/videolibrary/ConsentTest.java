/*
 * Checks the consent dialogs and the storage permission flow on the screens that use them, with
 * the screens opened through the AppScreens helpers. The SIM country chosen by simCountry decides
 * whether a GDPR dialog follows the age dialog. Answers are read back through AppLibraryActivity's
 * stored values. The permission tests feed results into onRequestPermissionsResult and
 * onActivityResult by hand and search the decor view for snackbar text. The newsletter test polls
 * the log until the sender reports its result, then checks that no log line holds the address.
 */
package com.mobile.bizo.videolibrary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.AppLibraryActivity.UserAge;
import com.mobile.bizo.scarymaze2.MenuActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static com.mobile.bizo.videolibrary.AppScreens.click;
import static com.mobile.bizo.videolibrary.AppScreens.latestDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The consent dialogs (user age, GDPR) and the storage permission requests with their snackbar, on
 * the screens that ask for them: the editor, the About screen and the gallery; the newsletter sign-up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsentTest {
	private Application app;

	@BeforeClass
	public static void useContentServer() throws IOException {
		AppScreens.useContentServer();
	}

	@Before
	public void setUp() {
		// prepare runs before each test, so the share service bind already fails when the editor
		// is opened.
		app = AppScreens.prepare();
	}

	@Test
	public void editorAsksAgeThenGdprAndStoresAnswers() {
		// "fi" leads to a GDPR dialog after the age dialog, while "jp" in the next test leads to
		// none.
		simCountry("fi");
		AppScreens.openEditor();
		AlertDialog age = latestDialog();
		assertEquals(app.getString(R.string.user_age_dialog_message), shadowOf(age).getMessage().toString());
		// OK without a choice keeps the dialog open.
		click(age, DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.user_age_not_selected), ShadowToast.getTextOfLatestToast());
		assertTrue(age.isShowing());

		// List position 1 stores _16_17, as the next assertion shows; position 0 stores
		// _18_AND_MORE.
		pickAge(age, 1);
		click(age, DialogInterface.BUTTON_POSITIVE);
		assertEquals(UserAge._16_17, AppLibraryActivity.getUserAge(app));

		AlertDialog gdpr = latestDialog();
		assertNotSame(age, gdpr);
		// The negative button records GDPR as accepted while refusing personalized ads.
		click(gdpr, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(AppLibraryActivity.isGDPRAccepted(app));
		assertFalse(AppLibraryActivity.isPersonalizedAdsAccepted(app));
		assertFalse(gdpr.isShowing());
	}

	@Test
	public void outsideTheEuNoGdprIsAsked() {
		simCountry("jp");
		AppScreens.openEditor();
		AlertDialog age = latestDialog();
		pickAge(age, 0);
		click(age, DialogInterface.BUTTON_POSITIVE);
		// The age dialog is still the latest, so no second dialog was opened.
		assertSame(age, latestDialog());
		assertFalse(AppLibraryActivity.isGDPRAccepted(app));
	}

	@Test
	public void aboutChangesTheStoredAge() {
		AppLibraryActivity.setUserAge(app, UserAge._16_17);
		AppLibraryActivity.setGDPRAccepted(app, true);
		VideoEditor editor = AppScreens.openEditor();
		editor.findViewById(R.id.ad_label).performClick();
		AboutActivity about = AppScreens.openNext(editor, AboutActivity.class).get();

		about.findViewById(R.id.about_age).performClick();
		AppScreens.idle();
		AlertDialog age = latestDialog();
		ListView list = (ListView) shadowOf(age).getView();
		// The row view at position 1 is built from the adapter to read its checked state, which
		// the stored _16_17 must preselect.
		assertTrue(((CheckedTextView) list.getAdapter().getView(1, null, list)).isChecked());
		pickAge(age, 0);
		click(age, DialogInterface.BUTTON_POSITIVE);
		assertEquals(UserAge._18_AND_MORE, AppLibraryActivity.getUserAge(app));
	}

	@Test
	public void galleryAsksForStorageBeforeOpeningAVideo() throws IOException {
		// A thumbnail and a video are created before the gallery opens, so the grid has an item at
		// position 0.
		new FileOutputStream(new File(FileLocations.getThumbsDir(app), "video_2024-05-01.jpg")).close();
		File video = new File(FileLocations.getAppMoviesDir(app), "video_2024-05-01.mp4");
		new FileOutputStream(video).close();
		GalleryActivity gallery = AppScreens.openFromMenu(com.mobile.bizo.scarymaze2.R.id.menu_videos, GalleryActivity.class).get();

		// The click passes a null view, with position and id both 0.
		gallery.gridView.performItemClick(null, 0, 0);
		PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		// The system's permission dialog opens, not the player.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gallery).getNextStartedActivity().getAction());
		// null shows that the permission request was the only intent started.
		assertNull(shadowOf(gallery).getNextStartedActivity());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission is granted in the shadow before the result is delivered, as the platform
		// does.
		gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent player = shadowOf(gallery).getNextStartedActivity();
		assertEquals(video.getAbsolutePath(), player.getStringExtra("videopath"));

		// Once granted, the video opens without asking again.
		gallery.gridView.performItemClick(null, 0, 0);
		// The same request object means no new permission request was made.
		assertSame(request, shadowOf(gallery).getLastRequestedPermission());
		assertEquals(video.getAbsolutePath(), shadowOf(gallery).getNextStartedActivity().getStringExtra("videopath"));
	}

	@Test
	public void editorAsksAgainForStorageAfterACopyFails() {
		AppLibraryActivity.setUserAge(app, UserAge._18_AND_MORE);
		AppLibraryActivity.setGDPRAccepted(app, true);
		// A file picker is installed; the video it picks cannot be read.
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "com.example.files";
		picker.activityInfo.name = "com.example.files.Picker";
		// Resolving ACTION_CHOOSER lets the editor's chooser intent start and be read back.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), picker);
		Uri picked = Uri.parse("content://com.example.files/video.mp4");
		shadowOf(app.getContentResolver()).registerInputStream(picked, new InputStream() {
			@Override
			public int read() throws IOException {
				// Every read throws, so copying from the picked URI fails with this IOException.
				throw new IOException("EACCES (Permission denied)");
			}
		});
		ActivityController<VideoEditor> controller = AppScreens.openFromMenu(com.mobile.bizo.scarymaze2.R.id.menu_editor, VideoEditor.class);
		VideoEditor editor = controller.get();
		editor.findViewById(R.id.open_video_button).performClick();
		AppScreens.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.source_bottom_bg).performClick();
		AppScreens.idle();

		// Storage is asked for; refused, the picker opens all the same.
		PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(editor).getNextStartedActivity().getAction());
		editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		// Showing a rationale is turned on after the denial, before the picked result reaches the
		// editor.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		// From here on AsyncTask work runs inline, so the copy runs within the result and resume
		// calls.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		// Pausing, resuming and idling let the editor's work after the result run before the
		// snackbar is searched.
		controller.pause().resume();
		AppScreens.idle();

		// The copy fails; the snackbar tells why, and its action asks again.
		View decor = editor.getWindow().getDecorView();
		// The snackbar text is the two strings joined by one space.
		assertNotNull(AppScreens.findByText(decor, app.getString(R.string.copy_failed) + " " + app.getString(R.string.write_external_denied_message)));
		AppScreens.findByText(decor, app.getString(R.string.permission_needed_action)).performClick();
		PermissionsRequest again = shadowOf(editor).getLastRequestedPermission();
		assertNotSame(request, again);
		// The new request is a different object but asks for the same permissions.
		assertArrayEquals(request.requestedPermissions, again.requestedPermissions);
	}

	@Test
	public void newsletterSignUpKeepsTheAddressOutOfTheLog() throws InterruptedException {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.showMailDialog();
		AlertDialog mail = latestDialog();
		((EditText) shadowOf(mail).getView()).setText("newsreader7@example.com");
		click(mail, DialogInterface.BUTTON_POSITIVE);
		// The newsletter server is not reached here; the sender logs its failure.
		for (long end = System.currentTimeMillis() + 20000; ShadowLog.getLogsForTag("MailActivity").isEmpty(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Every log line, whatever its tag, must not contain the address's local part.
			assertFalse(item.msg, item.msg.contains("newsreader7"));
		}
	}

	private void simCountry(String iso) {
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
	}

	private static void pickAge(AlertDialog dialog, int position) {
		ListView list = (ListView) shadowOf(dialog).getView();
		// The position is passed as both the position and the id.
		list.performItemClick(null, position, position);
		AppScreens.idle();
	}
}
