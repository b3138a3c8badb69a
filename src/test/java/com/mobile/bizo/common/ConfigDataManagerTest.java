/*
 * Exercises ConfigDataManager end to end against a stub server started before every test. It
 * covers fetching a config list that names the config, falling back to default config addresses
 * when no list is reachable, failing when nothing is, and downloading each entry's files into a
 * directory with their paths stored under a label. Listener turns the async callbacks into a
 * blocking result and also trims what gets persisted. The last test counts the streams
 * BitmapHelper opens and closes.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import homecloud.HomeCloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigDataManagerTest {
	/**
	 * Downloads from this address are expected to fail; tests use it for the addresses that must
	 * be skipped or must fail.
	 */
	private static final String UNREACHABLE = "http://127.0.0.1:1";

	private Application app;
	private String server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Started per test and stored with its scheme, so each test builds full URLs from it.
		server = "http://" + HomeCloudServer.start();
	}

	/** Records which callback ends the download; onConfigEntriesObtained keeps the first entries. */
	private static class Listener implements ConfigDataManager.ConfigDataListener {
		final CountDownLatch done = new CountDownLatch(1);
		final int keep;
		String outcome;
		List<Map<String, String>> persisted;

		Listener(int keep) {
			this.keep = keep;
		}

		@Override
		public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager manager, List<Map<String, String>> entries) {
			// Keeps at most keep entries; for example, keep 1 of 2 stores one. Copying into a new
			// list means the persisted list is not a view of the manager's list.
			return new ArrayList<>(entries.subList(0, Math.min(keep, entries.size())));
		}

		@Override
		public void onConfigDownloadingFailed(ConfigDataManager manager) {
			outcome = "failed";
			done.countDown();
		}

		@Override
		public void onConfigEntriesPersisted(ConfigDataManager manager, List<Map<String, String>> entries) {
			outcome = "persisted";
			persisted = entries;
			done.countDown();
		}

		Listener await() throws InterruptedException {
			assertTrue(done.await(20, TimeUnit.SECONDS));
			return this;
		}
	}

	/**
	 * The entry's value under key is downloaded into dir and its local path is stored under label,
	 * as the stored icon_filepath and banner_filepath values show.
	 */
	private static ConfigDataManager.AdditionalDataDownloadConfiguration files(String key, File dir, final String label) {
		return new ConfigDataManager.AdditionalDataDownloadConfiguration(key, dir, true) {
			@Override
			public String getDownloadFilePersistanceLabel() {
				return label;
			}
		};
	}

	@Test
	public void configListNamesTheConfigAndItsIconsAreDownloaded() throws Exception {
		// The first list address fails and the second names the config to fetch, so the
		// unreachable default config address is never needed.
		ConfigDataManager manager = new ConfigDataManager(app, new ConfigDataManager.ConfigListsAddresses(
				new String[] {UNREACHABLE + "/list.txt", server + "/zmasowany/more_apps/tattooAppAdButtonConfigList.txt"},
				new String[] {UNREACHABLE + "/config.txt"}), "appAdButton");
		manager.getAdditionalDownloadConfigurations().add(files("icon", new File(app.getFilesDir(), "appAdButton"), "icon_filepath"));

		Listener listener = new Listener(10);
		manager.downloadConfigurationAsync(listener);
		assertEquals("persisted", listener.await().outcome);
		assertFalse(manager.isDownloadInProgress());

		// A second manager with no addresses but the same name reads the same entries, so what is
		// persisted is keyed by that name.
		List<Map<String, String>> stored = new ConfigDataManager(app, new String[0], "appAdButton").fromSharedPreferences();
		assertEquals(listener.persisted, stored);
		assertEquals(2, stored.size());
		assertEquals("com.example.redcamera", stored.get(0).get("package"));
		File icon = new File(stored.get(0).get("icon_filepath"));
		// A byte count equal to the stub image shows the icon was copied whole.
		assertEquals(new File("stubs/homecloud/files/images/icon_red.png").length(), icon.length());
	}

	@Test
	public void unreachableListFallsBackToDefaultsAndPersistsWhatTheListenerReturns() throws Exception {
		ConfigDataManager manager = new ConfigDataManager(app, new ConfigDataManager.ConfigListsAddresses(
				new String[] {UNREACHABLE + "/list.txt"},
				new String[] {server + "/zmasowany/more_apps/config.txt"}), "more_apps_preferences_2");
		manager.getAdditionalDownloadConfigurations().add(files("banner", new File(app.getFilesDir(), "more_apps"), "banner_filepath"));

		// Keeping 1 trims the persisted list to one entry even when the config holds more.
		assertEquals("persisted", downloadKeeping(manager, 1).outcome);

		List<Map<String, String>> stored = manager.fromSharedPreferences();
		assertEquals(1, stored.size());
		assertEquals("Blaues Labyrinth", stored.get(0).get("textde"));
		assertTrue(new File(stored.get(0).get("banner_filepath")).isFile());
	}

	@Test
	public void unreachableServerFailsAndPersistsNothing() throws Exception {
		// Uses the plain address-array constructor, which has no list step; failure must still
		// clear the in-progress flag.
		ConfigDataManager manager = new ConfigDataManager(app, new String[] {UNREACHABLE + "/config.txt"}, "blockPreferences");

		assertEquals("failed", downloadKeeping(manager, 10).outcome);
		assertFalse(manager.isDownloadInProgress());
		assertTrue(manager.fromSharedPreferences().isEmpty());
	}

	/**
	 * NATIVE graphics mode makes Robolectric decode the PNG for real.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bitmapLoadsCloseTheStreamsTheyOpen() throws Exception {
		final byte[] png = Files.readAllBytes(new File("stubs/homecloud/files/images/image_purple.png").toPath());
		// Each stream obtained adds one and each close subtracts one, so zero at the end means
		// every opened stream was closed.
		final int[] open = {0};
		BitmapHelper.BitmapStreamObtainer obtainer = () -> {
			open[0]++;
			return new ByteArrayInputStream(png) {
				@Override
				public void close() {
					open[0]--;
				}
			};
		};
		// The 300x160 image fits the first full bitmap; the second is too small, so it is decoded by regions.
		BitmapHelper.loadBitmap(obtainer, mutable(300, 160), mutable(300, 160));
		BitmapHelper.loadBitmap(obtainer, mutable(150, 80), mutable(100, 100));
		BitmapHelper.loadBitmap(obtainer, mutable(300, 160));
		assertEquals(0, open[0]);
	}

	/**
	 * Bitmap.createBitmap(width, height, config) gives a mutable, blank bitmap of that size.
	 */
	private static Bitmap mutable(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	private static Listener downloadKeeping(ConfigDataManager manager, int keep) throws InterruptedException {
		Listener listener = new Listener(keep);
		manager.downloadConfigurationAsync(listener);
		return listener.await();
	}
}
