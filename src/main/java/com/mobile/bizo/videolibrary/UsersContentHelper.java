/*
 * Points the shared content-download machinery at UsersContentDownloadingService. The helper
 * travels as a Parcelable, and the worker rebuilds it through CREATOR. showFor only requests an
 * immediate download.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.ListenableWorker;

public class UsersContentHelper extends ExampleVideosContentHelper implements Parcelable {

	private static final long serialVersionUID = 1L;

	@Override
	protected Class<? extends ListenableWorker> getWorkerClass() {
		return UsersContentDownloadingService.class;
	}

	/**
	 * Returned by the worker's getCreator; parcel reading is left to the superclass constructor.
	 */
	public static final Parcelable.Creator<UsersContentHelper> CREATOR = new Parcelable.Creator<UsersContentHelper>() {
		public UsersContentHelper createFromParcel(Parcel in) {
			return new UsersContentHelper(in);
		}

		public UsersContentHelper[] newArray(int size) {
			return new UsersContentHelper[size];
		}
	};

	public UsersContentHelper() {
		super();
	}

	public UsersContentHelper(Parcel in) {
		super(in);
	}

	/**
	 * Schedules the users' videos download now; the worker decides whether it is due.
	 */
	public void showFor(Activity activity) {
		scheduleDownloadNow(activity);
	}

	@Override
	protected String getUniqueName() {
		// A fixed name returned to the superclass for this helper.
		return "UsersContentHelper";
	}
}
