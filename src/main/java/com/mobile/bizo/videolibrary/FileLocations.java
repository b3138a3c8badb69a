/*
 * Gathers the app's file and directory paths in one place. Internal paths come from getFilesDir.
 * External ones come from the app-specific external files dir, and each method built on that dir
 * returns null when it is unavailable. Some methods create their directory along the way, but
 * getMovieDir only builds the path.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.Environment;

import lib.util.text.helper.StringHelper;

import java.io.File;

public class FileLocations {
	public static final String EXTRA_MOVIE_NAME = "extraMovie.mp4";
	
	public static File getAppMoviesDir(Context context) {
		// The folder is named after the app's share name, at the root of external storage.
		File appMoviesDir = new File(Environment.getExternalStorageDirectory(), ((VideoLibraryApp)context.getApplicationContext()).getShareAppName());
		appMoviesDir.mkdirs();
		return appMoviesDir;
	}
	
	public static File getCopyTempDir(Context context) {
		File dir = new File(context.getFilesDir(), "CopyTemp");
		// mkdir is enough here because getFilesDir already exists.
		dir.mkdir();
		return dir;
	}

	public static File getExternalFilesDir(Context context) {
		// Any Throwable from the platform call is turned into null.
		try {
			return context.getExternalFilesDir(null);
		} catch (Throwable t) {
			return null;
		}
	}
	
	public static File getExtraMovieFile(Context context) {
		return getExternalFilesDir(context) != null ? new File(getExternalFilesDir(context), EXTRA_MOVIE_NAME) : null;
	}
	
	public static File getInternalFilesDir(Context context) {
		return context.getFilesDir();
	}
	
	public static File getMovieDir(Context context) {
		return new File(getInternalFilesDir(context), "movie");
	}
	
	public static File getProcessingTempDir(Context context) {
		File dir = new File(context.getFilesDir(), "ProcessingTemp");
		dir.mkdir();
		return dir;
	}
	
	public static File getPublicMoviesDir() {
		File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		moviesDir.mkdirs();
		return moviesDir;
	}
	
	public static File getRecordedMovieFile(Context context) {
		File externalDir = getExternalFilesDir(context);
		return externalDir != null ? new File(externalDir, "recordedMovie.mp4") : null;
	}

	public static File getThumbFile(Context context, String movieFileName) {
		File thumbsDir = getThumbsDir(context);
		if (thumbsDir != null) {
			return new File(thumbsDir, movieFileName);
		} else {
			return null;
		}
	}
	
	public static File getThumbsDir(Context context) {
		File externalDir = getExternalFilesDir(context);
		if (externalDir == null) {
			return null;
		}
		File thumbDir = new File(externalDir, "Thumbs");
		thumbDir.mkdirs();
		return thumbDir;
	}

	public static File getVideoFile(Context context, String name) {
		// "video" is prefixed with no separator, so the name 1.mp4 gives video1.mp4 in the files
		// dir.
		return new File(context.getFilesDir(), StringHelper.concat("video", name));
	}
}
