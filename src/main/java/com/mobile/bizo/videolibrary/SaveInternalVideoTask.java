/*
 * Copies a video into the app's movies directory under a timestamped name on a background thread,
 * writes a JPEG thumbnail where FileLocations places thumbnails, and hands a TaskResult to a
 * KeyTaskListener. The listener may be attached before or after completion: setListener replays a
 * finished result, and deliverResult, called on completion or cancellation, sends it once and
 * drops its references.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.os.AsyncTask;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.key.KeyTaskController;
import com.mobile.bizo.key.KeyTaskListener;
import com.mobile.bizo.key.TaskResult;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class SaveInternalVideoTask extends AsyncTask<Void, Void, Void> implements KeyTaskController {
	public static class SaveInternalVideoResult implements Serializable {
		public final File videoFile;
		public final String orgPath;

		public SaveInternalVideoResult(File videoFile, String orgPath) {
			super();
			this.videoFile = videoFile;
			this.orgPath = orgPath;
		}
	}

	protected Activity activity;
	protected String name;
	protected String sourcePath;

	protected TaskResult result;
	protected KeyTaskListener callback;

	public SaveInternalVideoTask(Activity activity, String name, String sourcePath) {
		super();
		this.activity = activity;
		this.name = name;
		this.sourcePath = sourcePath;
	}

	@Override
	public void setListener(KeyTaskListener listener) {
		callback = listener;
		// A listener gets progress 0 at once, plus the result if the task already finished with no
		// one to receive it.
		if(callback != null) {
			listener.onProgress(name, 0);
			if(result != null && result.isFinished()) {
				listener.onResult(result);
			}
		}
	}
	
	@Override
	protected void onCancelled() {
		// Delivers whatever result is set, which is null if the copy hadn't finished.
		deliverResult();
		super.onCancelled();
	}

	@Override
	public void start() {
		execute((Void)null);
	}

	@Override
	public void cancelTask(boolean force) {
		cancel(force);
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		File source = new File(sourcePath);
		String videoName = "video_" + EditorTask.currentTimestamp() + ".mp4";
		File targetFile = new File(FileLocations.getAppMoviesDir(activity), videoName);
		try {
			// A failed copy ends the task with the exception message as the failure detail.
			FileHelper.copyFile(source, targetFile);
		} catch (IOException e) {
			result = new TaskResult(true, false, e.getMessage());
			return null;
		}
		// A failed thumbnail is ignored; the copy still counts as success.
		saveThumbnail(targetFile);
		result = new TaskResult(true, true, null);
		result.setResult(new SaveInternalVideoResult(targetFile, sourcePath));
		return null;
	}

	protected boolean saveThumbnail(File targetFile) {
		String filename = targetFile.getName();
		// The thumbnail takes the video's name with its extension replaced by .jpg; any throwable
		// while creating it yields false.
		int extPos = filename.lastIndexOf('.');
		if(extPos < 0)
			return false;
		String filenameNoExt = filename.substring(0, extPos);
		String thumbFilename = filenameNoExt + ".jpg";

		File thumbOutputFile = FileLocations.getThumbFile(activity, thumbFilename);
		if(thumbOutputFile == null)
			return false;

		try {
			EditorTask.createThumbnail(targetFile, thumbOutputFile);
		} catch(Throwable e) {
			return false;
		}

		return true;
	}

	@Override
	protected void onPostExecute(Void result) {
		deliverResult();
		super.onPostExecute(result);
	}

	protected void deliverResult() {
		// Without a listener the result stays stored for setListener; once delivered, all
		// references are cleared so it is sent only once and the activity isn't held.
		if(callback != null) {
			callback.onResult(result);
			result = null;
			callback = null;
			activity = null;
		}
	}
}
