/*
 * A single test sends the receiver's broadcast twice for the slow-motion promo. With no activity
 * handling market links, nothing starts. After a store activity is registered for ACTION_VIEW on
 * the market scheme, the second tap starts the store page of the promoted package, with
 * FLAG_ACTIVITY_NEW_TASK set.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A tap on the dual-promo notification opens the promoted app's store page. */
@RunWith(RobolectricTestRunner.class)
public class DualPromoNotificationBroadcastReceiverTest {

	@Test
	public void tapOpensTheStorePageWhenThereIsAStore() {
		Application app = RuntimeEnvironment.getApplication();
		Intent tap = new Intent(app, DualPromoNotificationBroadcastReceiver.class).putExtra("promoApp", AppsSharedPreferences.PromoApp.SLOW_MOTION);
		app.sendBroadcast(tap);
		// Idling delivers the broadcast and runs the receiver before the started activities are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		ComponentName store = new ComponentName("com.example.store", "com.example.store.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		// The filter includes CATEGORY_DEFAULT, which implicit activity starts require in order to
		// resolve.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
		app.sendBroadcast(tap);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		// The promoted package id in the market link comes from the SLOW_MOTION promo entry passed
		// as the extra.
		assertEquals(Uri.parse("market://details?id=com.mobile.bizo.slowmotion"), started.getData());
		// Masking with the flag checks that it is set and lets any other flags vary.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
