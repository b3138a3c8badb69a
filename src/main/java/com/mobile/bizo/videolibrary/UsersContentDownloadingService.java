/*
 * Syncs user-submitted videos with a server as a WorkManager worker, using signed plain URL
 * requests. startWork checks the application type and a users-content flag, then on its own thread
 * sends pending likes, fetches videos changed since the stored last-update date, saves them, may
 * notify about one newly important video, and finally sends pending reports. The config data
 * manager's download-in-progress flag stops two runs from updating at the same time. The future is
 * completed before the next download is rescheduled with the update's outcome.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Parcelable;
import android.text.Html;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.content.ContentDownloadingService;
import com.mobile.bizo.content.ContentHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersContentDownloadingService extends ContentDownloadingService {

	private static final String KEY_ID_STRING = "id_string";
	private static final String KEY_ID_CHANNEL = "id_kanalu";
	private static final String KEY_TITLE = "tytul";
	private static final String KEY_THUMB_LINK = "thumb_link";
	private static final String KEY_LIKE_COUNT = "like_ilosc";
	private static final String KEY_PUBLISH_DATE = "data_publikacji";
	private static final String KEY_FEATURED = "wyroznienie";
	private static final String KEY_BLOCKED = "blokada";
	private static final String KEY_DELETED = "deleted";
	private static final String KEY_PAID = "paid";

	private static final String ENCODING = "UTF-8";

	public UsersContentDownloadingService(Context context, WorkerParameters workerParameters) {
		super(context, workerParameters);
	}

	/**
	 * Hashes the raw parameter with MD5 between a fixed prefix and suffix, so the server can check
	 * the value the request carries.
	 */
	protected String signRequest(String param) {
		return HashHelper.calculateMD5("SALT_PREFIX_PLACEHOLDER" + param + "SALT_SUFFIX_PLACEHOLDER");
	}

	/**
	 * Calls showFilms with the URL-encoded date and a hash of the raw, unencoded date, then parses
	 * the reply as a JSON array of video objects. Network and JSON errors, including a missing
	 * required key, are rethrown as RuntimeException. An empty array gives an empty list.
	 */
	protected List<VideoItem> fetchVideos(String fromDate) throws RuntimeException {
		String jsonStr;
		try {
			String encodedDate = URLEncoder.encode(fromDate, ENCODING);

			String url = String.format(Locale.US, "%s/%s.php?date=%s&h=%s", getBaseUrl(), "showFilms", encodedDate, signRequest(fromDate));

			Log.i("UsersContentDownloadingService", "url=" + url);
			jsonStr = downloadText(url);
		} catch(IOException e) {
			throw new RuntimeException("Error while obtaining videos info from server", e);
		}

		Log.i("UsersContentDownloadingService", "jsonStr=" + jsonStr);

		try {
			JSONArray jsonArray = new JSONArray(jsonStr);
			List<VideoItem> videos = new ArrayList<>(jsonArray.length());
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject videoJson = jsonArray.getJSONObject(i);
				String idString = videoJson.getString(KEY_ID_STRING);
				String idChannel = videoJson.getString(KEY_ID_CHANNEL);
				// Titles are HTML-decoded twice, so a doubly escaped value also comes out plain:
				// "&amp;amp;" becomes "&amp;" after the first pass and "&" after the second.
				String title = Html.fromHtml(Html.fromHtml(videoJson.getString(KEY_TITLE)).toString()).toString();
				String thumbLink = videoJson.getString(KEY_THUMB_LINK);
				int likeCount = videoJson.getInt(KEY_LIKE_COUNT);
				boolean featured = videoJson.getInt(KEY_FEATURED) > 0;
				String publishDate = videoJson.getString(KEY_PUBLISH_DATE);
				boolean blocked = videoJson.getInt(KEY_BLOCKED) > 0;
				// deleted and paid may be absent, in which case they are false; every other key is
				// required.
				boolean deleted = videoJson.optInt(KEY_DELETED, 0) > 0;
				boolean paid = videoJson.optInt(KEY_PAID, 0) > 0;

				videos.add(new VideoItem(idString, idChannel, title, thumbLink, likeCount, featured, publishDate, blocked, deleted, paid));
			}

			return videos;
		} catch(JSONException e) {
			throw new RuntimeException("Error while parsing videos info", e);
		}
	}

	/**
	 * Uses the same hash scheme as signRequest, applied to a video id for like and report
	 * requests.
	 */
	protected String signUpdateRequest(String requestArg) {
		return HashHelper.calculateMD5("SALT_PREFIX_PLACEHOLDER" + requestArg + "SALT_SUFFIX_PLACEHOLDER");
	}

	/**
	 * Returns the whole body with lines joined by "\n" and no trailing newline, so a one-line
	 * reply "ok" comes back as exactly "ok". Connect and read each time out after 5000 ms, and the
	 * platform default charset is used.
	 */
	protected String downloadText(String urlStr) throws IOException {
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = null;
		try {
			URL url = new URL(urlStr);
			URLConnection connection = url.openConnection();

			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.connect();

			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			boolean afterFirstLine = false;

			while((line = reader.readLine()) != null) {
				if(afterFirstLine) {
					sb.append("\n");
				}

				afterFirstLine = true;
				sb.append(line);
			}
		} finally {
			try {
				// If the connection failed before the reader existed, reader is null; that
				// exception is swallowed here so the original IOException is the one that
				// propagates.
				reader.close();
			} catch(Exception e) {
			}
		}

		return sb.toString();
	}

	@SuppressLint("RestrictedApi")
    @Override
	public ListenableFuture<ListenableWorker.Result> startWork() {
        final SettableFuture<ListenableWorker.Result> future = SettableFuture.create();

		final Application application = (Application)getApplicationContext();

		// Any other application type, or users' content being disabled, ends the work at once with
		// failure and starts no thread.
		if(application instanceof VideoLibraryApp && ((VideoLibraryApp)application).isUsersContentEnabled()) {
			final ContentHelper contentHelper = extractContentHelper(inputData);
			 // Just safety check
			if(contentHelper == null) {
				Log.e("ContentDownloadingService", "No ContentHelper in job's extras, aborting");
				future.set(new ListenableWorker.Result.Failure());
				return future;
			}

			final ConfigDataManager dataManager = contentHelper.getDataManager(application);

			// Network and database work run on this thread; the future returned below is completed
			// from it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Context context = getApplicationContext();

					try {
						// Likes are sent even when no download is due, and their errors never stop
						// the rest of the run.
						likeVideos();
					} catch(Throwable e) {
						Log.e("UsersContentDownloadingService", "Error while liking videos", e);
					}

					boolean success = false;

					// Updates only when the helper says a download is due and no other run holds
					// the flag; finally clears the flag so a failure never leaves it set.
					if(contentHelper.isDownloadDue(context) && !dataManager.isDownloadInProgress()) {
						dataManager.setDownloadInProgress(true);
						try {
							// The server date is read before the videos but stored as the last
							// update only after saving, so any failure keeps the old date and the
							// same range is fetched again next time.
							String currentServerDate = fetchServerDate();
							String lastUpdate = getStore().getLastUpdate();

							// This snapshot is taken before saving. Its ids and count are
							// compared with the state after saving.
							List<VideoItem> importantVideos = getStore().getImportantVideos(false, false);
							int importantVideosCount = getStore().countImportantVideos(false, false);

							List<VideoItem> updatedVideos = fetchVideos(lastUpdate);
							getStore().saveVideos(updatedVideos);
							getStore().setLastUpdate(currentServerDate);

							VideoItem toNotify = null;

							// A video is picked for notification only while the app is in the
							// background and FrameChooser is not editing.
							if(!Util.isAppInForeground() && !FrameChooser.isEditing()) {
								Set<String> importantVideoIds = new HashSet<>();
								for(VideoItem video : importantVideos) {
									importantVideoIds.add(video.getVideoId());
								}

								// The loop stops at the first match, so shuffling makes the chosen
								// video a random one among those eligible.
								Collections.shuffle(updatedVideos);

								for(VideoItem video : updatedVideos) {
									// A video can be notified only if it is important, not blocked
									// and not deleted, and its id was not among the important
									// videos before this update.
									if(video.getImportant() && !video.getBlocked() && !video.getDeleted() && !importantVideoIds.contains(video.getVideoId())) {
										toNotify = video;
										break;
									}
								}
							}

							boolean announceNewData = toNotify != null;

							// Example: 3 important videos before and 5 after gives 2, which is
							// stored as the downloaded diff; the dialog is flagged only when no
							// notification is shown. A zero or negative difference changes
							// neither.
							int newImportantVideosCount = getStore().countImportantVideos(false, false) - importantVideosCount;
							if(newImportantVideosCount > 0) {
								ExampleVideosContentHelper.setDownloadedDiff(context, newImportantVideosCount);
								ExampleVideosContentHelper.setShowDownloadedDialog(context, !announceNewData);
							}

							if(announceNewData) {
								ExampleVideosContentHelper.showNewVideoNotification(context, toNotify);
							}

							Log.i("UsersContentDownloadingService", "Updated videos count: " + updatedVideos.size());
							success = true;
						} catch(Throwable e) {
							Log.e("UsersContentDownloadingService", "Error while updating videos", e);
						} finally {
							dataManager.setDownloadInProgress(false);
						}
					}

					try {
						// Reports are sent whether or not an update ran.
						reportVideos();
					} catch(Throwable e) {
						Log.e("UsersContentDownloadingService", "Error while reporting videos", e);
					}

					// The result is success even when the update failed; that outcome reaches only
					// rescheduleDownload.
					future.set(ListenableWorker.Result.success());
					contentHelper.rescheduleDownload(getApplicationContext(), success);
				}
			}).start();

            return future;
		} else {
			future.set(new ListenableWorker.Result.Failure());
			return future;
		}
	}

	@Override
	protected Parcelable.Creator<? extends ContentHelper> getCreator() {
		return UsersContentHelper.CREATOR;
	}

	/**
	 * Returns the raw showDate text, which is stored unparsed and later passed to fetchVideos.
	 */
	protected String fetchServerDate() throws RuntimeException {
		try {
			return downloadText(String.format(Locale.US, "%s/%s.php", getBaseUrl(), "showDate"));
		} catch(IOException e) {
			throw new RuntimeException("Error while getting current datetime from server", e);
		}
	}

	/**
	 * The cast relies on the VideoLibraryApp check made in startWork.
	 */
	protected VideoDatabaseHelper getStore() {
		return ((VideoLibraryApp)getApplicationContext()).getUsersContentDbManager();
	}

	protected String getBaseUrl() {
		return ((VideoLibraryApp)getApplicationContext()).getUsersContentUrl();
	}

	/**
	 * A failure to read the liked list is thrown; a failure for one video is logged and skipped,
	 * and setLikeSent is not called for it.
	 */
	protected void likeVideos() throws RuntimeException {
		List<VideoItem> likedVideos;
		try {
			likedVideos = getStore().getLikedVideos();
		} catch(Throwable e) {
			throw new RuntimeException("Error while obtaining videos to like", e);
		}

		for(VideoItem likedVideo : likedVideos) {
			String videoId = likedVideo.getVideoId();
			try {
				String response = downloadText(String.format(Locale.US, "%s/%s.php?id_string=%s&h=%s", getBaseUrl(), "addLike", URLEncoder.encode(videoId, ENCODING), signUpdateRequest(videoId)));
				// Any reply other than "ok", in any letter case, counts as a failure.
				if(!"ok".equalsIgnoreCase(response)) {
					throw new RuntimeException("Error while liking video, server returned: " + response);
				}

				// Remember that like to server was send
				getStore().setLikeSent(videoId, true);
			} catch(Throwable e) {
				// Only logged - liking next video shouldn't be stopped because of error on one
				Log.e("UsersContentDownloadingService", "Error while liking video", e);
			}
		}
	}

	/**
	 * Works like likeVideos but calls the increase endpoint and marks reports as sent.
	 */
	protected void reportVideos() throws RuntimeException {
		List<VideoItem> reportedVideos;
		try {
			reportedVideos = getStore().getReportedVideos();
		} catch(Throwable e) {
			throw new RuntimeException("Error while obtaining videos to report", e);
		}

		for(VideoItem reportedVideo : reportedVideos) {
			String videoId = reportedVideo.getVideoId();
			try {
				String response = downloadText(String.format(Locale.US, "%s/%s.php?id_string=%s&h=%s", getBaseUrl(), "increase", URLEncoder.encode(videoId, ENCODING), signUpdateRequest(videoId)));
				if(!"ok".equalsIgnoreCase(response)) {
					throw new RuntimeException("Error while reporting video, server returned: " + response);
				}

				// Remember that report to server was send
				getStore().setReportSent(videoId, true);
			} catch(Throwable e) {
				// Only logged - reporting next video shouldn't be stopped because of error on one
				Log.e("UsersContentDownloadingService", "Error while reporting video", e);
			}
		}
	}
}
