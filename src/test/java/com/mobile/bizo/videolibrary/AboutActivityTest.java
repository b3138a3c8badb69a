/*
 * Checks the About screen against content fetched from a local HomeCloud server, which is started
 * once for the class. The first test downloads the more-apps list and waits on a latch that either
 * the failure callback or the persisted callback releases. It then opens AboutActivity, reads the
 * tile titles in order and checks the intents started by tapping a tile, the e-mail entry and the
 * privacy policy entry. The second test builds a TintableImageView from an attribute set and
 * checks the color filter it derives from the tint attribute.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.widget.TintableImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import homecloud.HomeCloudServer;

/** The About screen: its links and the more-apps tiles downloaded from the content server; a tinted image widget. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutActivityTest {

	@BeforeClass
	public static void server() throws Exception {
		// The address is assigned in @BeforeClass, so the static field is set before Robolectric
		// creates the application for the first test.
		AppLibraryApp.HOMECLOUD_IP = HomeCloudServer.start();
	}

	@Test
	public void showsDownloadedMoreAppsAndOpensItsLinks() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// As the editor does on start; the listener only tells the test that the download ended.
		final CountDownLatch done = new CountDownLatch(1);
		MoreAppsActivity.downloadMoreAppsAsync(app, new ConfigDataManager.ConfigDataListener() {
			// Returning the entries unchanged keeps the server's list as it is; only the two end
			// callbacks release the latch.
			public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager manager, List<Map<String, String>> entries) {
				return entries;
			}

			public void onConfigDownloadingFailed(ConfigDataManager manager) {
				done.countDown();
			}

			public void onConfigEntriesPersisted(ConfigDataManager manager, List<Map<String, String>> entries) {
				done.countDown();
			}
		});
		// await returns false after 20 seconds without a callback, which fails the test instead of
		// hanging it. A failed download also releases the latch, so that case is caught by the
		// title assertion instead.
		assertTrue(done.await(20, TimeUnit.SECONDS));

		// The editor opens the screen from its ad label.
		Intent intent = new Intent(app, AboutActivity.class).putExtra("showInfo", false).putExtra("showMoreApps", true);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

		// The own app's entry is left out.
		ViewGroup apps = about.findViewById(R.id.about_more_apps_container);
		// Titles are collected in child order. Children without an about_app_text view are
		// skipped, so only the tiles count.
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < apps.getChildCount(); i++) {
			TextView text = apps.getChildAt(i).findViewById(R.id.about_app_text);
			if (text != null) {
				texts.add(text.getText().toString());
			}
		}
		// The order is part of the check: the first tile must be Blue Maze, and the click below
		// relies on it.
		assertEquals(List.of("Blue Maze", "Green Paint"), texts);

		// The device has a store and a browser.
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		// Both schemes go on one filter for one component, so ACTION_VIEW intents for market and
		// http links both resolve in the shadow package manager.
		links.addDataScheme("http");
		links.addDataScheme("market");
		links.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName store = new ComponentName("com.example.store", "com.example.store.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, links);

		// Child 0 is the Blue Maze tile, so the started intent must carry its market link.
		apps.getChildAt(0).performClick();
		assertEquals(Uri.parse("market://details?id=com.example.bluemaze"), shadowOf(about).getNextStartedActivity().getData());

		about.findViewById(R.id.about_email).performClick();
		// The e-mail click starts a chooser, and the mail intent itself is nested in the chooser's
		// EXTRA_INTENT.
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("contact@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		about.findViewById(R.id.about_privacy_policy).performClick();
		// The expected URL is read from the application object, so the check follows the app's own
		// configuration; the cast needs the manifest's application to be a VideoLibraryApp.
		assertEquals(Uri.parse(((VideoLibraryApp) app).getPrivacyPolicyUrl()), shadowOf(about).getNextStartedActivity().getData());
	}

	@Test
	public void tintableImageIsTintedFromItsLayout() {
		// "#ff0000" is opaque red, the same value as Color.RED, so the expected filter is red with
		// SRC_ATOP.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build();
		TintableImageView image = new TintableImageView(RuntimeEnvironment.getApplication(), attrs);
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), image.getColorFilter());
	}
}
