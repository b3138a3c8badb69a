/*
 * Tests the saved-video screens against files made by the video helper. The helper writes empty
 * .mp4 files whose names carry a timestamp into the app's external video directory, and can also
 * write an 8x6 JPEG thumbnail. The menu activity builds the missing thumbnails from frames
 * registered with the shadow media retriever. The gallery reads the same directory and shows the
 * entries newest first, and it either starts the player or offers to delete an orphan thumbnail.
 * The last test runs BitmapLoader's background decoding. Its listener callbacks feed a blocking
 * queue that the test thread polls.
 */
package com.mobile.bizo.videolibrary;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mobile.bizo.scarymaze2.MenuActivity;
import com.mobile.bizo.scarymaze2.ScaryMazeApp;
import com.mobile.bizo.scarymaze2.ScaryVideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.*;
import java.util.concurrent.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The saved videos: the menu makes the missing thumbnails, the gallery lists them newest first and
 * opens one in the player, or offers to delete a thumbnail whose video is gone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {
	private ScaryMazeApp app;

	@Before
	public void setUp() {
		app = (ScaryMazeApp) RuntimeEnvironment.getApplication();
		// The permission is granted before any activity is built, so the screens find storage
		// allowed without asking.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void menuMakesMissingThumbnailsAndTheGalleryOpensTheNewestVideo() throws Exception {
		// one saved video already has its thumbnail; the retriever gives the others' first frame
		File saved = video("video_2021-05-02T10.00.00", true);
		// The creation order differs from the date order, so a correct listing cannot come from
		// file order alone.
		File newest = video("video_2022-01-15T09.30.00", false);
		File oldest = video("video_2020-12-31T23.59.59", false);
		Bitmap frame = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
		// Only these two videos get a frame, because the saved one must not be redone.
		ShadowMediaMetadataRetriever.addFrame(newest.getPath(), 1, frame);
		ShadowMediaMetadataRetriever.addFrame(oldest.getPath(), 1, frame);

		// Running async tasks inline means the thumbnails are written by the time setup() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		File thumb = FileLocations.getThumbFile(app, "video_2020-12-31T23.59.59.jpg");
		// A width of 16 matches the registered frame rather than the helper's 8x6 bitmap, so this
		// thumbnail came from the retriever.
		assertEquals(16, BitmapFactory.decodeFile(thumb.getPath()).getWidth());
		// Three thumbnails means the existing one plus the two that were made. The saved one was
		// not duplicated.
		assertEquals(3, FileLocations.getThumbsDir(app).list().length);

		menu.findViewById(com.mobile.bizo.scarymaze2.R.id.menu_videos).performClick();
		// The gallery is built from the intent the menu started, so any extras the menu passes are
		// kept.
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		GridView grid = gallery.findViewById(R.id.gallery_grid);
		ListAdapter adapter = grid.getAdapter();
		assertEquals(3, adapter.getCount());
		// These are the date parts of the three names, sorted newest first.
		String[] dates = { "2022-01-15", "2021-05-02", "2020-12-31" };
		for (int i = 0; i < 3; i++)
			assertEquals(dates[i], ((TextView) adapter.getView(i, null, grid).findViewById(R.id.gallery_item_date)).getText());

		// Position 0 is the newest, 2022 video, whose path the player intent must carry.
		grid.performItemClick(null, 0, 0);
		Intent player = shadowOf(gallery).getNextStartedActivity();
		assertEquals(ScaryVideoPlayer.class.getName(), player.getComponent().getClassName());
		assertEquals(newest.getPath(), player.getStringExtra("videopath"));
		assertTrue(saved.exists());
	}

	@Test
	public void thumbnailOfAMissingVideoCanBeDeleted() throws Exception {
		video("video_2021-05-02T10.00.00", true);
		File gone = video("video_2022-01-15T09.30.00", true);
		// Only the video is removed, which leaves its thumbnail orphaned. It is the newest, so it
		// sits at position 0.
		gone.delete();

		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		GridView grid = gallery.findViewById(R.id.gallery_grid);
		grid.performItemClick(null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.missing_video_dialog_message), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The deletion and the list refresh run on the main looper after the click.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(FileLocations.getThumbFile(app, "video_2022-01-15T09.30.00.jpg").exists());
		assertEquals(1, grid.getAdapter().getCount());
		// After removing the one entry the gallery stays open with what remains.
		assertFalse(gallery.isFinishing());
	}

	@Test
	public void loaderDecodesAnAssetAndReportsOneThatIsNoImage() throws Exception {
		// The callbacks can come from the loader's thread, so a blocking queue hands results to
		// the test thread. poll returns null after 10 s, which then fails the comparison.
		BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
		BitmapLoader.LoadListener listener = new BitmapLoader.LoadListener() {
			public boolean shouldLoad(Object key) { return true; }
			public void onLoaded(Object key, Bitmap b) { heard.add(b.getWidth()); }
			public void onFailed(Object key, Exception ex) { heard.add("failed"); }
		};
		BitmapLoader loader = new BitmapLoader(app, 1024 * 1024);
		// an image among the framework's assets, and one of the app's music tracks
		loader.loadAsset("images/android-logo-mask.png", listener);
		loader.loadAsset("music/2_high_tone.mp3", listener);
		assertEquals(512, heard.poll(10, TimeUnit.SECONDS));
		assertEquals("failed", heard.poll(10, TimeUnit.SECONDS));
	}

	/** A video saved in the app's video directory, with its thumbnail if asked for. */
	private File video(String name, boolean withThumb) throws IOException {
		File video = new File(app.getExternalVideoDir(), name + ".mp4");
		// An empty file is enough, since only its existence and name are used here.
		new FileOutputStream(video).close();
		if (withThumb) {
			try (FileOutputStream out = new FileOutputStream(FileLocations.getThumbFile(app, name + ".jpg"))) {
				// The 8x6 size differs from the 16x12 retriever frame, so a test can tell which
				// source a thumbnail came from.
				Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		return video;
	}
}
