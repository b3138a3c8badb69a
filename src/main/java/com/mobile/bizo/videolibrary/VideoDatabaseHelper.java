/*
 * Manages a local SQLite copy of the video catalogue in videos.db, seeded from the asset of the
 * same name. prepareDatabase must run first: it copies the asset over the local file when the file
 * is missing, cannot be read or holds a Global.DBVersion below MIN_DB_VERSION, then opens the
 * connection kept in database. Every query and update method uses that connection without checking
 * it. Rows come in through saveVideos, which keeps the local report and like flags, and go out as
 * VideoItem lists built by queryVideos.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.mobile.bizo.common.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class VideoDatabaseHelper extends SQLiteOpenHelper {
	private final static String DATABASE_NAME = "videos.db";

	/**
	 * Static, so the most recently constructed helper sets the path that every instance uses.
	 */
	private static String databasePath = null;
	private final Context context;
	private SQLiteDatabase database;

	public static String getDatabasePath(Context context) {
		return context.getDatabasePath(DATABASE_NAME).getAbsolutePath();
	}

	public VideoDatabaseHelper(Context context) {
		// Version 1 with empty onCreate and onUpgrade: the schema never comes from this helper,
		// only from the copied asset.
		super(context, DATABASE_NAME, null, 1);
		
		this.context = context;
		databasePath = getDatabasePath(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	@Override
    public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		// Keeps the helper's own connection off write-ahead logging, so it writes straight into
		// videos.db.
		db.disableWriteAheadLogging();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized int countImportantVideos(boolean includeBlockedVideos,
			boolean includeDeletedVideos) {
		// Blocked<=? and Deleted<=? with 0 or 1 act as include switches: false gives <=0 and keeps
		// only rows with the flag at 0, while true gives <=1 and keeps rows at 0 and at 1.
		Cursor c = database.rawQuery(
				"SELECT Count(*) as impVidsCount FROM Videos WHERE Important=? AND Blocked<=? AND Deleted<=?",
				new String[] { String.valueOf(1),
						String.valueOf(includeBlockedVideos ? 1 : 0),
						String.valueOf(includeDeletedVideos ? 1 : 0) });
		int result = 0;
		boolean ok = c.moveToFirst();
		if (ok) {
			result = c.getInt(c.getColumnIndex("impVidsCount"));
		}
		c.close();
		return result;
	}

	public synchronized List<VideoItem> getVisibleVideos(boolean includeBlockedVideos,
			boolean includeDeletedVideos) {

		return queryVideos("SELECT * FROM Videos WHERE Blocked<=? AND Deleted<=?",
				new String[] { String.valueOf(includeBlockedVideos ? 1 : 0),
						String.valueOf(includeDeletedVideos ? 1 : 0) });
	}

	@Override
	public synchronized void close() {
		if(isDatabaseOpen()) database.close();
		super.close();
	}
	
	public boolean isDatabaseOpen() {
		return database != null && database.isOpen();
	}

	public synchronized void prepareDatabase() throws IOException {
		// copy the bundled db when no local db exists or its version is too old
		Integer oldDbVersion = readOldDbVersion();
		// A null version stands for no file, a file SQLite cannot open or a failed Global query;
		// each of these, like a version of 0 or 1, leads to a full overwrite that also drops the
		// local like and report flags.
		if(oldDbVersion == null || oldDbVersion < MIN_DB_VERSION) {
			copyDatabaseFromAssets(databasePath);
		}

		openIfNeeded();
	}

	private static final int MIN_DB_VERSION = 2;

	private Integer readOldDbVersion() {
		if(!context.getDatabasePath(DATABASE_NAME).exists()) {
			return null;
		}

		SQLiteDatabase oldDb;
		try {
			oldDb = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			return null;
		}
		Cursor c = null;
		try {
			c = oldDb.rawQuery("SELECT * FROM Global", null);
			c.moveToFirst();
			return c.getInt(c.getColumnIndex("DBVersion"));
		} catch (SQLiteException e) {
			Log.e("UsersContentDB", "old version exc", e);
		} finally {
			// Runs on every path, including the return inside try, so the temporary connection is
			// closed before the file may be overwritten.
			if(c != null) c.close();
			oldDb.close();
		}

		return null;
	}

	private void copyDatabaseFromAssets(String targetPath) throws IOException {
		// Opening through the helper creates videos.db and its directory when they are missing, so
		// the FileOutputStream below has a directory to write into.
		getReadableDatabase();

		InputStream fileInputStream = null;
		OutputStream fileOutputStream = null;
		try {
			fileInputStream = context.getAssets().open(DATABASE_NAME);
			fileOutputStream = new FileOutputStream(targetPath);

			byte[] fileData = new byte[COPY_BUFFER_SIZE];
			int n = 0;
			// Copies in COPY_BUFFER_SIZE chunks until read stops returning data; FileOutputStream
			// truncates the target first, so a shorter asset leaves no old tail.
			while ((n = fileInputStream.read(fileData)) > 0) {
				fileOutputStream.write(fileData, 0, n);
			}

			fileOutputStream.flush();
		} finally {
			// Both streams are closed even when the copy fails, and close errors are swallowed so
			// they do not replace the first IOException.
			if(fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) { /*ignore*/ }
			}
			if(fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) { /* ignore*/ }
			}
		}
	}

	private static final int COPY_BUFFER_SIZE = 10240;

	public synchronized String getLastUpdate() {
		Cursor c = database.rawQuery("SELECT LastUpdate FROM Global", null);
		if (c.moveToFirst()) {
			String result = c.getString(c.getColumnIndex("LastUpdate"));
			c.close();
			return result;
		}
		
		return null;
	}

	public synchronized List<VideoItem> getReportedVideos() {
		// Rows the user reported that are still waiting to be sent: Reported=1 and ReportSended=0.
		return queryVideos("SELECT * FROM Videos WHERE Reported=? AND ReportSended=?", new String[] { String.valueOf(1), String.valueOf(0)});
	}

	public synchronized void setReported(String videoId, boolean reported) {
		setFlag("Reported", videoId, reported);
	}

	public synchronized void setReportSent(String videoId, boolean sent) {
		setFlag("ReportSended", videoId, sent);
	}

	public synchronized boolean isReportSent(String videoId) {
		return isFlagSet("ReportSended", videoId);
	}

	public synchronized boolean isLiked(String videoId) {
		return isFlagSet("Liked", videoId);
	}

	public synchronized boolean isReported(String videoId) {
		return isFlagSet("Reported", videoId);
	}

	public synchronized List<VideoItem> getImportantVideos(boolean includeBlockedVideos, boolean includeDeletedVideos) {
		return queryVideos("SELECT * FROM Videos WHERE Important=1 AND Blocked<=? AND Deleted<=?", 
				new String[] { String.valueOf(includeBlockedVideos ? 1 : 0), String.valueOf(includeDeletedVideos ? 1 : 0) });
	}

	public synchronized List<VideoItem> getLikedVideos() {
		// Likes still waiting to be sent: Liked=1 and LikeSended=0.
		return queryVideos("SELECT * FROM Videos WHERE Liked=? AND LikeSended=?",
				new String[] { String.valueOf(1), String.valueOf(0)});
	}

	protected synchronized List<VideoItem> queryVideos(String query, String[] values) {
		Cursor c = database.rawQuery(query, values);
		// Sized to the row count; an empty result gives an empty list because the loop runs zero
		// times.
		List<VideoItem> result = new ArrayList<VideoItem>(c.getCount());

		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			// Each integer flag column becomes true when it is greater than 0.
			VideoItem item = new VideoItem(c.getString(c.getColumnIndex("VideoId")),
					c.getString(c.getColumnIndex("ChannelId")),
					c.getString(c.getColumnIndex("Title")), 
					c.getString(c.getColumnIndex("ThumbLink")),
					c.getInt(c.getColumnIndex("LikesCount")),
					c.getInt(c.getColumnIndex("Important")) > 0,
					c.getString(c.getColumnIndex("PublishDatetime")),
					c.getInt(c.getColumnIndex("Blocked")) > 0,
					c.getInt(c.getColumnIndex("Reported")) > 0,
					c.getInt(c.getColumnIndex("ReportSended")) > 0,
					c.getInt(c.getColumnIndex("Liked")) > 0,
					c.getInt(c.getColumnIndex("LikeSended")) > 0,
					c.getInt(c.getColumnIndex("Deleted")) > 0,
					c.getInt(c.getColumnIndex("Paid")) > 0);
			result.add(item);
			c.moveToNext();
		}

		c.close();
		return result;
	}

	public synchronized void setLiked(String videoId, boolean liked) {
		setFlag("Liked", videoId, liked);
	}

	public synchronized boolean isLikeSent(String videoId) {
		return isFlagSet("LikeSended", videoId);
	}

	private boolean openIfNeeded() {
		if (!isDatabaseOpen()) {
			// Reuses an open connection; otherwise it opens the file directly instead of through
			// getWritableDatabase, so this connection is separate from the helper's own.
			database = SQLiteDatabase.openDatabase(databasePath, null,
					SQLiteDatabase.OPEN_READWRITE);
			if (database == null) {
				return false;
			}
		}
		return true;
	}
	
	public synchronized void setLastUpdate(String lastUpdate) {
		database.execSQL("UPDATE Global SET LastUpdate=?", new String[]{ lastUpdate });
	}

	public synchronized boolean saveVideos(List<VideoItem> videos) {
		// One transaction covers the whole list: a failing insert skips setTransactionSuccessful,
		// and endTransaction rolls back every row; the method returns true whenever it returns
		// normally.
		database.beginTransaction();
		try {
			for(VideoItem video : videos) {
				// The four subselects read the current row for this VideoId before it is replaced,
				// so Reported, ReportSended, Liked and LikeSended keep their local values, while a
				// video not yet stored gets NULL there.
				database.execSQL(
						"INSERT OR REPLACE INTO Videos (VideoId, ChannelId, Title, ThumbLink, LikesCount, Important, PublishDatetime, Blocked, Reported, ReportSended, Liked, LikeSended, Deleted, Paid) " +
						"VALUES (?,?,?,?,?,?,?,?,(SELECT Reported FROM Videos WHERE VideoId=?),(SELECT ReportSended FROM Videos WHERE VideoId=?),(SELECT Liked FROM Videos WHERE VideoId=?),(SELECT LikeSended FROM Videos WHERE VideoId=?),?, ?)",
						new String[] {
								video.getVideoId(), // VideoId 
								video.getChannelId(), // ChannelId 
								video.getTitle(), // Title
								video.getThumbLink(), // ThumbLink
								String.valueOf(video.getLikesCount()), // LikesCount
								String.valueOf(video.getImportant() ? 1 : 0), // Important
								video.getPublishDatetime(), //PublishDatetime
								String.valueOf(video.getBlocked() ? 1 : 0), // <- Blocked
								video.getVideoId(), // value for Reported from db
								video.getVideoId(), // value for ReportSended from db
								video.getVideoId(), // value for Liked from db
								video.getVideoId(), // value for LikeSended from db
								String.valueOf(video.getDeleted()? 1 : 0), // Deleted
								String.valueOf(video.getPaid()? 1 : 0) // Paid
								});
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return true;
	}

	public synchronized void incrementLikesCount(String videoId) {
		// The addition happens in SQL on the stored value; a VideoId with no row changes nothing.
		database.execSQL("UPDATE Videos SET LikesCount=LikesCount+1 WHERE VideoId=?", new String[]{ videoId });		
	}

	public synchronized void setLikeSent(String videoId, boolean sent) {
		setFlag("LikeSended", videoId, sent);
	}

	/**
	 * Returns true if the flag column of the video's row equals 1,
	 * otherwise false. Throws an exception if the video is not found.
	 */
	protected boolean isFlagSet(String flag, String videoId)
			throws SQLiteException {
		Cursor cursor = database.rawQuery("SELECT " + flag
				+ " FROM Videos WHERE VideoId=?",
				new String[] { String.valueOf(videoId) });

		if (!cursor.moveToFirst()) {
			cursor.close();
			throw new SQLiteException("Is " + flag + " enabled: VideoId="
					+ videoId + " not found in db");
		}

		// Only the value 1 counts as set; any other value gives false.
		boolean flagValue = cursor.getInt(cursor.getColumnIndex(flag)) == 1 ? true
						: false;
		cursor.close();

		return flagValue;
	}

	protected void setFlag(String colName, String videoId,
			boolean value) throws RuntimeException {
		// Stores 1 or 0; an unknown videoId updates no row and raises nothing, unlike isFlagSet.
		database.execSQL("UPDATE Videos SET " + colName + "=? WHERE VideoId=?", new String[]{String.valueOf(value?1:0), String.valueOf(videoId)});
	}
}
