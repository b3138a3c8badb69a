/*
 * Reacts to newly persisted example-video config entries by storing their count, showing a launch
 * notification when the count grew, and always flagging the downloaded dialog to show. The class
 * carries no state, so parceling writes and reads nothing.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.ContentDataListener;

import java.util.List;
import java.util.Map;

/**
 * Listens on load of data with configuration for downloading example videos
 */
public class ExampleVideosContentDataListener implements ContentDataListener {

	@Override
	public void onDownloadFailed(Context context, ConfigDataManager dataManager) {
	}

	@Override
	public List<Map<String, String>> transformEntries(Context context, ConfigDataManager dataManager, List<Map<String, String>> entries) {
		return entries;
	}
	
	@Override
	public void onEntriesPersisted(Context context, ConfigDataManager dataManager, List<Map<String, String>> entries) {
		// For example, going from 3 to 5 entries shows the notification, while 5 to 5 or 5 to 4
		// does not; the dialog flag is set in every case.
		int oldSize = ExampleVideosContentHelper.getDownloadedCount(context);
		int newSize = entries.size();
		
		ExampleVideosContentHelper.updateDownloadedCount(context, newSize);
		
		if(newSize > oldSize) {
			ExampleVideosContentHelper.showLaunchNotification(context);
		}

		ExampleVideosContentHelper.setShowDownloadedDialog(context, true);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public ExampleVideosContentDataListener() {
	}
	
	public ExampleVideosContentDataListener(Parcel source) {
	}
	
	/**
	 * Needed for Parcelable; each instance is rebuilt empty, since writeToParcel stores nothing.
	 */
	public static final Parcelable.Creator<ExampleVideosContentDataListener> CREATOR = new Parcelable.Creator<ExampleVideosContentDataListener>() {

		@Override
		public ExampleVideosContentDataListener createFromParcel(Parcel source) {
			return new ExampleVideosContentDataListener(source);
		}

		@Override
		public ExampleVideosContentDataListener[] newArray(int size) {
			return new ExampleVideosContentDataListener[size];
		}
	};

}
