/*
 * Drives the player, the editor and the users' videos screen to the points where they ask for ads.
 * It checks that each screen goes on when the ad SDKs deliver nothing, and that the paid full
 * version asks for no ads. setUp grants storage, makes the player apps' share service unbindable
 * and runs AsyncTask work inline, so screen setup finishes within the calls that start it. The
 * helpers open each screen the way the app does; showAds then asks every manager of a screen for a
 * fullscreen ad and records which callbacks fire. Tests annotated with @Config swap in AllAdsApp,
 * which turns on rewarded and fullscreen ads.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.intentsoftware.addapptr.AATKit;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.scarymaze2.MenuActivity;
import com.mobile.bizo.scarymaze2.ScaryMazeApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The ads of the player, the editor and the users' videos run through the ad managers to the ad
 * SDK stand-ins, where no ad ever comes: each screen goes on without one, and in the full version
 * no manager asks for one. Native graphics: under the legacy text layout TextFitHelper never
 * finds a size that fits.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
	/**
	 * Robolectric creates a fresh application for each test, so this field is reassigned in setUp
	 * rather than shared.
	 */
	private ScaryMazeApp app;

	@Before
	public void setUp() {
		app = (ScaryMazeApp) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// The other player apps, whose share service the editor binds, are not installed.
		for (PlayerControllerView.PlayerApp playerApp : PlayerControllerView.PlayerApp.values()) {
			// Unbindable components make bindService fail at once for every player app package
			// rather than leave a binding pending.
			shadowOf(app).declareComponentUnbindable(new ComponentName(playerApp.packageName, ShareVideoService.class.getName()));
		}
		// With Runnable::run, AsyncTask background work runs on the calling thread, so it finishes
		// before the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void playerGoesOnAfterPlayingWhenNoAdComes() throws Exception {
		VideoPlayer player = playToTheEnd();
		// The pause before the ad starts only when a manager has an ad ready.
		assertNull(ShadowDialog.getLatestDialog());
		assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, player.getRequestedOrientation());
		assertTrue(player.controller.isShowing());
		// showAds lists the callback labels in manager order, so "[no ad]" means that exactly one
		// manager answered, and it answered onAdFailedToLoad.
		assertEquals("[no ad]", showAds(player.adManagers));
	}

	@Test
	public void editorOpensThePickedVideoWhenNoAdComes() throws Exception {
		ActivityController<VideoEditor> controller = openEditorFromMenu();
		VideoEditor editor = controller.get();
		ViewGroup banner = editor.findViewById(R.id.banner_container);
		// The banner slot is filled with an AdView even though no ad arrives.
		assertTrue(banner.getChildAt(0) instanceof AdView);

		Intent next = pickVideo(controller);
		// Only the components are compared, so any extras on either intent do not affect the
		// check.
		assertEquals(app.createFrameChooserIntent().getComponent(), next.getComponent());
		// assertNotEquals accepts both INVISIBLE and GONE for the loading overlay.
		assertNotEquals(View.VISIBLE, editor.findViewById(R.id.loading_overlay).getVisibility());
		assertEquals("[no ad]", showAds(editor.adManagers));
	}

	@Test
	public void usersVideosHideTheBannerWhenNoAdComes() {
		ViewGroup banner = openUsersVideos().findViewById(R.id.users_content_ad_container);
		assertTrue(banner.getChildAt(0) instanceof AdView);
		// The container keeps its AdView child but is GONE once the looper has idled.
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void fullVersionAsksForNoAd() throws Exception {
		// The flag is set before any screen is built, so every screen in this test starts in the
		// full version.
		UsageManager.setPaidFullVersion(app, true);

		VideoPlayer player = playToTheEnd();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("[disabled]", showAds(player.adManagers));
		// In the full version, loadAd returns false and no request is started.
		assertFalse(player.adManagers.get(0).loadAd());

		ActivityController<VideoEditor> controller = openEditorFromMenu();
		VideoEditor editor = controller.get();
		// Unlike the free version, where child 0 is an AdView, the full version adds no banner
		// view at all.
		assertEquals(0, ((ViewGroup) editor.findViewById(R.id.banner_container)).getChildCount());
		Intent frameChooser = pickVideo(controller);
		assertEquals(app.createFrameChooserIntent().getComponent(), frameChooser.getComponent());
		assertEquals("[disabled]", showAds(editor.adManagers));
		assertFalse(editor.adManagers.get(0).loadAd());
		// The frame chooser is built from the very intent the editor started, and it holds no ad
		// managers.
		assertTrue(Robolectric.buildActivity(FrameChooser.class, frameChooser).setup().get().adManagers.isEmpty());

		UsersContentActivity usersVideos = openUsersVideos();
		ViewGroup banner = usersVideos.findViewById(R.id.users_content_ad_container);
		assertEquals(0, banner.getChildCount());
		assertEquals(View.GONE, banner.getVisibility());
		assertTrue(usersVideos.adManagers.isEmpty());
	}

	@Test
	@Config(application = AllAdsApp.class)
	public void playerBannerOnlyOutsideTheFullVersion() throws Exception {
		// The age is stored before the player is built; in this configuration the player's banner
		// is the Facebook Audience Network AdView class.
		AppLibraryActivity.setUserAge(app, AppLibraryActivity.UserAge._18_AND_MORE);
		ViewGroup banner = playToTheEnd().findViewById(R.id.banner_container);
		assertTrue(banner.getChildAt(0) instanceof com.facebook.ads.AdView);

		UsageManager.setPaidFullVersion(app, true);
		// A second player is built after the flag is set, so the empty banner reflects the full
		// version rather than a change to the first player.
		banner = playToTheEnd().findViewById(R.id.banner_container);
		assertEquals(0, banner.getChildCount());
	}

	@Test
	@Config(application = AllAdsApp.class)
	public void eachUsersVideosScreenInFrontKeepsItsAatkitEvents() {
		Map<Integer, AATKit.Delegate> delegates = app.getAATKitManager().delegates;
		// the screen below is let go while a second one is in front
		ActivityController<UsersContentActivity> below = Robolectric.buildActivity(UsersContentActivity.class).setup();
		// below is stopped before front is created and destroyed only afterwards. Its teardown
		// therefore runs after front has registered, and front's delegates must still be in place
		// after that destroy.
		below.pause().stop();
		ActivityController<UsersContentActivity> front = Robolectric.buildActivity(UsersContentActivity.class).setup();
		below.destroy();
		assertAatkitEventsGoTo(front.get(), delegates);

		// a third one on top is closed, and the second comes back
		front.pause().stop();
		ActivityController<UsersContentActivity> top = Robolectric.buildActivity(UsersContentActivity.class).setup();
		// top is only paused when front comes back and is stopped and destroyed afterwards. This
		// matches the order when a top activity finishes: the one below resumes before the
		// finishing one stops.
		top.pause();
		front.restart().start().resume();
		top.stop().destroy();
		assertAatkitEventsGoTo(front.get(), delegates);
	}

	/** The app with the ads it leaves off turned on: AATKit's placements and the fullscreen ads. */
	public static class AllAdsApp extends ScaryMazeApp {
		@Override
		public boolean isRewardedEnabled() {
			return true;
		}

		@Override
		public boolean isFullscreenAdsEnabled() {
			return true;
		}
	}

	/** The registry hands AATKit's events for the screen's placements to its banner and rewarded manager. */
	private static void assertAatkitEventsGoTo(UsersContentActivity screen, Map<Integer, AATKit.Delegate> delegates) {
		// The banner itself must be the delegate registered under its placement id. The rewarded
		// manager is read as the first entry of adManagers, so the screen has to list it first.
		assertSame(screen.unlockBanner, delegates.get(screen.unlockBanner.placementId));
		AatkitAdManager rewarded = (AatkitAdManager) screen.adManagers.get(0);
		assertSame(rewarded, delegates.get(rewarded.placementId));
	}

	/** What each manager reports when asked to show its ad now. */
	private static String showAds(List<AbstractAdManager> managers) {
		// Labels are added in callback order and read right after the loop, so only callbacks that
		// fire during showFullscreenAd are counted.
		final List<String> heard = new ArrayList<>();
		AdCallback callback = new AdCallback() {
			@Override
			public void onAdsDisabled(IAdManager adManager) {
				heard.add("disabled");
			}

			@Override
			public void onAdFailedToLoad(IAdManager adManager) {
				heard.add("no ad");
			}

			@Override
			public void onAdOpened(IAdManager adManager) {
				heard.add("opened");
			}
		};
		for (AbstractAdManager manager : managers) {
			// false means no ad was shown; a manager that returned true would fail the test before
			// its label was read.
			assertFalse(manager.showFullscreenAd(callback));
		}
		return heard.toString();
	}

	/** The player as the app opens a saved video, played to its end. */
	private VideoPlayer playToTheEnd() throws Exception {
		// An empty file is enough, because playback is simulated below by calling the video view's
		// listeners directly.
		File video = new File(app.getExternalVideoDir(), "2024-05-01_12-00-00.mp4");
		video.getParentFile().mkdirs();
		new FileOutputStream(video).close();
		Intent intent = app.createVideoPlayerIntent().putExtra(VideoPlayer.VIDEO_PATH_KEY, video.getPath());
		// The activity class is taken from the intent's component, so the player class the app
		// chooses is the one built; the cast needs that class to be a VideoPlayer.
		VideoPlayer player = (VideoPlayer) Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// Setup work posted to the looper runs before the listeners are fetched from the video
		// view.
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer mediaPlayer = new MediaPlayer();
		// The prepared listener is called before the completion listener, the order in which a
		// media player reports them.
		shadowOf(player.videoView).getOnPreparedListener().onPrepared(mediaPlayer);
		shadowOf(player.videoView).getOnCompletionListener().onCompletion(mediaPlayer);
		// Work posted by the completion handler runs before the player is returned for the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return player;
	}

	private ActivityController<VideoEditor> openEditorFromMenu() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(com.mobile.bizo.scarymaze2.R.id.menu_editor).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		ActivityController<VideoEditor> editor = Robolectric.buildActivity(VideoEditor.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return editor;
	}

	/**
	 * Picks a video from the gallery, as the source dialog's gallery part does (Robolectric's
	 * showDialog reaches only onCreateDialog(int), not the editor's onCreateDialog(int, Bundle)),
	 * and returns the screen the editor opens with the copy.
	 */
	private Intent pickVideo(ActivityController<VideoEditor> controller) throws Exception {
		VideoEditor editor = controller.get();
		ResolveInfo chooser = new ResolveInfo();
		chooser.activityInfo = new ActivityInfo();
		chooser.activityInfo.packageName = "android";
		chooser.activityInfo.name = "ChooserActivity";
		// A ResolveInfo registered for ACTION_CHOOSER makes the editor's chooser intent resolve,
		// so it is started and can be read back.
		shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
		editor.pickVideoFromGallery();
		Intent picker = shadowOf(editor).getNextStartedActivity();

		// The picked file holds 1024 zero bytes; its URI is what the result below returns to the
		// editor.
		File picked = new File(editor.getCacheDir(), "picked.mp4");
		FileOutputStream out = new FileOutputStream(picked);
		out.write(new byte[1024]);
		out.close();
		// What a device reads from the copy: 3 s of 64x48 video.
		String copy = FileLocations.getMovieDir(editor).getPath();
		// The metadata is keyed on the movie directory path, where the copy is read. A duration of
		// 3000 ms is 3 s, and one 64x48 frame is registered at time 1.
		ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
		ShadowMediaMetadataRetriever.addFrame(copy, 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

		// The result is delivered while the editor is stopped and before it restarts, so it
		// handles the result before it resumes, as on a device.
		controller.pause().stop();
		shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		controller.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// The picker intent was taken off the queue above, so the next started activity is the one
		// the editor opens after the copy.
		return shadowOf(editor).getNextStartedActivity();
	}

	private UsersContentActivity openUsersVideos() {
		UsersContentActivity activity = Robolectric.buildActivity(UsersContentActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
