/*
 * Robolectric tests that start ScaryVideoPlayer through open(), with a file path and an
 * internal-video flag, then drive it by clicks, touches and lifecycle steps and check the
 * VideoView shadow's state, the intents started, the dialogs and the files on disk. Before each
 * test, setUp writes an empty video file and its thumbnail. The Scanner shadow is installed for
 * the whole class by @Config and answers every media scan with SCANNED. showController stands in
 * for the video becoming ready and a tap, and runs before any controller button is clicked. Work
 * that gets posted, such as broadcasts, dialog actions and service replies, is checked only after
 * the main looper is idled.
 */
package com.mobile.bizo.videolibrary;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.mobile.bizo.scarymaze2.ScaryMazeApp;
import com.mobile.bizo.scarymaze2.ScaryVideoPlayer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import java.io.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player as the app opens it: it plays, shares (through a chooser, or with a companion app that
 * gets the video from ShareVideoService), deletes, and saves an internal video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoPlayerTest.Scanner.class)
public class VideoPlayerTest {
	/**
	 * Content Uri given for every scanned path; the share test expects it as EXTRA_STREAM, so the
	 * share intent must carry the scanned Uri, not a file Uri.
	 */
	private static final Uri SCANNED = Uri.parse("content://media/external/video/media/7");

	private ScaryMazeApp app;
	private File video;
	private File thumb;

	@Before
	public void setUp() throws IOException {
		app = (ScaryMazeApp) RuntimeEnvironment.getApplication();
		// The video and thumb share one stem and differ only in .mp4 against .jpg; the delete test
		// relies on that pairing to expect the thumbnail gone with the video.
		video = new File(app.getExternalVideoDir(), "video_2022-01-15T09.30.00.mp4");
		thumb = FileLocations.getThumbFile(app, "video_2022-01-15T09.30.00.jpg");
		// Empty files suffice, since these tests check only paths and existence, never content.
		new FileOutputStream(video).close();
		new FileOutputStream(thumb).close();
	}

	@Test
	public void playsPausesAndReplays() {
		VideoPlayer player = open(video, false).get();
		VideoView view = player.findViewById(R.id.video_view);
		assertEquals(video.getPath(), shadowOf(view).getVideoPath());
		// Right after setup() the path is set and playback is started, before any onPrepared.
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());

