package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.widget.GridView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.mobile.bizo.common.AppLibraryApp;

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
	private Application app;

	@BeforeClass
	public static void server() throws Exception {
		AppLibraryApp.HOMECLOUD_IP = HomeCloudServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
	}

	/**
	 * Runs the helper's pending work through WorkManager and waits until the worker has ended it
	 * by scheduling its next run under the same name.
	 */
	public static void runPendingWork(Context context, String uniqueName) throws Exception {
		UUID id = pendingWork(context, uniqueName);
		WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(id);
		WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(id);
		for (long end = System.currentTimeMillis() + 20000; pendingWork(context, uniqueName) == null || id.equals(pendingWork(context, uniqueName)); ) {
			assertTrue("work not finished", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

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
			titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.users_content_item_title)).getText() + " "
					+ ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.users_content_item_duration)).getText());
		}
		return titles;
	}

	private static void longPressAndChoose(UsersContentActivity activity, int position, int choice) {
		GridView grid = activity.findViewById(R.id.users_content_grid);
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(choice);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void workerFillsVideosAndScreenListsSortsLikesAndReports() throws Exception {
		// The worker runs while the app is in the background, so a new featured video is announced.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));

		new UsersContentHelper().showFor(Robolectric.buildActivity(android.app.Activity.class).get());
		runPendingWork(app, "UsersContentHelper");

		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, notifications.size());
		assertEquals("New example: Maze reaction & scream", shadowOf(notifications.get(0)).getContentText().toString());

		UsersContentActivity activity = Robolectric.buildActivity(UsersContentActivity.class).setup().get();
		// Most popular: the featured video first; the blocked one is not shown.
		assertEquals(List.of("Maze reaction & scream 12", "Jump scare compilation 5"), shownTitles(activity));
		activity.sortSpinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Jump scare compilation 5", "Maze reaction & scream 12"), shownTitles(activity));

		longPressAndChoose(activity, 0, 0);
		longPressAndChoose(activity, 0, 0);
		assertEquals(List.of("Jump scare compilation 6", "Maze reaction & scream 12"), shownTitles(activity));
		longPressAndChoose(activity, 1, 1);

		int likes = HomeCloudServer.counted("addLike.php", "exVideo0002");
		int reports = HomeCloudServer.counted("increase.php", "exVideo0001");
		runPendingWork(app, "UsersContentHelper");
		assertEquals(likes + 1, HomeCloudServer.counted("addLike.php", "exVideo0002"));
		assertEquals(reports + 1, HomeCloudServer.counted("increase.php", "exVideo0001"));
	}
}
