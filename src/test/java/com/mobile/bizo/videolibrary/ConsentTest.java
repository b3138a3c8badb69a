package com.mobile.bizo.videolibrary;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.AppLibraryActivity.UserAge;
import com.mobile.bizo.common.ManagedDialogsShadow;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.mobile.bizo.videolibrary.AppScreens.click;
import static com.mobile.bizo.videolibrary.AppScreens.latestDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The consent dialogs (user age, GDPR) and the storage permission request, on the screens that ask
 * for them: the editor, the About screen and the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManagedDialogsShadow.class)
public class ConsentTest {
	private Application app;

	@BeforeClass
	public static void useContentServer() throws IOException {
		AppScreens.useContentServer();
	}

	@Before
	public void setUp() {
		app = AppScreens.prepare();
	}

	@Test
	public void editorAsksAgeThenGdprAndStoresAnswers() {
		simCountry("fi");
		AppScreens.openEditor();
		AlertDialog age = latestDialog();
		assertEquals(app.getString(R.string.user_age_dialog_message), shadowOf(age).getMessage().toString());
		// OK without a choice keeps the dialog open.
		click(age, DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.user_age_not_selected), ShadowToast.getTextOfLatestToast());
		assertTrue(age.isShowing());

		pickAge(age, 1);
		click(age, DialogInterface.BUTTON_POSITIVE);
		assertEquals(UserAge._16_17, AppLibraryActivity.getUserAge(app));

		AlertDialog gdpr = latestDialog();
		assertNotSame(age, gdpr);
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
		assertSame(age, latestDialog());
		assertFalse(AppLibraryActivity.isGDPRAccepted(app));
	}

	@Test
	public void aboutChangesTheStoredAge() {
		AppLibraryActivity.setUserAge(app, UserAge._16_17);
		AppLibraryActivity.setGDPRAccepted(app, true);
		VideoEditor editor = AppScreens.openEditor();
		editor.findViewById(R.id.ad_label).performClick();
		AboutActivity about = AppScreens.openNext(editor, AboutActivity.class);

		about.findViewById(R.id.about_age).performClick();
		AppScreens.idle();
		AlertDialog age = latestDialog();
		ListView list = (ListView) shadowOf(age).getView();
		assertTrue(((CheckedTextView) list.getAdapter().getView(1, null, list)).isChecked());
		pickAge(age, 0);
		click(age, DialogInterface.BUTTON_POSITIVE);
		assertEquals(UserAge._18_AND_MORE, AppLibraryActivity.getUserAge(app));
	}

	@Test
	public void galleryAsksForStorageBeforeOpeningAVideo() throws IOException {
		new FileOutputStream(new File(FileLocations.getThumbsDir(app), "video_2024-05-01.jpg")).close();
		File video = new File(FileLocations.getAppMoviesDir(app), "video_2024-05-01.mp4");
		new FileOutputStream(video).close();
		GalleryActivity gallery = AppScreens.openFromMenu(com.mobile.bizo.scarymaze2.R.id.menu_videos, GalleryActivity.class);

		gallery.gridView.performItemClick(null, 0, 0);
		PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		// The system's permission dialog opens, not the player.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gallery).getNextStartedActivity().getAction());
		assertNull(shadowOf(gallery).getNextStartedActivity());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent player = shadowOf(gallery).getNextStartedActivity();
		assertEquals(video.getAbsolutePath(), player.getStringExtra("videopath"));

		// Once granted, the video opens without asking again.
		gallery.gridView.performItemClick(null, 0, 0);
		assertSame(request, shadowOf(gallery).getLastRequestedPermission());
		assertEquals(video.getAbsolutePath(), shadowOf(gallery).getNextStartedActivity().getStringExtra("videopath"));
	}

	private void simCountry(String iso) {
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
	}

	private static void pickAge(AlertDialog dialog, int position) {
		ListView list = (ListView) shadowOf(dialog).getView();
		list.performItemClick(null, position, position);
		AppScreens.idle();
	}
}
