/*
 * Static file helpers: stream copies into a file, zip extraction, recursive deletion, and turning
 * a file, media or document uri into a file path through the content resolver.
 */
package com.mobile.bizo.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileHelper {

	/**
	 * The target is created or overwritten; copy closes the target, and this method closes the
	 * source.
	 */
	public static void copyFile(File source, File target) throws IOException {
		InputStream in = new java.io.FileInputStream(source);
		try {
			copy(in, target);
		} finally {
			in.close();
		}
	}

	/**
	 * Copies an asset into the target file; false when it cannot.
	 */
	public static boolean copyFromAssets(Context context, String assetPath, File target) {
		try {
			InputStream in = context.getAssets().open(assetPath);
			try {
				copy(in, target);
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Closes only the file it opens; the input stream belongs to the caller. unzip relies on this,
	 * because it reads every entry from one stream.
	 */
	static void copy(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Extracts every file of the zip into the target directory, keeping the zip's folders.
	 */
	public static void unzip(File zip, File targetDir) throws IOException {
		ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip));
		try {
			ZipEntry entry;
			// getNextEntry moves the stream to the next entry, so each copy reads only the current
			// entry's bytes, stopping at that entry's end.
			while ((entry = in.getNextEntry()) != null) {
				// Entry names are taken as paths relative to the target directory, so nested
				// folders in the zip become nested folders on disk.
				File file = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parents are created because a zip may list files without listing their
					// directories first.
					file.getParentFile().mkdirs();
					copy(in, file);
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Deletes the file, or the directory with everything in it.
	 */
	public static void deleteFileWithContent(File file) {
		// listFiles returns null for a plain file, so only directories recurse; children are
		// deleted first because a non-empty directory cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFileWithContent(child);
			}
		}
		file.delete();
	}

	/**
	 * The file path behind a file, media or document uri, or null when it has none.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			// A file uri already carries the path.
			return uri.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return null;
		}
		if (DocumentsContract.isDocumentUri(context, uri) && "com.android.providers.media.documents".equals(uri.getAuthority())) {
			// A media document id is "<type>:<row id>", e.g. "video:42".
			String[] typeAndId = DocumentsContract.getDocumentId(uri).split(":");
			// Any type other than video or audio is looked up in the images table.
			Uri contentUri = "video".equals(typeAndId[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
					: "audio".equals(typeAndId[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			return queryDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[] { typeAndId[1] });
		}
		// Other content uris are asked directly for their data column; a provider without one
		// makes the query fail, which yields null.
		return queryDataColumn(context, uri, null, null);
	}

	private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
			// moveToFirst is false on an empty result, which also yields null.
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (Exception e) {
			Log.e("FileHelper", "No path for " + uri, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
