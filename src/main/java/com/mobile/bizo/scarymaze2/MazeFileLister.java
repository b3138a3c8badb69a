/*
 * Lists every entry of the app's external video directory, then its internal one, into one list
 * for the thumbnail task base.
 */
package com.mobile.bizo.scarymaze2;

import com.mobile.bizo.videolibrary.BaseActivity;
import com.mobile.bizo.videolibrary.ThumbnailTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MazeFileLister extends ThumbnailTask {

	public MazeFileLister(BaseActivity activity) {
		super(activity);
	}

	@Override
	protected List<File> getVideoFiles() {
		List<File> result = new ArrayList<File>();
		ScaryMazeApp app = (ScaryMazeApp) activity.getApplication();
		for(File videoDir : new File[] { app.getExternalVideoDir(), app.getInternalVideoDir() }) {
			File[] files = videoDir.listFiles();
			// listFiles returns null for a missing or unreadable directory, and such a directory
			// adds nothing.
			if (files != null) {
				for (File file : files) {
					result.add(file);
				}					
			}
		}
		return result;
	}
}
