/*
 * Schedules periodic content downloads through WorkManager and carries the settings a worker needs
 * to run one. The helper parcels itself into the work request's input data, so
 * ContentDownloadingService rebuilds a copy, including its data manager factory and listener, when
 * the job runs. The last successful download time lives in a per-helper preferences file;
 * isDownloadDue compares it with the download interval, and rescheduleDownload either records a
 * success and waits a full interval or waits the shorter retry interval. Each enqueue uses REPLACE
 * under one unique name, so a helper class keeps one pending job.
 */
package com.mobile.bizo.content;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.Base64;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkManagerImpl;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ParcelableUtil;

import java.util.concurrent.TimeUnit;

public class ContentHelper implements Parcelable {

	public static final long DAY_INTERVAL_MS = DateUtils.DAY_IN_MILLIS;
	public static final long EIGHT_HOURS_INTERVAL_MS = DateUtils.HOUR_IN_MILLIS * 8;
	public static final int DEFAULT_JOB_ID = 123421;
	// Prefix of the preferences file that keeps the last download time, one file per helper id.
	public static final String PREFERENCES_PREFIX = "contentPreferences_";
	private static final String LAST_DOWNLOAD_TIME_KEY = "lastDownloadTime";
	private static final long ONE_UNIT = 1;

	/**
	 * Builds helpers through the Parcel constructor; ContentDownloadingService uses it by default
	 * to decode the job input.
	 */
	public static final Parcelable.Creator<ContentHelper> CREATOR =
			new Parcelable.Creator<ContentHelper>() {
		public ContentHelper createFromParcel(Parcel source) {
			return new ContentHelper(source);
		}

		public ContentHelper[] newArray(int size) {
			return new ContentHelper[size];
		}
	};

	private long downloadIntervalMs = DAY_INTERVAL_MS;
	private long retryIntervalMs = EIGHT_HOURS_INTERVAL_MS;
	private int jobId = DEFAULT_JOB_ID;
	private ContentDataListener listener;
	/**
	 * Written with writeSerializable, so each decode of the job input yields a fresh factory
	 * instance for the worker.
	 */
	private IContentDataManagerFactory dataManagerFactory;

	protected int helperId;

	public ContentHelper(int helperId, IContentDataManagerFactory dataManagerFactory) {
		this.helperId = helperId;
		this.dataManagerFactory = dataManagerFactory;
	}
	
	public ContentDataListener getListener() {
		return listener;
	}
	
	protected Class<? extends ListenableWorker> getWorkerClass() {
		return ContentDownloadingService.class;
	}

	/**
	 * The unique-work name and tag depend only on the runtime class, not on helperId.
	 */
	protected String getUniqueName() {
		return getClass().getCanonicalName();
	}

	public int getJobId() {
		return jobId;
	}
	
	public void setRetryIntervalMs(long retryIntervalMs) {
		this.retryIntervalMs = retryIntervalMs;
	}

	public void setDownloadIntervalMs(long downloadIntervalMs) {
		this.downloadIntervalMs = downloadIntervalMs;
	}

	/**
	 * Enqueues after the one-second minimum delay, replacing any pending job of this helper class.
	 */
	public void scheduleDownload(Context context, boolean disableNotification) {
		enqueueDownloadJob(context, DateUtils.SECOND_IN_MILLIS, disableNotification);
	}
	
	public void scheduleDownloadNow(Context context) {
        scheduleDownload(context, false);
	}
	
	public void setListener(ContentDataListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The field order here must match the Parcel constructor exactly: helperId, factory, download
	 * interval, retry interval, jobId, listener.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(helperId);
		dest.writeSerializable(dataManagerFactory);
		dest.writeLong(downloadIntervalMs);
		dest.writeLong(retryIntervalMs);
		dest.writeInt(jobId);
		dest.writeParcelable(listener, 0);
	}

