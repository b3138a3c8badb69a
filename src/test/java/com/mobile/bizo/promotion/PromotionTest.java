/*
 * Runs the whole promotion path under Robolectric. A boot broadcast starts the download, the test
 * WorkManager runs it, and the alarm the download schedules is fired by hand to see which
 * notifications are posted. The first test checks for one announcement across two boots; the
 * second checks that a full-version user gets none.
 */
package com.mobile.bizo.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.videolibrary.UsageManager;
import com.mobile.bizo.videolibrary.UsersContentTest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import homecloud.HomeCloudServer;

/** The promotion of the full version: downloaded after boot, announced by the alarm it sets. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
	private Application app;

	@BeforeClass
	public static void server() throws Exception {
		// Set before any application code builds content addresses, so downloads go to the stub
		// server.
		AppLibraryApp.HOMECLOUD_IP = HomeCloudServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A fresh synchronous test WorkManager for each test, so queued work runs on the calling
		// thread when triggered.
		WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
	}

	/** Boots the device, runs the promotion download and fires the alarm it leaves; returns what is posted. */
	private List<Notification> bootDownloadAndFireAlarm() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast to its receivers before the work is run.
		shadowOf(Looper.getMainLooper()).idle();
		UsersContentTest.runPendingWork(app, "PromotionContentHelper");

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm must lie in the future, so the announcement is scheduled rather than posted at
		// once.
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		// Firing the PendingIntent and idling again delivers the alarm as if its time had come.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void downloadedPromotionIsAnnouncedOnce() throws Exception {
		List<Notification> notifications = bootDownloadAndFireAlarm();
		assertEquals(1, notifications.size());
		assertEquals("Full version on sale", shadowOf(notifications.get(0)).getContentTitle().toString());
		assertTrue(shadowOf(notifications.get(0)).getContentText().toString().startsWith("From "));

		// After the next boot the alarm is set again, but the promotion has been announced.
		assertEquals(1, bootDownloadAndFireAlarm().size());
	}

	@Test
	public void fullVersionGetsNoPromotion() throws Exception {
		// Marks the full version as bought before the boot, so the notification check runs as a
		// paying user.
		UsageManager.setPaidFullVersion(app, true);
		assertTrue(bootDownloadAndFireAlarm().isEmpty());
	}
}
