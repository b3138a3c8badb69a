/*
 * receive sends one messaging intent carrying the data extras to MyFirebaseMessagingService. It
 * runs the service's create and startCommand, then returns every notification posted so far. The
 * list is cumulative, so the first test clears it before checking that a repeated "yes" posts
 * nothing new.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A push message telling that an invitation sent by this user was used. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

	private static List<Notification> receive(Application app, String invitationUsed) {
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, MyFirebaseMessagingService.class)
				.putExtra("from", "12345").putExtra("invitationUsed", invitationUsed);
		Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
		// This is every notification the shadow manager holds, not only the ones from this
		// message.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void usedInvitationIsAnnouncedOnce() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(receive(app, "no").isEmpty());

		List<Notification> notifications = receive(app, "yes");
		assertEquals(1, notifications.size());
		assertEquals(app.getString(com.mobile.bizo.applibrary.R.string.invites_notification_title), shadowOf(notifications.get(0)).getContentTitle().toString());
		// Tapping the notification must open this app, so the package of the saved intent is
		// checked.
		assertEquals(app.getPackageName(), shadowOf(notifications.get(0).contentIntent).getSavedIntent().getComponent().getPackageName());

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		assertTrue(receive(app, "yes").isEmpty());
	}

	@Test
	public void fullVersionIsNotToldOfInvitations() {
		Application app = RuntimeEnvironment.getApplication();
		// The paid flag is set before any message, so even the first "yes" is dropped.
		UsageManager.setPaidFullVersion(app, true);
		assertTrue(receive(app, "yes").isEmpty());
	}
}