		showController(player);
		player.findViewById(R.id.player_play_pause).performClick();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(view).getCurrentVideoState());
		assertEquals(View.VISIBLE, player.findViewById(R.id.play_button).getVisibility());
		player.findViewById(R.id.play_button).performClick();
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());

		// Ends playback through the listener the player registered on the VideoView; the player
		// must then report not playing and offer the play button again.
		shadowOf(view).getOnCompletionListener().onCompletion(new MediaPlayer());
		assertFalse(player.isPlaying());
		assertEquals(View.VISIBLE, player.findViewById(R.id.play_button).getVisibility());
	}

	@Test
	public void goesOnFromWhereItWasAfterTheScreenWasOffAndOnAgain() {
		ActivityController<ScaryVideoPlayer> controller = open(video, false);
		VideoView view = controller.get().findViewById(R.id.video_view);
		view.seekTo(3000);
		// Position 3000 ms is set before the screen goes off; the broadcasts go through the app,
		// and idle delivers them before the lifecycle replay.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();

		// A full stop and restart, as when the screen comes back; the player must keep position
		// 3000 and resume playing (START).
		controller.pause().stop().restart().start().resume();
		assertEquals(3000, view.getCurrentPosition());
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
	}

	@Test
	public void sharesTheVideoAndHandsItToACompanionApp() throws Exception {
		VideoPlayer player = open(video, false).get();
		showController(player);
		player.findViewById(R.id.player_forward).performClick();
		// The player_forward button opens a chooser that wraps an ACTION_SEND.
		Intent chooser = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("video/*", share.getType());
		assertEquals(SCANNED, share.getParcelableExtra(Intent.EXTRA_STREAM));
		// The share text comes from the app's resources (scarymaze2's R), while the view ids use
		// this package's R.
		assertEquals(app.getString(com.mobile.bizo.scarymaze2.R.string.share_video), share.getStringExtra(Intent.EXTRA_TEXT));

		// Slow Motion is not installed: the store opens, and the video waits for the app
		String slowMotion = PlayerControllerView.PlayerApp.SLOW_MOTION.packageName;
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + slowMotion));
		ResolveInfo storeApp = new ResolveInfo();
		storeApp.activityInfo = new ActivityInfo();
		// Registering a resolver for the market intent makes the store link resolvable, so the
		// player can open the store instead of the companion app.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, storeApp);
		player.findViewById(R.id.player_app0).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(store.getData(), shadowOf(player).getNextStartedActivity().getData());

		// once installed, Slow Motion asks this app's ShareVideoService for it, once
		assertEquals(video.getPath(), askShareVideoService(slowMotion));
		assertNull(askShareVideoService(slowMotion));
	}

	@Test
	public void deletesTheVideoAndItsThumbnail() {
		VideoPlayer player = open(video, false).get();
		showController(player);
		// In this player the player_rewind button is the delete action; it first asks for
		// confirmation in a dialog.
		player.findViewById(R.id.player_rewind).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the confirmation queued on the main looper before the files are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(video.exists());
		assertFalse(thumb.exists());
		assertTrue(player.isFinishing());
	}

	@Test
	public void savesAnInternalVideoOnceStorageIsAllowed() throws Exception {
		File internal = new File(FileLocations.getInternalFilesDir(app), "edited.mp4");
		try (FileOutputStream out = new FileOutputStream(internal)) {
			// Three bytes, so a copy of length 3 proves the content was copied, not just a file
			// created.
			out.write(new byte[] { 1, 2, 3 });
		}
		ActivityController<ScaryVideoPlayer> controller = open(internal, true);
		VideoPlayer player = controller.get();
		// Storage permission is not granted yet, so the banner shows for an internal video.
		assertEquals(View.VISIBLE, player.findViewById(R.id.permission_banner).getVisibility());

		// the user is sent to the app's settings to allow storage, and comes back
		player.findViewById(R.id.save_button).performClick();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(player).getNextStartedActivity().getAction());
		// Granting and then pause/resume stands in for returning from settings; the executor
		// override runs AsyncTasks on the calling thread, so the save ends within resume and idle.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();

		// After saving, videoPath points at the copy in the external video dir, named with the
		// video_ prefix and given a matching .jpg thumbnail.
		File saved = new File(player.videoPath);
		assertEquals(app.getExternalVideoDir(), saved.getParentFile());
		assertTrue(saved.getName().startsWith("video_"));
		assertEquals(3, saved.length());
		assertTrue(FileLocations.getThumbFile(app, saved.getName().replace(".mp4", ".jpg")).exists());
		assertEquals(View.GONE, player.findViewById(R.id.permission_banner).getVisibility());
	}

	private ActivityController<ScaryVideoPlayer> open(File file, boolean internal) {
		// The extra keys must match what ScaryVideoPlayer reads; createVideoPlayerIntent supplies
		// the target.
		Intent intent = app.createVideoPlayerIntent().putExtra("videopath", file.getPath()).putExtra("internalVideo", internal);
		// setup() runs create through resume, so every test gets a visible, resumed activity.
		return Robolectric.buildActivity(ScaryVideoPlayer.class, intent).setup();
	}

	/** The video is ready, and the user touches it: the controls show. */
	private static void showController(VideoPlayer player) {
		VideoView view = player.findViewById(R.id.video_view);
		// Fires the listener the player set for a ready video, then a touch at (10,10) on the
		// container.
		shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
		player.findViewById(R.id.touch_container).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	/** A companion app binds ShareVideoService and asks for the video waiting for it. */
	private static String askShareVideoService(String companion) throws RemoteException {
		// A one-element array lets the handler lambda store the reply for the caller.
		Bundle[] reply = new Bundle[1];
		Message request = Message.obtain(null, ShareVideoService.MSG_SHARE_VIDEO);
		request.getData().putString(ShareVideoService.EXTRA_DST_PACKAGE, companion);
		// Any id will do; the service must echo it back, as the assert below checks.
		request.getData().putInt(ShareVideoService.EXTRA_ID, 4);
		// The callback stores the reply's data and returns true to mark it handled.
		request.replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> (reply[0] = msg.getData()) != null));
		// Each call sets up a new service instance, so the null on the second call shows the
		// once-only state is held outside the service object.
		new Messenger(Robolectric.setupService(ShareVideoService.class).onBind(new Intent())).send(request);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, reply[0].getInt(ShareVideoService.EXTRA_ID));
		return reply[0].getString(ShareVideoService.EXTRA_VIDEO_PATH);
	}

	/** A device's media scanner: a scanned file gets its content Uri. */
	@Implements(MediaScannerConnection.class)
	public static class Scanner {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
			// With no callback nothing is reported; otherwise every path gets the same SCANNED
			// Uri.
			if (callback != null)
				for (String path : paths)
					callback.onScanCompleted(path, SCANNED);
		}
	}
}
