/*
 * Drives NativeAdsManager against the stub server. One test composes an ad view from the
 * downloaded entry; the other builds two managers on the same address with different ids and
 * checks their downloaded files stay separate. The download helper blocks on a latch until the
 * manager reports its entries persisted, so assertions run only after the data is stored.
 */
package com.mobile.bizo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.videolibrary.VideoLibraryApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import homecloud.HomeCloudServer;

/** The maker's own app ads, downloaded by the app's native-ads manager, fill an empty ad slot. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdsManagerTest {

	@BeforeClass
	public static void server() throws Exception {
		AppLibraryApp.HOMECLOUD_IP = HomeCloudServer.start();
	}

	/** Downloads as the editor does on start; the listener only tells the test that the download ended. */
	private static void download(NativeAdsManager manager) throws InterruptedException {
		// Counted down only on persistence; a failed download leaves it at 1, so the await below
		// times out and fails the test.
		final CountDownLatch done = new CountDownLatch(1);
		// The returned boolean must be true. The listener returns the entries unchanged, so
		// everything downloaded is persisted.
		assertTrue(manager.downloadDataAsync(new ConfigDataManager.ConfigDataListener() {
			public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager m, List<Map<String, String>> entries) {
				return entries;
			}

			public void onConfigDownloadingFailed(ConfigDataManager m) {
			}

			public void onConfigEntriesPersisted(ConfigDataManager m, List<Map<String, String>> entries) {
				done.countDown();
			}
		}));
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	@Test
	public void downloadedAdFillsTheSlot() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NativeAdsManager manager = ((VideoLibraryApp) activity.getApplication()).getNativeAdsManager();
		download(manager);

		// Index 0 is the first downloaded entry; the composed view is expected to hold the icon,
		// title and button as its children 0, 1 and 2.
		LinearLayout ad = (LinearLayout) new NativeAdsComposer().composeLocalAdView(activity, manager, 0);
		assertTrue(((ImageView) ad.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
		assertEquals("Photos in red", ((TextView) ad.getChildAt(1)).getText().toString());
		assertEquals("Install", ((Button) ad.getChildAt(2)).getText().toString());
	}

	@Test
	public void managersWithOtherIdsKeepTheirFilesApart() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String[] addresses = {"http://" + AppLibraryApp.HOMECLOUD_IP + "/reklamyNatywne/native_ads_config.txt"};
		// Ids 1 and 2 over the same address list, so the id is the only difference between the two
		// managers.
		NativeAdsManager first = new NativeAdsManager(activity, 1, addresses);
		NativeAdsManager second = new NativeAdsManager(activity, 2, addresses);
		download(first);
		download(second);

		// The same image name in both configs is kept once per manager.
		String firstIcon = first.configDataManager.fromSharedPreferences().get(0).get("icon_filepath");
		String secondIcon = second.configDataManager.fromSharedPreferences().get(0).get("icon_filepath");
		assertNotEquals(firstIcon, secondIcon);
		assertTrue(new File(firstIcon).isFile() && new File(secondIcon).isFile());
	}
}
