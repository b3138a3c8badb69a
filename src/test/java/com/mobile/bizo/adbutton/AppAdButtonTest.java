/*
 * Checks that the app-ad button switches from a built-in app to one from the downloaded config.
 * The download runs synchronously through the test WorkManager against a local stub server.
 */
package com.mobile.bizo.adbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.videolibrary.UsersContentTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import homecloud.HomeCloudServer;

/** The app-ad button shows an app from the config the content worker downloads. */
@RunWith(RobolectricTestRunner.class)
public class AppAdButtonTest {

	@BeforeClass
	public static void server() throws Exception {
		// Set once before any test, so every content address read afterwards points at the stub
		// server.
		AppLibraryApp.HOMECLOUD_IP = HomeCloudServer.start();
	}

	@Test
	public void downloadedAppIsShownOnTheButton() throws Exception {
		AppLibraryApp app = (AppLibraryApp) RuntimeEnvironment.getApplication();
		// Before downloading, the button shows a built-in app.
		assertEquals("com.mobile.bizo.videofilters", app.getRandomAppAdButtonData().getPackageName());

		// On a device WorkManager is set up before the application starts; here the test sets it
		// up and repeats the application's start step.
		WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
		// Queues the download work; runPendingWork is given the helper's canonical class name to
		// pick out that work, so it finishes before the next assertion.
		app.checkForAppButtonAds();
		UsersContentTest.runPendingWork(app, AppAdButtonContentHelper.class.getCanonicalName());

		AdButtonData data = app.getRandomAppAdButtonData();
		assertEquals("com.example.redcamera", data.getPackageName());
		assertEquals("market://details?id=com.example.redcamera", data.getUrl());
		// A non-null icon shows the downloaded entry carries an icon as well.
		assertNotNull(data.getIcon(app));
	}
}
