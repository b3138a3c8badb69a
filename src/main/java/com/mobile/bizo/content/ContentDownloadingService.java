/*
 * Runs one content download as a WorkManager job. It rebuilds the ContentHelper that
 * ContentHelper.buildWorkRequest encoded into the job's input data, asks it whether a download is
 * due, and starts the helper's ConfigDataManager asynchronously. The returned future is completed
 * either directly or later by the download callbacks. Depending on the outcome, the helper
 * re-enqueues the job after the retry interval or the full download interval.
 */
package com.mobile.bizo.content;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.BadParcelableException;
import android.os.Parcelable;
import android.util.Base64;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ParcelableUtil;

import java.io.InvalidClassException;
import java.util.List;
import java.util.Map;

public class ContentDownloadingService extends ListenableWorker {

	public static final String EXTRA_CONTENT_HELPER = "contentHelper";
	public static final String EXTRA_DISABLE_NOTIFICATION = "disableNotification";

	/**
	 * Captured in the constructor so extractContentHelper and startWork read the same input data.
	 */
	protected Data inputData;

    public ContentDownloadingService(Context context, WorkerParameters workerParams) {

        super(context, workerParams);
		inputData = workerParams.getInputData();
	}

	/**
	 * The loop body runs at most once, since each path ends in break, return or throw; it only
	 * gives a break target. Returns null for null data, for a parcel failing with a bad class or
	 * bad parcelable error, and when the helper cannot produce its data manager; any other
	 * RuntimeException propagates.
	 */
	protected ContentHelper extractContentHelper(Data data) {

		ContentHelper result = null;
		while (data != null) {
			try {
				String inputDataString = data.getString(EXTRA_CONTENT_HELPER);
				if (inputDataString == null) inputDataString = "";
				// The string holds the Base64 form of the bytes ParcelableUtil.marshall produced
				// in ContentHelper.buildWorkRequest.
				result = ParcelableUtil.unmarshall(Base64.decode(inputDataString, Base64.DEFAULT), getCreator());
			} catch (RuntimeException ex) {
				if (ex.getCause() instanceof InvalidClassException || ex.getCause() instanceof ClassNotFoundException || ex instanceof BadParcelableException) {
					Log.e("ContentDownloadingService", "extractContentHelperFromExtras exception", ex);
					break;
				} else
					throw ex;
			}

			if (result != null) {
				try {
					// Probes the data manager factory here, so a helper whose factory fails is
					// rejected now instead of throwing in startWork; this requires the application
					// context to be an Application.
					result.getDataManager((android.app.Application) getApplicationContext());
				} catch (Throwable ex) {
					Log.e("ContentDownloadingService", "extractContentHelperFromExtras exception", ex);
					return null;
				}
			}

			break;
		}

		return result;
	}

	/**
	 * Subclasses that parcel a ContentHelper subtype override this so the bytes are read back with
	 * the matching creator.
	 */
	protected Parcelable.Creator<? extends ContentHelper> getCreator() {
		return ContentHelper.CREATOR;
	}
	
	@SuppressLint("RestrictedApi")
	@Override
	public ListenableFuture<Result> startWork() {

		Context context = getApplicationContext();
		SettableFuture<Result> future = SettableFuture.create();

		final ContentHelper helper = extractContentHelper(inputData);
		if (helper == null) {
			Log.e("ContentDownloadingService", "No ContentHelper in job's extras, aborting");
			future.set(Result.failure());
			return future;
		}
		
		ConfigDataManager dataManager = helper.getDataManager((Application) getApplicationContext());

		// Null input data leaves the notification enabled.
		boolean disableNotification = inputData != null && inputData.getBoolean(EXTRA_DISABLE_NOTIFICATION, false);
		dataManager.setDisableNotification(disableNotification);

		// Not due: succeeds and re-enqueues after retryIntervalMs without recording a download
		// time. Already in progress: succeeds without re-enqueuing, leaving the running download
		// to reschedule.
		if (!helper.isDownloadDue(context)) {
			future.set(Result.success());
			helper.rescheduleDownload(context, false); // not due yet, reschedule the job
		} else if (dataManager.isDownloadInProgress()) {
			future.set(Result.success());
		} else {

			// The future completes from onConfigDownloadingFailed or onConfigEntriesPersisted;
			// onConfigEntriesObtained only returns the entries, transformed by the content
			// listener when one is set.
			final ConfigDataManager.ConfigDataListener configDataListener = (new ConfigDataManager.ConfigDataListener() {
				@Override
				public void onConfigDownloadingFailed(ConfigDataManager mgr) {
					Log.i("test", "ContentDownloadingService onConfigDownloadingFailed");

					if (contentListener != null) {
						contentListener.onDownloadFailed(ContentDownloadingService.this.getApplicationContext(), mgr);
					}

					future.set(Result.success());
					// After a failure the retry interval is used and the last download time stays
					// untouched, so the next run still finds the download due.
					helper.rescheduleDownload(context, false);
				}

				@Override
				public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager mgr, List<Map<String, String>> entriesList) {
					Log.i("test", "ContentDownloadingService onConfigEntriesObtained");
					List<Map<String, String>> result = entriesList;

					if (contentListener != null) {
						result = contentListener.transformEntries(ContentDownloadingService.this.getApplicationContext(), mgr, entriesList);
					}

					return result;
				}

				@Override
				public void onConfigEntriesPersisted(ConfigDataManager mgr, List<Map<String, String>> entriesList) {
					Log.i("test", "ContentDownloadingService onConfigEntriesPersisted");

					if (contentListener != null) {
						contentListener.onEntriesPersisted(ContentDownloadingService.this.getApplicationContext(), mgr, entriesList);
					}

					future.set(Result.success());
					// Passing true records now as the last download time and waits the full
					// download interval.
					helper.rescheduleDownload(context, true);
				}

				/** Listener instance. */
				private final ContentDataListener contentListener = helper.getListener();
			});

			dataManager.downloadConfigurationAsync(configDataListener);
		}

		return future;
	}
}
