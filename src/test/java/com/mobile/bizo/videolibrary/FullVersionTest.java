/*
 * Drives the editor's upgrade dialog through the shared AppScreens helpers. Each test opens the
 * editor from the menu and reaches the dialog through the Go Pro tile. It then checks three
 * things: the latest toast or dialog, UsageManager's full-version flag, and whether the ad and pro
 * button are visible. setUp stores the consent answers before any screen is built, so no consent
 * dialog covers the editor. The billing flag IabHelper.nextPurchaseBoughtForTest is static and
 * shared across tests, so it is set only inside the purchase test and reset after every test.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.android.vending.billing.util.IabHelper;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.key.KeyModuleTask;
import com.mobile.bizo.scarymaze2.ScaryVideoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import static com.mobile.bizo.videolibrary.AppScreens.click;
import static com.mobile.bizo.videolibrary.AppScreens.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The full version, offered by the editor's Go Pro tile: buying (billing unsupported here), the
 * promo code with its key-server fallback (both refused here), and a purchase that billing reports.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullVersionTest {
	/**
	 * Made fresh for each test by AppScreens.prepare; it serves both for resource strings and for
	 * the preference writes in setUp.
	 */
	private Application app;

	@BeforeClass
	public static void useContentServer() throws IOException {
		AppScreens.useContentServer();
	}

	@Before
	public void setUp() {
		app = AppScreens.prepare();
		// The consent dialogs were answered before.
		AppLibraryActivity.setUserAge(app, AppLibraryActivity.UserAge._18_AND_MORE);
		// These writes must come before AppScreens.openEditor, because the editor and menu read
		// them when they are built.
		AppLibraryActivity.setGDPRAccepted(app, true);
	}

	@After
	public void tearDown() {
		// The flag is static. If it were left true, the next test's billing would report a
		// purchase and the editor would already be unlocked.
		IabHelper.nextPurchaseBoughtForTest = false;
	}

	@Test
	public void buyEndsUnpaid() {
		VideoEditor editor = AppScreens.openEditor();
		AlertDialog upgrade = openUpgradeDialog(editor);
		// The neutral button is the entry to the promo-code dialog that enterPromoCode clicks, so
		// its label is checked here once.
		assertEquals(app.getString(R.string.upgrade_to_full_version_unlock), upgrade.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

		// Billing cannot start in this environment. The purchase therefore ends with the
		// not-supported toast and no flag is set.
		click(upgrade, DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.billing_not_supported), ShadowToast.getTextOfLatestToast());
		assertFree(editor);
	}

	@Test
	public void promoCodeAndKeyAreRefused() {
		VideoEditor editor = AppScreens.openEditor();
		// A malformed code is refused by Batch alone; the verifying dialog closes.
		enterPromoCode(editor, "abc-123");
		assertEquals(app.getString(R.string.batch_connection_error), ShadowToast.getTextOfLatestToast());
		assertFalse(latestDialog().isShowing());

		// A well-formed one goes on as a key to the key server, whose host does not resolve here.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		enterPromoCode(editor, "ABC123");
		// The key module's own error text replaces the earlier Batch toast, which shows the second
		// code took the key path.
		assertEquals(KeyModuleTask.CONNECTION_ERROR_TEXT, ShadowToast.getTextOfLatestToast());
		assertFree(editor);
	}

	@Test
	public void purchaseReportedByBillingUnlocksAndHidesAds() throws InterruptedException {
		// This must be set before the editor is built, because the inventory query started at
		// billing setup is what reports the purchase.
		IabHelper.nextPurchaseBoughtForTest = true;
		ActivityController<VideoEditor> controller = AppScreens.openFromMenu(com.mobile.bizo.scarymaze2.R.id.menu_editor, VideoEditor.class);
		VideoEditor editor = controller.get();
		// Clicking before the restore threads finish would race them, and the dialog could still
		// offer a purchase.
		awaitPurchasesRestored();
		click(openUpgradeDialog(editor), DialogInterface.BUTTON_POSITIVE);

		assertTrue(UsageManager.isFullVersion(app));
		// A bought full version makes the positive button show the already-bought message instead
		// of starting billing.
		assertEquals(app.getString(R.string.already_bought_pro_dialog_message), shadowOf(latestDialog()).getMessage().toString());
		assertEquals(View.GONE, editor.adView.getVisibility());
		assertEquals(View.GONE, editor.proButton.getVisibility());

		// A video is played; back in the editor, the store lists the purchase and the full version stays.
		controller.pause().stop();
		Intent play = ((VideoLibraryApp) app).createVideoPlayerIntent().putExtra("videopath", new File(app.getFilesDir(), "video.mp4").getPath());
		Robolectric.buildActivity(ScaryVideoPlayer.class, play).setup().pause().stop().destroy();
		controller.restart().resume();
		awaitPurchasesRestored();
		assertTrue(UsageManager.isFullVersion(app));
		assertEquals(View.GONE, editor.adView.getVisibility());
	}

	private AlertDialog openUpgradeDialog(VideoEditor editor) {
		// The tile shows its label upper-cased, so the search text is upper-cased too. The click
		// goes to the label's parent, which is the clickable tile.
		View label = AppScreens.findByText(editor.findViewById(R.id.tiles_row), app.getString(R.string.go_pro_button).toUpperCase());
		((View) label.getParent()).performClick();
		// The dialog is shown through the main looper, so it must run before latestDialog can see
		// it.
		AppScreens.idle();
		AlertDialog dialog = latestDialog();
		assertEquals(app.getString(R.string.upgrade_to_full_version_title), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private void enterPromoCode(VideoEditor editor, String code) {
		click(openUpgradeDialog(editor), DialogInterface.BUTTON_NEUTRAL);
		AlertDialog codeDialog = latestDialog();
		((EditText) shadowOf(codeDialog).getView()).setText(code);
		click(codeDialog, DialogInterface.BUTTON_POSITIVE);
	}

	private void assertFree(VideoEditor editor) {
		assertFalse(UsageManager.isFullVersion(app));
		assertEquals(View.VISIBLE, editor.adView.getVisibility());
		assertEquals(View.VISIBLE, editor.proButton.getVisibility());
	}

	/** The inventory queries started at billing setup and in onStart have answered. */
	private static void awaitPurchasesRestored() throws InterruptedException {
		// The thread list is a snapshot of live threads. A thread that already ended is simply
		// absent, and one started after the snapshot is not waited for.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			ThreadGroup group = thread.getThreadGroup();
			// A thread that has terminated may have no group, hence the null check before
			// comparing the name.
			if (group != null && group.getName().equals("restorePurchasesThreadGroup")) {
				thread.join();
			}
		}
		// Results the threads posted to the main looper are delivered only by this idle.
		AppScreens.idle();
	}
}
