/*
 * Tests the users' example videos against a local HomeCloud server that is started once for the
 * class. Each test calls UsersContentHelper.showFor to schedule the unique work
 * "UsersContentHelper". runPendingWork then forces that work through WorkManager's test driver and
 * waits until it succeeds. shownTitles and shownLikes read rows straight from the grid's adapter.
 * longPressAndChoose picks an entry from the item's long-press dialog. The server's counted
 * tallies show which like and report requests arrived, so assertions compare them before and after
 * a worker run.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.widget.GridView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.scarymaze2.MenuActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import homecloud.HomeCloudServer;

/** The users' example videos: downloaded by the worker, then listed, sorted, liked and reported. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsersContentTest {
	/**
	 * Set again in every test's setUp, and used for services, notifications and the database.
	 */
	private Application app;

	@BeforeClass
	public static void server() throws Exception {
		// The address is static and is set before any test runs, so every worker built later
		// reaches this server.
		AppLibraryApp.HOMECLOUD_IP = HomeCloudServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Each test gets its own WorkManager whose executor runs work synchronously, so work state
		// does not carry over between tests.
		WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
	}

	/**
	 * Runs the helper's pending work through WorkManager and waits until the worker has completed
	 * it (a finished work may already be replaced by the next run it scheduled).
	 */
	public static void runPendingWork(Context context, String uniqueName) throws Exception {
		// A worker schedules its next run after completing, so that may still be on its way.
		UUID id = pendingWork(context, uniqueName);
		// The loop polls every 20 ms for up to 20 s until an unfinished work exists, and fails
		// with "no work" otherwise.
		for (long end = System.currentTimeMillis() + 20000; id == null; id = pendingWork(context, uniqueName)) {
			assertTrue("no work", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// Marking constraints and the initial delay as met lets the test driver run the work now,
		// whatever network rule or delay it was scheduled with.
		WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(id);
		WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(id);
		for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
			// Results the worker posts to the main looper are delivered here on every round.
			shadowOf(Looper.getMainLooper()).idle();
			WorkInfo info = WorkManager.getInstance(context).getWorkInfoById(id).get();
			// A missing WorkInfo means the record is already gone, which the Javadoc counts as the
			// finished-and-replaced case.
			if (info == null || info.getState() == WorkInfo.State.SUCCEEDED) {
				return;
			}
			// A FAILED or CANCELLED state, or 20 s passing, fails with the state in the message.
			// Otherwise the loop sleeps and checks again.
			assertTrue("work " + info.getState(), !info.getState().isFinished() && System.currentTimeMillis() < end);
		}
	}

	/**
	 * Returns the first unfinished work of the unique name, or null when none is queued, which
	 * runPendingWork treats as not yet scheduled.
	 */
	private static UUID pendingWork(Context context, String uniqueName) throws Exception {
		for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get()) {
			if (!info.getState().isFinished()) {
				return info.getId();
			}
		}
		return null;
	}

	private static List<String> shownTitles(UsersContentActivity activity) {
		GridView grid = activity.findViewById(R.id.users_content_grid);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.users_content_item_title)).getText().toString());
		}
		return titles;
	}

	private static int shownLikes(UsersContentActivity activity, int position) {
		GridView grid = activity.findViewById(R.id.users_content_grid);
		// The like count is read from the view with id users_content_item_duration and parsed as
		// an int.
		return Integer.parseInt(((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.users_content_item_duration)).getText().toString());
	}

	private static void longPressAndChoose(UsersContentActivity activity, int position, int choice) {
		GridView grid = activity.findViewById(R.id.users_content_grid);
		// The listener is called directly, with the position doubling as the row id and no child
		// view.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// In these tests, choice 0 is the like and choice 1 is the report.
		shadowOf(dialog).clickOnItem(choice);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void workerFillsVideosAndScreenListsSortsLikesAndReports() throws Exception {
		// The worker runs while the app is in the background, so a new featured video is announced.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		// Cached importance makes the app look backgrounded, which is the condition for the
		// new-video notification.
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));

		// The activity is only built, never set up; showFor needs it just to schedule the work.
		new UsersContentHelper().showFor(Robolectric.buildActivity(android.app.Activity.class).get());
		runPendingWork(app, "UsersContentHelper");

		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, notifications.size());
		assertEquals("New example: Maze reaction & scream", shadowOf(notifications.get(0)).getContentText().toString());

		// A tap on it opens the launcher, which plays the video (in a browser: no YouTube app here)
		// once the consent allows.
		AppLibraryActivity.setGDPRAccepted(app, true);
		// A browser that handles http VIEW intents lets the launcher's video intent resolve
		// without a YouTube app.
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		// The saved intent of the notification's PendingIntent is what a tap would start, so the
		// menu is built from it.
		Intent tap = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, tap).setup().get();
		assertEquals(Uri.parse("http://www.youtube.com/watch?v=exVideo0001"), shadowOf(menu).getNextStartedActivity().getData());

		UsersContentActivity activity = Robolectric.buildActivity(UsersContentActivity.class).setup().get();
		// Most popular: the featured video first; the blocked one is not shown.
		assertEquals(List.of("Maze reaction & scream", "Jump scare compilation"), shownTitles(activity));
		// Selecting index 1 reverses the order. The selection is delivered by the idle that
		// follows.
		activity.sortSpinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Jump scare compilation", "Maze reaction & scream"), shownTitles(activity));

		// Liked twice, counted once.
		int shownLikes = shownLikes(activity, 0);
		// The same row is liked twice, but the shown count rises only by one, so the repeat is
		// ignored locally.
		longPressAndChoose(activity, 0, 0);
		longPressAndChoose(activity, 0, 0);
		assertEquals(shownLikes + 1, shownLikes(activity, 0));
		// After the re-sort, row 1 is "Maze reaction & scream", the one counted under exVideo0001.
		// The like at row 0 is counted under exVideo0002.
		longPressAndChoose(activity, 1, 1);

		// The counts are read before the run, so totals left by earlier tests on the shared server
		// do not matter.
		int likes = HomeCloudServer.counted("addLike.php", "exVideo0002");
		int reports = HomeCloudServer.counted("increase.php", "exVideo0001");
		runPendingWork(app, "UsersContentHelper");
		assertEquals(likes + 1, HomeCloudServer.counted("addLike.php", "exVideo0002"));
		assertEquals(reports + 1, HomeCloudServer.counted("increase.php", "exVideo0001"));
	}

	@Test
	public void likeAndReportReachTheServerForAnIdWithSpacesAndSigns() throws Exception {
		VideoDatabaseHelper store = ((VideoLibraryApp) app).getUsersContentDbManager();
		// Spaces, an ampersand and a hash must survive the trip into the request. A fresh id lets
		// the counts be exactly 1.
		String id = "Own maze & scream #2";
		store.saveVideos(Collections.singletonList(new VideoItem(id, "UCexample04", "Own video", "", 0, false, "2024-06-01 12:00:00", false, false, false)));
		store.setLiked(id, true);
		store.setReported(id, true);
		new UsersContentHelper().showFor(Robolectric.buildActivity(android.app.Activity.class).get());
		runPendingWork(app, "UsersContentHelper");
		assertEquals(1, HomeCloudServer.counted("addLike.php", id));
		assertEquals(1, HomeCloudServer.counted("increase.php", id));
		// After sending, the worker clears both local queues, so a later run sends nothing twice.
		assertTrue(store.getLikedVideos().isEmpty() && store.getReportedVideos().isEmpty());
	}

	@Test
	public void screenKeepsSortAndPlaysOnlyUnlockedVideos() throws Exception {
		new UsersContentHelper().showFor(Robolectric.buildActivity(android.app.Activity.class).get());
		runPendingWork(app, "UsersContentHelper");
		ActivityController<UsersContentActivity> controller = Robolectric.buildActivity(UsersContentActivity.class).setup();
		controller.get().sortSpinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// After recreate, the new activity must restore the sort chosen before, shown by the
		// reversed order.
		UsersContentActivity activity = controller.recreate().get();
		assertEquals(List.of("Jump scare compilation", "Maze reaction & scream"), shownTitles(activity));

		// The paid video asks for the full version instead of playing.
		GridView grid = activity.findViewById(R.id.users_content_grid);
		// Row 0 under this sort is the paid video, whose click opens a dialog and starts nothing.
		grid.performItemClick(null, 0, 0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// With the YouTube app installed the free one opens in its player, and in the web page
		// when the player gives up.
		IntentFilter player = new IntentFilter("com.google.android.youtube.api.StandalonePlayerActivity.START");
		player.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName youtube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.api.StandalonePlayerActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(youtube);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(youtube, player);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(youtube, web);
		// Row 1 is the free video, exVideo0001.
		grid.performItemClick(null, 1, 1);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals("exVideo0001", play.getStringExtra("video_id"));
		assertEquals("scarymaze2-youtube", play.getStringExtra("developer_key"));
		// A cancelled result from the player makes the activity fall back to the web page for the
		// same id.
		shadowOf(activity).receiveResult(play, Activity.RESULT_CANCELED, null);
		assertEquals(Uri.parse("http://www.youtube.com/watch?v=exVideo0001"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void failedDownloadIsRetried() throws Exception {
		String server = AppLibraryApp.HOMECLOUD_IP;
		// For one run, downloads go to an address where no download is expected to succeed.
		// finally restores the real server for later runs and tests.
		AppLibraryApp.HOMECLOUD_IP = "127.0.0.1:1";
		try {
			new UsersContentHelper().showFor(Robolectric.buildActivity(android.app.Activity.class).get());
			runPendingWork(app, "UsersContentHelper");
		} finally {
			AppLibraryApp.HOMECLOUD_IP = server;
		}
		VideoDatabaseHelper store = ((VideoLibraryApp) app).getUsersContentDbManager();
		// The failed run stored no videos.
		assertTrue(store.getVisibleVideos(true, true).isEmpty());

		// The failed run left another run scheduled, and that run reaches the server and stores
		// all three videos.
		runPendingWork(app, "UsersContentHelper");
		assertEquals(3, store.getVisibleVideos(true, true).size());
	}
}