	/**
	 * With the defaults, true saves the current time and waits 24 hours; false waits 8 hours and
	 * keeps the old time, so the next run is due again.
	 */
	public void rescheduleDownload(Context context, boolean fromLastDownloadTime) {
		long currentTimeMs = System.currentTimeMillis();
		long delayMs = fromLastDownloadTime ? downloadIntervalMs : retryIntervalMs;

		if (fromLastDownloadTime)
			saveLastDownloadTime(context, currentTimeMs);

		enqueueDownloadJob(context, delayMs, false);
	}

	public ConfigDataManager getDataManager(Application app) {
		return dataManagerFactory.getDataManager(app);
	}
	
	/**
	 * One file per helperId, e.g. helperId 3 uses contentPreferences_3.
	 */
	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_PREFIX + helperId, Context.MODE_PRIVATE);
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	/**
	 * Marshals this helper with its current intervals and listener, so setter calls made
	 * afterwards do not reach a request already built. The job also carries the notification flag
	 * and waits for any connected network.
	 */
	protected WorkRequest.Builder buildWorkRequest(Context context, boolean disableNotification) {

		byte[] serializedContentHelper = ParcelableUtil.marshall(this);

		Data data = new Data.Builder()
				.putString(ContentDownloadingService.EXTRA_CONTENT_HELPER, Base64.encodeToString(serializedContentHelper, Base64.DEFAULT))
				.putBoolean(ContentDownloadingService.EXTRA_DISABLE_NOTIFICATION, disableNotification)
				.build();

		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();

		return new OneTimeWorkRequest.Builder(getWorkerClass())
				.setInputData(data)
				.addTag(getUniqueName())
				.setConstraints(constraints);
	}

	/**
	 * Reads fields in the order writeToParcel wrote them; the listener is loaded with
	 * ContentDataListener's class loader.
	 */
	protected ContentHelper(Parcel source) {
		helperId = source.readInt();
		dataManagerFactory = (IContentDataManagerFactory) source.readSerializable();
		downloadIntervalMs = source.readLong();
		retryIntervalMs = source.readLong();
		jobId = source.readInt();
		listener = source.readParcelable(ContentDataListener.class.getClassLoader());
	}
	
	/**
	 * With no saved time the default of 0 makes the difference huge, so the first check is due.
	 * Example: 24-hour interval, last download 10 hours ago, 10 < 24 so not due. A clock set back
	 * below the saved time also yields not due.
	 */
	public boolean isDownloadDue(Context context) {
		long lastDownloadTime = getPreferences(context).getLong(LAST_DOWNLOAD_TIME_KEY, 0);
		long timeDifferenceMs = System.currentTimeMillis() - lastDownloadTime;
		
		if (timeDifferenceMs < downloadIntervalMs) {
			return false;
		}
		
		return true;
	}
	
	private void saveLastDownloadTime(Context context, long lastDownloadTime) {
		// commit writes synchronously, so the time is stored before rescheduleDownload enqueues
		// the next job.
		getPreferences(context).edit().putLong(LAST_DOWNLOAD_TIME_KEY, lastDownloadTime).commit();
	}

	protected boolean enqueueDownloadJob(Context context, long delayMs, boolean disableNotification) {

		WorkRequest.Builder workRequest = buildWorkRequest(context, disableNotification);
		// Delays below one second are raised to one second, e.g. 0 becomes 1000 ms.
		long delayMsClamped = Math.max(DateUtils.SECOND_IN_MILLIS, delayMs);

		workRequest.setInitialDelay(delayMsClamped, TimeUnit.MILLISECONDS);

		OneTimeWorkRequest builtWorkRequest = (OneTimeWorkRequest) workRequest.build();

		try {
			// REPLACE cancels a pending job with the same unique name and enqueues this one. If
			// WorkManager throws IllegalStateException, the failure is logged and false returned
			// with nothing enqueued.
			WorkManagerImpl.getInstance(context)
					.enqueueUniqueWork(getUniqueName(), ExistingWorkPolicy.REPLACE, builtWorkRequest);
			return true;
		} catch (IllegalStateException ex) {
			Log.e("ContentHelper", getClass().getSimpleName() + ": dispatchDownloadingJob failed", ex);
			return false;
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
}
