/*
 * Runs one video edit on a background thread. It trims a time range of the source video and splits
 * that range across worker threads. Each worker dumps frames in batches and encodes each batch
 * into a numbered part file. Meanwhile the calling thread extracts the source audio, optionally
 * mixes in looped music and builds an extra movie. After the workers join, a failed multi-thread
 * run is retried once with a single thread. Then the parts are listed in a concat file and joined
 * with the audio into the output file, with fallbacks to internal storage and a public movies
 * directory. The shared fields result, firstError and the progress maps are written from several
 * threads, and onPostExecute reads them to choose the listener call and whether to send a report.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;

import com.mobile.bizo.common.AcraLogger;
import com.mobile.bizo.videolibrary.FFmpegManager.FFmpegOutput;
import com.mobile.bizo.videolibrary.FFmpegManager.FFmpegResult;
import com.mobile.bizo.videolibrary.FFmpegManager.VideoInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Takes no parameters and returns nothing. Progress is published as pairs of (value, scale), and
 * the outcome travels through fields such as result, outputFile and outputNotInGallery.
 */
public class EditorTask extends AsyncTask<Void, Integer, Void> {
	protected static final String TAG = "EditorTask";

	public static final String VIDEO_PREFIX = "video_";
	
	/**
	 * Bounding box for non-HD output. Its pixel area (518400) is also the threshold between the
	 * two bitrates in getVideoBitrate.
	 */
	protected static Point SD_RESOLUTION = new Point(960, 540);
	protected static final Point HD_RESOLUTION = new Point(1280, 720);

	protected static final int DEFAULT_THREAD_COUNT = 1;

	/**
	 * Filled with thread index then part number, so thread 1's third batch becomes video_1_2.mp4
	 * inside workDir.
	 */
	protected static final String PART_FILE_FORMAT = VIDEO_PREFIX + "%d_%d.mp4";
	protected static final String PREFERENCES_NAME = "processingPreferences";
	/**
	 * Key of a counter kept in shared preferences across runs. It counts how many runs hit exit
	 * code 9, and calculateThreadCount and onPostExecute both read it.
	 */
	protected static final String EXIT_CODE_9_COUNT_KEY = "ffmpegExitCode9Occurrences";

	/**
	 * An FFmpeg exit code that this class treats as out of space. Its first occurrence per run
	 * bumps the persisted counter.
	 */
	protected static final int NO_SPACE_EXIT_CODE = 9;

	/**
	 * Long and short limits handed to the logger in the constructor to cap each custom data entry.
	 */
	protected static final int MAX_CUSTOM_DATA_LENGTH = 3500;
	protected static final int MAX_CUSTOM_DATA_SHORT = 500;
	
	/**
	 * Used as the frame dump rate, the default output fps and the frames-per-second factor in the
	 * disk space estimate.
	 */
	public static final float FRAME_RATE = 25f;
	
	public static final float FRAME_RATE_FALLBACK = 25f;

	/**
	 * Sample rate for both the extracted source audio and the extracted music.
	 */
	protected static int SAMPLE_RATE = 16000;

	/**
	 * Only SUCCESS leads to onSuccess in onPostExecute. Every other value leads to onFailure and a
	 * possible error report.
	 */
	protected static enum Result {
		SUCCESS, NOT_ENOUGH_MEMORY, FFMPEG_ERROR, SOX_ERROR, UNKNOWN_ERROR, CODER_ERROR
	}
	
	/**
	 * Called on the main thread from onPostExecute, once per run, with the data objects from
	 * getSuccessData or getFailureData.
	 */
	public interface EditorCallback {
		void onSuccess(String outputPath, boolean notInGallery, Object data);
		void onFailure(Object data);
	}

	/**
	 * Called from the superclass constructor before any subclass fields are initialised, so an
	 * override must not rely on subclass state.
	 */
	protected AcraLogger createLogger() {
		return new AcraLogger("\nCUSTOMDATA_");
	}

	/**
	 * Runs only on success, right before listener.onSuccess.
	 */
	protected void onFinished() {
	}

	/**
	 * When this returns false, no failure report is ever sent. A report of reportedException after
	 * a successful run is not affected.
	 */
	protected boolean shouldReportErrors() {
		return true;
	}

	/**
	 * Matches the phrase case-sensitively. A match sets outOfSpace, which stops onPostExecute from
	 * sending a failure report.
	 */
	protected void checkNoSpaceError(String errorLog) {
		if(errorLog != null && errorLog.contains("No space left on device")) {
			outOfSpace = true;
		}
	}

	protected Object getSuccessData() {
		return null;
	}

	protected Object getFailureData() {
		return null;
	}

	protected String getTag() {
		return TAG;
	}

	/**
	 * Used both for the gallery output name and for the internal fallback file in concatParts.
	 */
	protected String getOutputExtension() {
		return ".mp4";
	}

	protected float getOutputFps() {
		return FRAME_RATE;
	}

	/**
	 * When true, an extra movie is appended after all parts in the concat list, and its conversion
	 * time enters the progress weights.
	 */
	protected boolean usesExtraMovie() {
		return false;
	}

	/**
	 * Fixed name inside the processing temp dir. It is wiped with the rest of that dir at the end
	 * of doInBackground.
	 */
	protected File getAudioFile() {
		return new File(FileLocations.getProcessingTempDir(activity), "audio.wav");
	}

	protected int getExitCode9Count() {
		return getPreferences().getInt(EXIT_CODE_9_COUNT_KEY, 0);
	}

	/**
	 * Seconds of the selected range as computed in doInBackground. mixAudio uses it as the length
	 * the music must cover.
	 */
	protected float getSelectedPartDuration() {
		return selectedPartDuration;
	}

	/**
	 * Compares output pixel area with SD area. For example, 1280x720 (921600) gives 4000, while
	 * 960x540 equals the threshold and gives 2500. estimateNeededSpace treats the value as
	 * kilobits per second.
	 */
	protected int getVideoBitrate() {
		return outputSize.x * outputSize.y > SD_RESOLUTION.x * SD_RESOLUTION.y ? 4000 : 2500;
	}

	protected final Activity activity;
	protected final AcraLogger logger;
	protected final File workDir;

	protected final Point sourceResolution;
	/**
	 * Null until doInBackground fits the source resolution into the SD or HD box.
	 */
	protected Point outputSize;
	protected final int rotation;
	/**
	 * Selects HD_RESOLUTION instead of SD_RESOLUTION as the box passed to fitResolution.
	 */
	protected boolean hdOutput;

	/**
	 * Source timestamps in milliseconds. durationMs is the divisor when converting start and end
	 * to fractions of the movie.
	 */
	protected final int startTimeMs;
	protected final int endTimeMs;
	protected final int durationMs;

	protected float selectedPartDuration;

	/**
	 * concatParts may replace this, first with a public movies file and then with the internal
	 * file, so read it only after processing ends.
	 */
	protected File outputFile;
	protected File thumbFile;
	/**
	 * Set when the output ended up only in internal storage. In that case no thumbnail or media
	 * scan is made, and the flag is passed to onSuccess.
	 */
	protected boolean outputNotInGallery;
	protected EditorCleanupHandler cleanupHandler;

	protected FFmpegManager.Filter filter;

	/**
	 * Set by cancelProcessing. When set, onPostExecute sends no report.
	 */
	protected boolean cancelRequested;

	/**
	 * Keeps the first computed thread count; threadCount itself drops to 1 in the single-thread
	 * fallback.
	 */
	protected int savedThreadCount;
	/**
	 * True during the single-thread retry. Log keys then get a prefix so first-run entries are not
	 * overwritten.
	 */
	protected boolean singleThreadMode;
	/**
	 * lock guards firstError. errorLock guards exitCode9Handled, because several workers can hit
	 * exit code 9 at once.
	 */
	protected final Object lock = new Object();
	protected final Object errorLock = new Object();
	/**
	 * Written by workers, their uncaught exception handlers and the task thread. Any non-SUCCESS
	 * value blocks concat and triggers the fallback.
	 */
	protected Result result = Result.SUCCESS;

	protected boolean outOfSpace = false;
	protected boolean exitCode9Handled = false;

	/**
	 * Seconds of music actually encoded by the latest extractMusic call, taken from its progress
	 * parser. prepareMusic reads it to decide how many copies to join.
	 */
	protected float musicPartLength;

	/**
	 * Only the first recorded error is kept. It is the one sent in a failure report.
	 */
	protected Throwable firstError;

	protected File sourceFile;
	protected boolean extractAudioEnabled;
	/**
	 * Extracted and prepared music, cached so the second mixAudio pass does not extract it again.
	 */
	protected File musicFile;
	protected File extraAudioFile;

	/**
	 * Progress is published as an integer out of this scale, so 0.437 becomes 437 of 1000.
	 */
	protected final int progressScale = 1000;
	/**
	 * Stage weights set by setProgressWeights. Together they sum to 1 - reservedWeight, and the
	 * reserved 0.05 goes to concatProgress.
	 */
	protected float audioWeight;
	protected float videoPartsWeight;
	protected float musicWeight;
	protected float extraMovieWeight;
	protected float reservedWeight = 0.05f;
	/**
	 * Stage progress values, each expected in 0..1 and multiplied by its weight in updateProgress.
	 */
	protected float extraMovieProgress;
	protected float musicProgress;
	protected float concatProgress;

	/**
	 * Maps thread index to the number of part files that thread wrote. An entry is added only when
	 * the thread finishes its batch loop without throwing.
	 */
	protected final Map<Integer, Integer> partCounts = Collections.synchronizedMap(new HashMap<Integer, Integer>());

	/**
	 * audioProgressByThread is filled by the encoding listener from createProgressListener.
	 * videoProgressByThread is filled by the frame dumper's listener. Both are keyed by thread
	 * index.
	 */
	protected final Map<Integer, Float> audioProgressByThread = Collections.synchronizedMap(new HashMap<Integer, Float>());
	protected final Map<Integer, Float> videoProgressByThread = Collections.synchronizedMap(new HashMap<Integer, Float>());

	protected Thread[] workerThreads;
	protected int threadCount = 1;

	/**
	 * Set only when the second, concat-time mixAudio pass throws. onPostExecute reports it even
	 * though the video succeeded.
	 */
	protected Exception reportedException;

	protected EditorCallback listener;

	protected ProgressBar progressBar;

	/**
	 * Convenience form: SD output, no filter, source audio kept and no extra audio.
	 */
	public EditorTask(Activity activity, File sourceFile, int startTimeMs, int endTimeMs, int durationMs, Point sourceResolution, int rotation) {
		this(activity, sourceFile, startTimeMs, endTimeMs, durationMs, sourceResolution, rotation, false, FFmpegManager.Filter.NONE, true, null);
	}

	/**
	 * Wipes the whole processing temp dir and picks timestamped output names, so a task must not
	 * be constructed while another one is still processing.
	 */
	public EditorTask(Activity activity, File sourceFile, int startTimeMs, int endTimeMs, int durationMs, Point sourceResolution, int rotation,
					  boolean hdOutput, FFmpegManager.Filter filter, boolean extractAudioEnabled, File extraAudioFile) {
		logger = createLogger();
		logger.setMaxCustomDataLength(MAX_CUSTOM_DATA_LENGTH, MAX_CUSTOM_DATA_SHORT);

		this.startTimeMs = startTimeMs;
		this.endTimeMs = endTimeMs;
		this.durationMs = durationMs;

		this.activity = activity;
		this.sourceFile = sourceFile;
		this.sourceResolution = sourceResolution;
		this.rotation = rotation;
		this.hdOutput = hdOutput;
		this.filter = filter;
		this.extractAudioEnabled = extractAudioEnabled;
		this.extraAudioFile = extraAudioFile;

		clearWorkDirectory(this.activity);
		workDir = createWorkDir();

		initOutputFiles();

		logMessage("constructor called");
	}

	/**
	 * Creates the public movies dir if needed, then logs whether it exists and is writable, as
	 * diagnostics before concat.
	 */
	private void logPublicMoviesDirectory() {
		File publicMoviesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		if(publicMoviesDirectory != null) {
			publicMoviesDirectory.mkdirs();
			logger.putCustomData(withThreadModePrefix("publicMoviesDirectoryExists"), publicMoviesDirectory.exists());
			logger.putCustomData(withThreadModePrefix("publicMoviesDirectoryCanWrite"), publicMoviesDirectory.canWrite());
		}
	}

	public static void clearWorkDirectory(Context context) {
		deleteRecursively(FileLocations.getProcessingTempDir(context));
	}

	/**
	 * Scans running app processes for one whose name equals the package name, ignoring case. It
	 * returns the last match's pid, or -1 when nothing matches or the list is null.
	 */
	public static int getProcessId(Context context) {
		ActivityManager mgr = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		int procID = -1;
		List<ActivityManager.RunningAppProcessInfo> pids = mgr.getRunningAppProcesses();
		if (null != pids) {
			for (ActivityManager.RunningAppProcessInfo procInfo : pids) {
				if (procInfo.processName.equalsIgnoreCase(context.getPackageName())) {
					procID = procInfo.pid;
				}
			}
		}
		return procID;
	}

	protected SharedPreferences getPreferences() {
		return activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the counter and writes it back plus one with a synchronous commit. Returns whether the
	 * write succeeded.
	 */
	protected boolean incrementExitCode9Count() {
		int cnt = getExitCode9Count();
		return getPreferences().edit().putInt(EXIT_CODE_9_COUNT_KEY, cnt + 1).commit();
	}

	/**
	 * Any throwable while measuring, for example a missing parent dir, leaves the placeholder text
	 * in the log.
	 */
	protected void logSpaceAvailable() {
		String spaceAvailable = "info not available";
		try {
			spaceAvailable = ""+DeviceInfo.getAvailableBytes(outputFile.getParentFile());
		} catch (Throwable e) {}
		logger.putCustomData(withThreadModePrefix("spaceAvailableForOutput"), spaceAvailable);
	}

	public boolean isCancelRequested() {
		return cancelRequested;
	}

	/**
	 * Waits on each thread in order. If a wait is interrupted, it logs and goes on to the next
	 * thread without waiting further for that one.
	 */
	protected void joinWorkerThreads() {
		for (Thread thread : workerThreads) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "Thread interrupted", e);
			}
		}
	}

	/**
	 * Marks the source-audio stage as done. Its weight is musicWeight, even though it measures
	 * audio extraction.
	 */
	protected void completeMusicProgress() {
		musicProgress = 1;
		updateProgress();
	}

	/**
	 * The output video and its thumbnail share one timestamp. The thumbnail is null when no thumbs
	 * dir is available, and callers must cope with that.
	 */
	protected void initOutputFiles() {
		final String timestamp = currentTimestamp();
		outputFile = new File(FileLocations.getAppMoviesDir(activity), VIDEO_PREFIX + timestamp + getOutputExtension());
		File thumbsDir = FileLocations.getThumbsDir(activity);
		thumbFile = thumbsDir != null ? new File(thumbsDir, VIDEO_PREFIX + timestamp + ".jpg") : null;
	}

	/**
	 * Does not stop the AsyncTask itself. It sets flags, disables FFmpegManager globally until
	 * onPostExecute re-enables it, and cleans running FFmpeg files on a separate thread while
	 * holding the runningPids lock.
	 */
	public void cancelProcessing() {
		cancelRequested = true;
		FFmpegManager.disabled = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (FFmpegManager.runningPids) {
					EditorCleanService.cleanEditorFiles(activity, FFmpegManager.runningPids);
					FFmpegManager.clearPids(activity);
				}
			}
		}).start();
	}

	/**
	 * Local time to the second, with dots between time fields so the result can be used in file
	 * names. Two calls within the same second return the same text.
	 */
	public static String currentTimestamp() {
		Date now = new Date();
		return new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss", Locale.US).format(now).replace(':', '.');
	}

	/**
	 * Weighted sum of all stages. Per-thread maps are divided by threadCount, so threads that have
	 * not reported yet count as zero. Workers and the task thread both call this method.
	 */
	protected void updateProgress() {
		float progress = extraMovieWeight * extraMovieProgress;

		progress += (videoPartsWeight * averageProgress(videoProgressByThread, threadCount));

		progress += (audioWeight * averageProgress(audioProgressByThread, threadCount));

		progress += (musicWeight * musicProgress);

		progress += reservedWeight * concatProgress;

		publishProgress((int)(progress * progressScale), progressScale);
	}

	public void setListener(EditorCallback listener) {
		this.listener = listener;
	}

	protected boolean logMessage(String msg) {
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).getLogger().log(getTag() + ": " + msg);
			return true;
		}
		return false;
	}

	/**
	 * Keys logged during the single-thread retry start with singleThread_, so the first run's
	 * values stay visible next to the retry's.
	 */
	protected String withThreadModePrefix(String key) {
		return (singleThreadMode ? "singleThread_" : "") + key;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * Holds the part files and list.txt. Any leftover dir is deleted and then recreated empty.
	 */
	protected File createWorkDir() {
		File tempDir = new File(FileLocations.getProcessingTempDir(activity), "videos");
		deleteRecursively(tempDir);
		tempDir.mkdirs();
		return tempDir;
	}

	protected void prepareStorageLog() {
		logSpaceAvailable();
	}

	/**
	 * Polls once a second and returns as soon as no download is running. After maxSeconds it
	 * continues anyway. An interrupt is ignored but still uses up a second.
	 */
	protected void waitForFFmpegDownload(int maxSeconds) {
		while(FFmpegDownloader.getInstance().isDownloading(activity) && maxSeconds > 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
			maxSeconds--;
		}
	}

	/**
	 * Keeps only the first error. Later calls are ignored, so a report shows the root failure
	 * rather than its consequences.
	 */
	protected void recordError(Throwable error) {
		synchronized (lock) {
			if(firstError == null) {
				firstError = error;
			}
		}
	}

	/**
	 * Adds frame storage, encoded video (bitrate times seconds times 1024/8 bytes), 100000 bytes
	 * per second of audio and 2 MiB for an extra movie, then adds 15%. For example, 10 s at 2500
	 * gives 3200000 bytes of video and 1000000 of audio before frames; the compound multiply
	 * truncates the result back to long.
	 */
	protected long estimateNeededSpace(float totalDuration, boolean useExtraMovie) {
		long neededSpace = (long) (FRAME_RATE * totalDuration * BatchFrameDumper.CHUNK_SIZE_BYTES); // extracted frames
		neededSpace += (long) (getVideoBitrate() * totalDuration * 1024 / 8); // video duration * bitrate
		neededSpace += (long) (100000 * totalDuration); // audio
		neededSpace += useExtraMovie ? 2097152L : 0L;
		neededSpace *= 1.15f; // 15% margin
		return neededSpace;
	}

	@Override
	protected Void doInBackground(Void... params) {
		logMessage("doInBackground started");
		final long startTime = System.nanoTime();

		// Started before any work and cancelled in the finally block, so it stops whether
		// processing succeeds, fails or throws.
		cleanupHandler = new EditorCleanupHandler(activity.getApplicationContext(), getProcessId(activity));
		cleanupHandler.startChecks();

		try {
			prepareStorageLog();

			// Fractions are clamped to 0..1, and the end is never below the start. For example,
			// start 2000, end 7000, duration 10000 gives 0.2 and 0.7, so 0.5 times 10 s makes
			// selectedPartDuration 5 s.
			float startPerc = Math.max(0, Math.min(1, startTimeMs / (float) durationMs));
			float endPerc = Math.max(startPerc, Math.min(1, endTimeMs / (float) durationMs));
			logger.putCustomData(withThreadModePrefix("startPerc"), startPerc);
			logger.putCustomData(withThreadModePrefix("endPerc"), endPerc);

			float movieDuration = durationMs / 1000.0f;
			logger.putCustomData(withThreadModePrefix("movieDuration"), movieDuration);

			selectedPartDuration = (endPerc - startPerc) * movieDuration;
			logger.putCustomData(withThreadModePrefix("selectedPartDuration"), selectedPartDuration);

			waitForFFmpegDownload(30);

			// If installation fails, the run ends with FFMPEG_ERROR. The finally block and the
			// temp dir wipe below still run.
			FFmpegResult installResult = FFmpegManager.installFFmpeg(activity);
			logger.putCustomData(withThreadModePrefix("installInfo"), installResult);
			if (installResult != FFmpegResult.SUCCESS) {
				Log.e("install", "" + installResult);
				result = Result.FFMPEG_ERROR;
				return null;
			}

			outputSize = fitResolution(sourceResolution, hdOutput ? HD_RESOLUTION : SD_RESOLUTION);

			logger.putCustomData(withThreadModePrefix("sourceResolution"), "width=" + sourceResolution.x + ", height=" + sourceResolution.y + ", rotation=" + rotation);
			logger.putCustomData(withThreadModePrefix("outputResolution"), "width=" + outputSize.x + ", height=" + outputSize.y);

			final boolean useExtraMovie = usesExtraMovie();

			// Reuses a converted extra movie when one is valid for this resolution and rotation.
			// Null means processParts must create it, which is why the progress weights then
			// include a conversion stage.
			File extraMovie = useExtraMovie ? getConvertedMovie(outputSize, rotation) : null;

			logger.putCustomData(withThreadModePrefix("getConvertedExtraMovie"), extraMovie);

			setProgressWeights(movieDuration * (endPerc - startPerc), useExtraMovie && extraMovie == null);

			processParts(movieDuration, startPerc, endPerc, selectedPartDuration, outputSize, rotation, extraMovie);

			// Receives the result as left by the workers, the fallback and concat. Failure deletes
			// outputFile.
			finishOutput(result);

			publishProgress(progressScale, progressScale);
		} catch (Throwable t) {
			logger.putCustomData(withThreadModePrefix("doInBackgroundThrowable"), stackTraceToString(t));
			result = Result.UNKNOWN_ERROR;
			Log.e(TAG, "Exception caught in method doInBackground", t);
			recordError(t);
		} finally {
			cleanupHandler.cancelChecks();
		}

		Log.i(TAG, "processing time=" + (System.nanoTime() - startTime) / 1000000 + " ms");
		// Removes frames, audio, music and list files. The output file is kept.
		clearWorkDirectory(activity);

		logMessage("doInBackground ended");
		return null;
	}

	protected void processParts(float movieDuration, float startPerc, float endPerc, float selectedDuration, Point outputSize, int rotation, File extraMovie) {

		logger.putCustomData(withThreadModePrefix("filter"), filter == null ? "null" : filter.name());
		// The zero-duration repair runs only on API 26 and later. It tries several sources in
		// order and stops improving once a value reaches 1 ms.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(selectedDuration < 0.001f) {
				// When the whole movie is selected, the movie duration itself is the selected
				// duration.
				if(startPerc == 0 && endPerc == 1) {
					logger.putCustomData(withThreadModePrefix("applyTransformation_durationBug0"), "Setting movieSelectedPartDuration from " + selectedDuration + " to movieDuration="+movieDuration);
					selectedDuration = movieDuration;
				}
				if(selectedDuration < 0.001f) {
					logger.putCustomData(withThreadModePrefix("applyTransformation_durationBug1"), "movieDuration=" + movieDuration + ", startPerc=" + startPerc + ", endPerc=" + endPerc
							+ ", movieSelectedPartDuration=" + selectedDuration +
							", durationMs=" + durationMs + ", startTimeMs=" + startTimeMs + ", endTimeMs="+endTimeMs);
					selectedDuration = (endTimeMs - startTimeMs) / 1000f;
				}
				if(movieDuration < 0.001f) {
					// Infers the movie length from the end time and its fraction; for example,
					// endTimeMs 8000 at endPerc 0.8 gives 10 s.
					movieDuration = endTimeMs / 1000f / endPerc;
				}
				if(selectedDuration < 0.001f || movieDuration < 0.001f) {
					logger.putCustomData(withThreadModePrefix("applyTransformation_durationBug2"), "movieSelectedPartDuration" + selectedDuration + ", movieDuration=" + movieDuration);

					// fallback - find out duration
					FFmpegOutput out = FFmpegManager.probeMedia(activity, sourceFile.getAbsolutePath());
					logger.putCustomData(withThreadModePrefix("applyTransformation_durationBug3"), out);
					// As a last resort, the probed duration replaces both values, scaled by the
					// selected fraction. The result is used only when the probe returned a
					// resolution and a duration.
					if(out.getResult() == FFmpegResult.SUCCESS) {
						VideoInfo data = (VideoInfo) out.getData();
						if (data != null && data.resolution != null && data.duration != null) {
							movieDuration = data.duration;
							selectedDuration = data.duration * (endPerc - startPerc);
						}
					}
				}
			}
		}

		final boolean useExtraMovie = usesExtraMovie();

		// The extra movie conversion adds to the space estimate only when no cached movie was
		// found.
		threadCount = calculateThreadCount(selectedDuration, useExtraMovie && extraMovie == null);
		savedThreadCount = threadCount;
		logger.putCustomData(withThreadModePrefix("threadsNum"), threadCount);

		workerThreads = new Thread[threadCount];

		// Workers start before audio extraction and the extra movie, so frame dumping runs in
		// parallel with this thread's work.
		startWorkerThreads(startPerc, endPerc, outputSize, movieDuration);

		final long audioStart = System.nanoTime();
		// The audio start in seconds is the start fraction times the movie length, for example 0.2
		// × 10 = 2 s.
		File audio = extractAudio(sourceFile.getAbsolutePath(), startPerc * movieDuration, selectedDuration);
		// First attempt runs while the workers are still dumping frames. A null here is retried
		// after join with concat=true. Without the movie's audio (off, or none) the music alone is used.
		File mixedAudio = mixAudio(audio, false);
		Log.e("time", "audioTime=" + (System.nanoTime() - audioStart) / 1000000);

		// Built on this thread while the workers run. Its progress stage is forced to 1 once it
		// returns.
		if (useExtraMovie) {
			final long extraMovieStart = System.nanoTime();
			if (extraMovie == null) {
				extraMovie = createExtraMovie(outputSize, rotation);
				logger.putCustomData(withThreadModePrefix("convertExtraMovie"), extraMovie);
				extraMovieProgress = 1;
				updateProgress();
			}
			Log.e("time", "extraMovieTime=" + (System.nanoTime() - extraMovieStart) / 1000000);
		}

		joinWorkerThreads();

		// Only a failed multi-thread run is retried. All per-run state is reset, including fresh
		// output names. The already extracted audio and mixedAudio are kept, and a failing
		// single-thread run is not retried.
		if (result != Result.SUCCESS && threadCount > 1) {
			singleThreadMode = true;
			threadCount = 1;
			workerThreads = new Thread[threadCount];
			partCounts.clear();
			audioProgressByThread.clear();
			videoProgressByThread.clear();
			outputNotInGallery = false;
			initOutputFiles();
			outOfSpace = false;
			exitCode9Handled = false;
			firstError = null;
			result = Result.SUCCESS;
			logger.putCustomData(withThreadModePrefix("singleThreadFallback"), "true");
			Log.i(TAG, "singleThreadFallback");
			startWorkerThreads(startPerc, endPerc, outputSize, movieDuration);
			joinWorkerThreads();
		}

		// The parts are joined only when workers, or the retry, left result at SUCCESS.
		if(result == Result.SUCCESS) {
			if(mixedAudio == null) {
				final long secondMixStart = System.nanoTime();
				mixedAudio = mixAudio(audio, true);
				Log.e("time", "secondMixTime=" + (System.nanoTime() - secondMixStart) / 1000000);
			}

			// Null means writing the list failed, which has already set UNKNOWN_ERROR, so concat
			// is skipped.
			File list = createPartsListFile(useExtraMovie ? extraMovie : null);
			if (list != null) {
				final long concatStart = System.nanoTime();
				concatParts(list, mixedAudio, rotation);
				Log.e("time", "concatTime=" + (System.nanoTime() - concatStart) / 1000000);
				// Part files are deleted after concat whether or not it succeeded.
				deleteRecursively(workDir);
				list.delete();
			}
		}
	}

	protected void onBatchReady(BatchFrameDumper.BatchResult batch, int threadIndex, int partCount, float threadDuration) {
		// nothing to do
	}

	protected void onBatchDumped(BatchFrameDumper.BatchResult batch) {
		// nothing to do
	}

	/**
	 * Returning true marks the error as handled. The worker then ends without changing result, and
	 * a RuntimeException is not rethrown.
	 */
	protected boolean onPartError(Exception e, int threadIndex, float start, float duration, float startPerc, float endPerc, Point outputResolution, float movieDuration) {
		// nothing to do by default
		return false;
	}

	/**
	 * The default passes the file through unchanged. mixAudio treats a returned file that does not
	 * exist as having no source audio.
	 */
	protected File applySoxFilter(File audioFile) throws SoxException, AudioException {
		return audioFile;
	}

	/**
	 * Returns the audio track for concat, or null for a silent video. With source audio only, it
	 * returns that audio. With music only, it returns the music (on the concat pass). With both,
	 * it mixes them into mixedAudio.wav. A failed mix also yields null.
	 */
	protected File mixAudio(File tempAudioFile, boolean concat) {
		try {
			if(!extractAudioEnabled && extraAudioFile == null) {
				return null;
			}

			// Music is extracted once and cached. A throw here leaves musicFile null, so the
			// second pass tries again.
			if(extraAudioFile != null && musicFile == null) {
				musicFile = extractMusicWithFallback(extraAudioFile, getSelectedPartDuration());
			}

			File audioToProcess = null;

			if(extractAudioEnabled) {
				audioToProcess = applySoxFilter(tempAudioFile);
				if (audioToProcess != null && !audioToProcess.exists()) {
					audioToProcess = null;
				}
				// On the early pass, missing source audio returns null, so processParts retries
				// after join with concat=true. That retry can fall back to music alone.
				if(!concat && audioToProcess == null) {
					return null;
				}
			}

			if(audioToProcess == null && musicFile == null) {
				return null;
			} else if(audioToProcess != null && musicFile == null) {
				return audioToProcess;
			} else if(audioToProcess == null && musicFile != null) {
				return musicFile;
			} else {
				File mixedAudio = new File(FileLocations.getProcessingTempDir(activity), "mixedAudio.wav");
				FFmpegOutput out = FFmpegManager.mixAudio(activity, audioToProcess, musicFile, mixedAudio.getAbsolutePath(), null);
				Log.i("mixAudio", "mixAudio="+out.getResult()+", time="+out.runningTime*1000);
				logger.putCustomData(withThreadModePrefix("mixAudio"), out);

				if(out.getResult() == FFmpegResult.SUCCESS) {
					return mixedAudio;
				}
			}
		} catch(Exception e) {
			if(concat) {
				reportedException = e;
			}
		}
		return null;
	}

	/**
	 * On an AudioException, retries once from a temp copy if the source is at most 20 MiB
	 * (20971520 bytes). Otherwise, or if the copy or retry fails, it rethrows the first exception.
	 */
	protected File extractMusicWithFallback(File sourceMusicFile, float dur) {
		final String logKey = "extractMusic";
		if(sourceMusicFile == null) {
			return null;
		}
		File extractedMusic;
		try {
			extractedMusic = extractMusic(sourceMusicFile, dur, logKey);
		} catch (AudioException e) { // retry with a copy of the file
			final long maxMp4Size = 20 * 1024 * 1024; // 20MB
			if(sourceMusicFile.length() > maxMp4Size) {
				throw e;
			}
			final File tempCopy = new File(FileLocations.getProcessingTempDir(activity), "copiedMusicFile.mp4");
			try {
				copyFile(sourceMusicFile, tempCopy);
				extractedMusic = extractMusic(tempCopy, dur, logKey + "Copied");
			} catch (Exception copyException) {
				throw e; // if the retry fails, just throw the initial exception
			} finally {
				// The copy is removed even when the retry succeeded, because extraction wrote its
				// own wav file.
				tempCopy.delete();
			}
		}

		// Replaces the raw extract with the looped version. When prepareMusic returns null (too
		// short to use), the extract is deleted and null is returned.
		if(extractedMusic != null) {
			File preparedMusic = prepareMusic(extractedMusic, dur);
			if(preparedMusic != extractedMusic) {
				extractedMusic.delete();
			}
			extractedMusic = preparedMusic;
		}
		return extractedMusic;
	}

	/**
	 * Encodes the music from 0 for up to dur seconds into a fixed wav path, overwriting any
	 * earlier one. The progress parser records in musicPartLength how many seconds were produced,
	 * which is less than dur for a shorter track.
	 */
	protected File extractMusic(File music, float dur, String logKey) {
		File extractedMusic = new File(FileLocations.getProcessingTempDir(activity), "extractedMusic.wav");
		FFmpegOutput extractMusicOut = FFmpegManager.encodeAudio(activity, music.getAbsolutePath(), 0, dur, extractedMusic.getAbsolutePath(), SAMPLE_RATE, FFmpegManager.createProgressParser(new FFmpegManager.ProgressListener() {
			@Override
			public void onProgress(float currentDuration, float lastDuration) {
				musicPartLength = currentDuration;
			}
		}));
		Log.i(logKey, "extractMusicResult="+extractMusicOut.getResult()+", time="+extractMusicOut.runningTime*1000);
		logger.putCustomData(withThreadModePrefix(logKey), extractMusicOut);
		if(extractMusicOut.getResult() != FFmpegResult.SUCCESS) {
			Log.e(logKey, "extractMusicError, log="+extractMusicOut.log);
			throw new AudioException("Music extraction failed with exitCode="+extractMusicOut.exitCode);
		}
		return extractedMusic;
	}

	/**
	 * Returns null on any throwable instead of propagating, and logs the stack trace. A null
	 * thumbFile ends up here too.
	 */
	protected Boolean createThumbSafely(File videoFile, File thumbFile) {
		try {
			return createThumbnail(videoFile, thumbFile);
		} catch (Throwable e) {
			Log.d("EditorTask", "cannot create thumb for video: " + e);
			logger.putCustomData(withThreadModePrefix("createThumb"), stackTraceToString(e));
			return null;
		}
	}

	@SuppressLint("ResourceType")
	protected boolean copyDefaultThumb(File thumbFile) {
		boolean okay = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = activity.getResources().openRawResource(R.drawable.default_thumb);
			out = new FileOutputStream(thumbFile);

			byte[] buff = new byte[10 * 1024];
			int read = 0;

			while((read = in.read(buff)) > 0) {
				out.write(buff, 0, read);
			}
			okay = true;
		} catch(Exception e) {
			Log.e(TAG, "Exception while creating default thumb", e);
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch(Exception e) {}
			}
			if(out != null) {
				try {
					out.close();
				} catch(Exception e) {}
			}
		}
		return okay;
	}

	/**
	 * On success outside internal storage, creates a thumbnail, falling back to the default image,
	 * and asks the media scanner to index the output. Any non-success deletes the output.
	 */
	protected void finishOutput(Result finishResult) {
		if(finishResult == Result.SUCCESS) {
			if(!outputNotInGallery) {
				Boolean thumbCreated = createThumbSafely(outputFile, thumbFile);
				if(thumbCreated == null || !thumbCreated) {
					copyDefaultThumb(thumbFile);
				}
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(outputFile));
				activity.sendBroadcast(intent);
			}
		} else {
			outputFile.delete();
		}
	}

	protected void handleDumperError(BatchFrameDumper.FFmpegException e) {
		handleFFmpegResult(e.executionInfo);
		recordError(e);
	}

	/**
	 * Only the first exit code 9 per run increments the persisted counter. The check and set
	 * happen under errorLock because several workers can fail together.
	 */
	protected void handleFFmpegResult(FFmpegOutput output) {
		if(output.exitCode == NO_SPACE_EXIT_CODE) {
			synchronized (errorLock) {
				if(!exitCode9Handled) {
					exitCode9Handled = true;
					incrementExitCode9Count();
				}
			}
		}
	}

	/**
	 * One line in FFmpeg's concat-list format, with the path in single quotes.
	 */
	protected String toConcatLine(String filePath) {
		return "file '" + filePath + "'\n";
	}

	/**
	 * Loops a short music part to cover musicLength. For 30 s wanted and 12 s extracted, it writes
	 * 3 copies (ceil 2.5) and joins them into 36 s, which concat's shortest flag then trims. Under
	 * 0.1 s extracted gives null, and within 0.1 s of the target it is returned as is.
	 */
	protected File prepareMusic(File musicPart, float musicLength) {
		if(musicPartLength < 0.1f) {
			return null;
		} else if(musicLength - musicPartLength < 0.1f) {
			return musicPart;
		}

		int numberOfParts = (int) Math.ceil(musicLength / musicPartLength);
		File listFile = createMusicListFile(FileLocations.getProcessingTempDir(activity), musicPart, numberOfParts);
		if(listFile != null) {
			File outputMusic = new File(FileLocations.getProcessingTempDir(activity), "preparedMusic.wav");
			FFmpegOutput concatResult = FFmpegManager.concatFiles(activity, listFile, outputMusic.getAbsolutePath(), null);
			Log.i("test", "prepareExtractedMusic log="+concatResult.log);
			Log.i("prepareExtractedMusic", "result="+concatResult.getResult()+", time="+concatResult.runningTime*1000+" ms");
			logger.putCustomData(withThreadModePrefix("prepareExtractedMusic"), concatResult);
			listFile.delete();
			if(concatResult.getResult() == FFmpegResult.SUCCESS) {
				return outputMusic;
			} else {
				throw new AudioException("Music concat failed with exitCode="+concatResult.exitCode);
			}
		} else {
			throw new AudioException("Create music list file failed");
		}
	}

	/**
	 * Writes the same part path numberOfParts times. An IOException returns null, which
	 * prepareMusic turns into an AudioException.
	 */
	protected File createMusicListFile(File dir, File musicPart, int numberOfParts) {
		File list = new File(dir, "musicList.txt");
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(list));
			for (int i = 0; i < numberOfParts; i++) {
				writer.write(toConcatLine(musicPart.getAbsolutePath()));
			}
			writer.flush();
		} catch (IOException e) {
			Log.e(TAG, "making music list file has failed", e);
			logger.putCustomData(withThreadModePrefix("createPrepareMusicListFile"), stackTraceToString(e));
			return null;
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
			}
		}
		return list;
	}

	/**
	 * Deletes children before their directory, because a directory must be empty to delete. A
	 * missing path just makes the final delete return false.
	 */
	protected static void deleteRecursively(File path) {
		if(path.isDirectory()) {
			for(File file : path.listFiles()) {
				deleteRecursively(file);
			}
		}
		path.delete();
	}

	protected String stackTraceToString(Throwable throwable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Compares long side with long side and short with short, so orientation is kept. It only
	 * scales down. For example, 1080x1920 into 1280x720 gives ratio 0.667 and 720x1280, while
	 * 640x480 gives ratio 1.125 and stays unchanged.
	 */
	protected Point fitResolution(Point input, Point max) {
		Point r = new Point(input);
		float ratioW = (float)Math.max(max.x, max.y) / (float)Math.max(input.x, input.y);
		float ratioH = (float)Math.min(max.x, max.y) / (float)Math.min(input.x, input.y);
		float ratio = Math.min(ratioW, ratioH);
		if(ratio < 1) {
			r.set((int)(input.x * ratio), (int)(input.y * ratio));
		}
		return r;
	}

	protected File getConvertedMovie(Point outputResolution, int rotation) {
		return ExtraMovieCreator.getValidExtraMovie(activity, outputResolution, rotation);
	}

	/**
	 * Feeds conversion progress into the extraMovie stage as it runs.
	 */
	protected File createExtraMovie(Point outputResolution, int rotation) {
		return ExtraMovieCreator.createExtraMovie(activity, outputResolution, rotation, getOutputFps(), getVideoBitrate(), new ExtraMovieCreator.ProgressListener() {
			@Override
			public void onProgress(float progress) {
				extraMovieProgress = progress;
				updateProgress();
			}
		});
	}

	/**
	 * Returns 1 when the space estimate exceeds free internal space or the selection is under 1 s.
	 * Otherwise it uses the core count (2 if unknown), capped at 2 after any past exit code 9 or
	 * for large sources on low-RAM devices, and at 3 overall. For example, 8 cores with no issues
	 * gives 3.
	 */
	protected int calculateThreadCount(float inputDuration, boolean extraVideoConversion) {
		long neededSpace = estimateNeededSpace(inputDuration, extraVideoConversion);
		logger.putCustomData(withThreadModePrefix("neededSpace"), neededSpace);

		long availableSpace = DeviceInfo.getAvailableBytes(FileLocations.getInternalFilesDir(activity));
		logger.putCustomData(withThreadModePrefix("spaceAvailable"), availableSpace);

		int cores = DeviceInfo.getCpuCount();
		logger.putCustomData(withThreadModePrefix("cores"), cores);

		long maxMemory = DeviceInfo.getMaxHeapBytes();
		logger.putCustomData(withThreadModePrefix("maxMemory"), maxMemory);

		long deviceMemory = DeviceInfo.getTotalMemory(activity);
		logger.putCustomData(withThreadModePrefix("deviceMemory"), deviceMemory);

		if (neededSpace > availableSpace || inputDuration < 1) {
			return 1;
		} else {
			cores = cores > 0 ? cores : 2;
			if(getExitCode9Count() > 0) {
				cores = Math.min(cores, 2);
			}

			// more than 1920x1080 with below 1.5GB of RAM
			if(sourceResolution.x * sourceResolution.y > 2073600 && deviceMemory < 1610612736L) {
				cores = Math.min(cores, 2);
			}

			return Math.min(cores, 3);
		}
	}

	/**
	 * Each stage's weight is its share of an estimated cost, scaled by 0.95. For 10 s with no
	 * conversion, frames 5.1, encoding 8.4 and music 1.5 total 15, giving weights 0.323, 0.532 and
	 * 0.095.
	 */
	protected void setProgressWeights(float selectedDuration, boolean extraVideoConversion) {
		float extraMovieDuration = 2;
		float framesDuration = selectedDuration * 0.51f;
		float partsOutputDuration = selectedDuration * 0.84000003f;
		float music = selectedDuration * 0.15f;

		float extraMovie = extraVideoConversion ? extraMovieDuration : 0;

		float completeDuration = extraMovie + framesDuration + partsOutputDuration + music;

		float framesWeight = framesDuration / completeDuration;
		videoPartsWeight = framesWeight * (1 - reservedWeight);
		audioWeight = (partsOutputDuration / completeDuration) * (1 - reservedWeight);
		extraMovieWeight = (extraMovie / completeDuration) * (1 - reservedWeight);
		musicWeight = (music / completeDuration) * (1 - reservedWeight);
	}

	/**
	 * Divides by the entries present, unlike the overload that updateProgress uses, which divides
	 * by threadCount.
	 */
	protected float averageProgress(Map<Integer, Float> map) {
		return averageProgress(map, map.size());
	}

	/**
	 * Iterating a synchronized map's values requires holding the map's own lock, so workers cannot
	 * modify it mid-sum.
	 */
	protected float averageProgress(Map<Integer, Float> map, int count) {
		synchronized (map) {
			float progress = 0.0f;
			Collection<Float> values = map.values();
			for (Float value : values) {
				progress += value;
			}
			return progress / (float) count;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if(progressBar != null) {
			int progress = (int)(((float)values[0] / (float)values[1]) * (float)progressBar.getMax());
			progressBar.setProgress(progress);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		Log.d(TAG, "OnPostExecute");
		logMessage("onPostExecute");

		if (this.result == Result.SUCCESS) {
			onFinished();
			if (listener != null) {
				listener.onSuccess(outputFile.getAbsolutePath(), outputNotInGallery, getSuccessData());
			}
			if (!isCancelRequested() && reportedException != null) {
				logger.sendReport(reportedException);
			}
		} else {
			if (listener != null) {
				listener.onFailure(getFailureData());
			}
			if(!isCancelRequested()) {
				boolean isCode9Issue = exitCode9Handled && getExitCode9Count() == 1;
				if(shouldReportErrors() && !outOfSpace && !isCode9Issue) {
					logger.sendReport(firstError);
				}
			}
		}

		// Undoes the global disable set by cancelProcessing so later tasks can run FFmpeg.
		FFmpegManager.disabled = false;
	}

	/**
	 * Splits the selected fraction range evenly. For example, 0.2 to 0.8 over 3 threads gives
	 * 0.2–0.4, 0.4–0.6 and 0.6–0.8. An uncaught exception in a worker sets UNKNOWN_ERROR and
	 * records the error, and the thread still ends so join returns.
	 */
	protected void startWorkerThreads(final float startPerc, final float endPerc, final Point outputSize, final float movieDuration) {
		final float threadDuration = (endPerc - startPerc) / threadCount;
		for (int j = 0; j < threadCount; j++) {
			final float start = startPerc + j * threadDuration;
			final int threadIndex = j;
			workerThreads[j] = new Thread(new Runnable() {
				@Override
				public void run() {
					runPartWorker(threadIndex, start, threadDuration, startPerc, endPerc, outputSize, movieDuration);
				}
			});
			workerThreads[j].setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					Log.e(TAG, "Thread exception", e);
					logger.putCustomData(withThreadModePrefix("extractionThread" + threadIndex),
							"Exception: " + stackTraceToString(e));
					result = Result.UNKNOWN_ERROR;
					recordError(e);
				}
			});
			workerThreads[j].start();
		}
	}

	/**
	 * For each batch of dumped frames, it calls the hooks and encodes the batch into the next part
	 * file. It stops when the dumper returns null, then records the part count. Frames are deleted
	 * on every path.
	 */
	protected void runPartWorker(int threadIndex, float start, float threadDuration, float startPerc, float endPerc, Point outputSize, float movieDuration) {
		BatchFrameDumper dumper = createFrameDumper(threadIndex, start, Math.min(1f, start + threadDuration), movieDuration, outputSize);

		float dumperDuration = dumper.getRangeDuration();
		logger.putCustomData(withThreadModePrefix("allTimeToJoin" + threadIndex), dumperDuration);

		final long partVideoStart = System.nanoTime();
		try {
			int partCount = 0;
			while (true) {
				BatchFrameDumper.BatchResult batch = dumper.startDumping();
				if (batch == null) {
					break;
				}
				logger.putCustomData(withThreadModePrefix("batch" + threadIndex + "_" + partCount), batch.executionInfo);
				onBatchReady(batch, threadIndex, partCount, dumperDuration);

				onBatchDumped(batch);

				FFmpegOutput makeVideo = makeVideoFromFrames(threadIndex, dumperDuration, getBatchPath(batch), getPartFilePath(threadIndex, partCount));
				Log.e("time", "makeVideoTime=" + makeVideo.runningTime * 1000f);

				Log.i("makeVideo", "makeVideoResult=" + makeVideo.getResult());
				logger.putCustomData(withThreadModePrefix("makeVideoFromFrames" + threadIndex + "_" + partCount), makeVideo);
				// The MakeVideoException thrown here is caught by the RuntimeException clause
				// below. If onPartError does not handle it, it is rethrown to the uncaught
				// handler, which changes result from FFMPEG_ERROR to UNKNOWN_ERROR.
				if (makeVideo.getResult() != FFmpegResult.SUCCESS) {
					Log.e("makeVideo", "makeVideo error, log=" + makeVideo.log);
					result = Result.FFMPEG_ERROR;
					checkNoSpaceError(makeVideo.log);
					throw new MakeVideoException(makeVideo.exitCode);
				}

				partCount++;
			}
			partCounts.put(threadIndex, partCount);
		} catch (BatchFrameDumper.FFmpegException e) {
			if(!onPartError(e, threadIndex, start, threadDuration, startPerc, endPerc, outputSize, movieDuration)) {
				String errorName = e.getClass().getName();
				Log.e(TAG, errorName + ", log=" + e.executionInfo.log);
				logger.putCustomData(withThreadModePrefix("extractionThread" + threadIndex),
						errorName + ", batchInfo: " + e.executionInfo);
				handleDumperError(e);
				// Running out of space is recorded as NOT_ENOUGH_MEMORY and sets outOfSpace, which
				// suppresses the failure report.
				if (e instanceof BatchFrameDumper.NotEnoughSpaceException) {
					result = Result.NOT_ENOUGH_MEMORY;
					outOfSpace = true;
				} else {
					result = Result.FFMPEG_ERROR;
				}
			}
		} catch (RuntimeException e) // just in case
		{
			if(!onPartError(e, threadIndex, start, threadDuration, startPerc, endPerc, outputSize, movieDuration)) {
				throw e;
			}
		} finally {
			dumper.deleteFrames();
		}
		Log.e("time", "partVideos" + threadIndex + "Time=" + (System.nanoTime() - partVideoStart) / 1000000);
	}

	protected FFmpegOutput createPartVideo(int threadIndex, float start, float duration, String videoPath, Point outputSize) {
		throw new NotImplementedException();
	}

	protected String getBatchPath(BatchFrameDumper.BatchResult batch) {
		return batch.path;
	}

	/**
	 * Each thread gets its own frames_N dir. The dumper's progress is stored as a done/total
	 * fraction for that thread.
	 */
	protected BatchFrameDumper createFrameDumper(final int threadIndex, float start, float end, float duration, Point outputSize) {
		File framesDir = new File(FileLocations.getProcessingTempDir(activity), "frames_" + threadIndex);
		framesDir.mkdirs();
		BatchFrameDumper frameDumper = new BatchFrameDumper(activity, sourceFile, framesDir, duration);
		frameDumper.setFramesPerSecond(FRAME_RATE);
		frameDumper.setRange(start, end);
		frameDumper.setProgressListener(new BatchFrameDumper.BatchProgressListener() {
			@Override
			public void onProgress(float done, float total) {
				videoProgressByThread.put(threadIndex, done / total);
				updateProgress();
			}
		});
		frameDumper.setFrameSize(outputSize.x, outputSize.y);
		return frameDumper;
	}

	protected FFmpegOutput makeVideoFromFrames(int threadIndex, float duration, String framesDir, String outputVideo) {
		return FFmpegManager.encodeImageSequence(activity, framesDir, 1, null, outputVideo, getOutputFps(), getVideoBitrate(), filter, createProgressListener(threadIndex, duration));
	}

	/**
	 * Adds the seconds encoded since the last report, divided by the thread's range length. This
	 * accumulates across all batches toward 1. For example, a 4 s range with reports at 1 s and 2
	 * s adds 0.25 each time. Only this thread writes its own key.
	 */
	protected FFmpegManager.LogListener createProgressListener(final int threadIndex, final float duration) {
		return FFmpegManager.createProgressParser(new FFmpegManager.ProgressListener() {

			@Override
			public void onProgress(float currentDuration, float lastDuration) {
				float rawProgress = currentDuration - lastDuration;
				Float currentValue = audioProgressByThread.get(threadIndex);
				if (currentValue == null) {
					currentValue = 0.0f;
				}
				audioProgressByThread.put(threadIndex, currentValue + rawProgress / duration);
				updateProgress();
			}
		});
	}

	/**
	 * Absolute path in workDir; for example, thread 1 part 2 gives video_1_2.mp4.
	 */
	protected String getPartFilePath(int threadIndex, int partCount) {
		return new File(workDir, String.format(Locale.US, PART_FILE_FORMAT, threadIndex, partCount)).getAbsolutePath();
	}

	/**
	 * Thread order matches time order because thread j covers the jth slice of the range. The
	 * extra movie goes last. An entry must exist in partCounts for every index below threadCount.
	 */
	protected void writeListEntries(BufferedWriter writer, File extraMovie) throws IOException {
		for (int i = 0; i < threadCount; i++) {
			for (int j = 0; j < partCounts.get(i); j++) {
				writer.write(toConcatLine(getPartFilePath(i, j)));
			}
		}

		if (extraMovie != null) {
			writer.write(toConcatLine(extraMovie.getAbsolutePath()));
		}
	}

	/**
	 * On IOException, marks the task failed and returns null.
	 */
	protected File createPartsListFile(File extraMovie) {
		// Written into workDir. processParts deletes it after concat.
		File list = new File(workDir, "list.txt");
		BufferedWriter writer = null;
		boolean listWritten = true;
		try {
			writer = new BufferedWriter(new FileWriter(list));
			writeListEntries(writer, extraMovie);
			writer.flush();
		} catch (IOException e) {
			Log.e(TAG, "making list file has failed", e);
			logger.putCustomData(withThreadModePrefix("createVideosPartsListFile"), stackTraceToString(e));
			listWritten = false;
			this.result = Result.UNKNOWN_ERROR;
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
			}
		}
		return listWritten ? list : null;
	}

	/**
	 * Returns null when source audio is disabled or extraction fails. Only success marks the audio
	 * stage as complete.
	 */
	protected File extractAudio(String inPath, float audioStart, float audioDuration) {
		if(extractAudioEnabled) {
			File audioFile = getAudioFile();

			FFmpegOutput extractAudioOutput = runAudioExtraction(inPath, audioStart, audioDuration, audioFile);
			Log.i("extractAudio", "extractAudioResult=" + extractAudioOutput.getResult());
			logger.putCustomData(withThreadModePrefix("extractAudio"), extractAudioOutput);
			if (extractAudioOutput.getResult() == FFmpegResult.SUCCESS) {
				completeMusicProgress();
				return audioFile;
			} else {
				Log.e("extractAudio", "extractAudioError, log=" + extractAudioOutput.log);
			}
		}
		return null;
	}

	protected FFmpegOutput runAudioExtraction(String inPath, float audioStart, float audioDuration, File audioFile) {
		return FFmpegManager.encodeAudio(activity, inPath, audioStart, audioDuration, audioFile.getAbsolutePath(), SAMPLE_RATE, createMusicProgressListener(audioDuration));
	}

	/**
	 * Accumulates the seconds encoded across reports. For example, with duration 5, reports at 1 s
	 * and 2.5 s give 0.2 and then 0.5.
	 */
	protected FFmpegManager.LogListener createMusicProgressListener(final float duration) {
		return FFmpegManager.createProgressParser(new FFmpegManager.ProgressListener() {
			private float sum = 0;

			@Override
			public void onProgress(float currentDuration, float lastDuration) {
				sum = sum + currentDuration - lastDuration;
				musicProgress = sum / duration;
				updateProgress();
			}
		});
	}

	/**
	 * Tries concat straight into outputFile first. If that fails, it concats into an internal file
	 * and copies it to outputFile, then to an app-named file in the public movies dir. If both
	 * copies fail, it keeps the internal file, makes it world-readable and flags it as not in the
	 * gallery. Returns true only when a copy or the direct concat succeeded.
	 */
	protected boolean concatParts(File list, File audioFile, int rotation) {
		logger.putCustomData(withThreadModePrefix("concatOutputParentExists"), outputFile.getParentFile().exists());
		logger.putCustomData(withThreadModePrefix("concatOutputParentCanWrite"), outputFile.getParentFile().canWrite());
		logger.putCustomData(withThreadModePrefix("concatExternalStorageState"), Environment.getExternalStorageState());
		logPublicMoviesDirectory();

		// A failure here only logs and does not touch result, because a later attempt may still
		// succeed.
		FFmpegOutput concatResult = runConcat(list, audioFile, outputFile, rotation, "concatInfo", false);
		if(concatResult.getResult() == FFmpegResult.SUCCESS) {
			return true;
		}

		File internalOutputFile = FileLocations.getVideoFile(activity, getOutputExtension());
		// Removes any leftover from an earlier run before writing there.
		internalOutputFile.delete();

		concatResult = runConcat(list, audioFile, internalOutputFile, rotation, "internalConcatInfo", true);
		if(concatResult.getResult() == FFmpegResult.SUCCESS) {
			try {
				copyFile(internalOutputFile, outputFile);
				internalOutputFile.delete();
				return true;
			} catch (IOException e) {
				Log.e("internalConcat", "Copying to gallery has failed", e);
			}
			outputFile.delete();
            String timestamp = currentTimestamp();
            String appName = ((VideoLibraryApp)activity.getApplication()).getShareAppName();
            // The new name uses the app's share name and a fresh timestamp, and the thumbnail name
            // follows it.
            outputFile = new File(FileLocations.getPublicMoviesDir(), appName + "_" + timestamp + getOutputExtension());
			File thumbsDir = FileLocations.getThumbsDir(activity);
			thumbFile = thumbsDir != null ? new File(thumbsDir, appName + "_" + timestamp + ".jpg") : null;
			try {
				copyFile(internalOutputFile, outputFile);
				internalOutputFile.delete();
				return true;
			} catch (IOException e) {
				Log.e("internalConcat", "Copying to public movies directory has failed", e);
			}
			outputFile.delete();
			outputFile = internalOutputFile;
			// World-readable so other apps can open a file stored in internal storage. The run
			// still counts as SUCCESS.
			outputFile.setReadable(true, false);
			outputNotInGallery = true;
		} else {
        	internalOutputFile.delete();
		}
		
		return false;
	}

	/**
	 * With concatException true, failure sets FFMPEG_ERROR, checks for no space and records a
	 * ConcatException. With false, it only logs.
	 */
	protected FFmpegOutput runConcat(File list, File music, File destination, int rotation, String logKey, boolean concatException) {
		FFmpegOutput concatResult = ffmpegConcat(list, music, destination, rotation);
		Log.i(logKey, "concatResult=" + concatResult.getResult());
		logger.putCustomData(withThreadModePrefix(logKey), concatResult);
		if (concatResult.getResult() != FFmpegResult.SUCCESS) {
			Log.e(logKey, "concat error, log=" + concatResult.log);
			if(concatException) {
				result = Result.FFMPEG_ERROR;
				checkNoSpaceError(concatResult.log);
				recordError(new ConcatException(concatResult.exitCode));
			}
		}
		return concatResult;
	}

	protected FFmpegOutput ffmpegConcat(File list, File music, File destination, int rotation) {
		// The -shortest flag follows the cached musicFile, not the audio file passed in. With music
		// but no source audio, music is still set to musicFile.
		boolean shortest = musicFile != null;
		return FFmpegManager.concatVideos(activity, list, music, rotation, shortest, destination.getAbsolutePath(), null);
	}

	/**
	 * Copies with a single transferTo. A short transfer throws NoSpaceLeftException, but since
	 * that is an IOException it passes through the catch below unchanged. Only an IOException
	 * whose message mentions no space left is wrapped. If opening fails, the null streams' close
	 * calls throw inside their own catches.
	 */
	protected void copyFile(File sourceFile, File destinationFile) throws NoSpaceLeftException, IOException {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(sourceFile);
			
			destinationFile.getParentFile().mkdirs();
			fos = new FileOutputStream(destinationFile);
			
			FileChannel channelInput = fis.getChannel();
			FileChannel channelOutput = fos.getChannel();
			long fileSize = channelInput.size();
			long transferredSize = channelInput.transferTo(0, fileSize, channelOutput);
			
			if(fileSize != transferredSize) {
				throw new NoSpaceLeftException("File not copied properly: input size is " + fileSize + " bytes, while output size is " + transferredSize + " bytes.");
			}
		} catch(IOException e) {
			String errorMessage = e.getMessage() != null ? e.getMessage() : "";
			if(errorMessage.toLowerCase(Locale.US).contains("no space left on device")) {
				throw new NoSpaceLeftException(e);
			} else {
				throw e;
			}
		} finally {
			try {
				fis.close();
			} catch(Exception e) {}
			try {
				fos.close();
			} catch(Exception e) {}
		}
	}

	/**
	 * Signals a copy that stopped short or hit a full device.
	 */
	protected static class NoSpaceLeftException extends IOException {
		private static final long serialVersionUID = 1L;

		public NoSpaceLeftException(String message) {
			super(message);
		}

		public NoSpaceLeftException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Thrown by a worker when encoding a batch into a part file fails. It carries FFmpeg's exit
	 * code.
	 */
	protected static class MakeVideoException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public MakeVideoException(int exitCode) {
			super("ExitCode=" + exitCode);
		}

	}

	/**
	 * Recorded as the error for a failed internal concat, not thrown.
	 */
	protected static class ConcatException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public ConcatException(int exitCode) {
			super("ExitCode=" + exitCode);
		}

	}

	/**
	 * Thrown by music extraction and looping. mixAudio catches it.
	 */
	protected static class AudioException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public AudioException(String message) {
			super(message);
		}

		public AudioException(Throwable throwable) {
			super(throwable);
		}

	}

	/**
	 * The exception type applySoxFilter is declared to throw.
	 */
	protected static class SoxException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public SoxException(String message) {
			super(message);
		}

		public SoxException(Throwable throwable) {
			super(throwable);
		}

	}

	/**
	 * Decodes one frame and returns its bitmap's width and height. The context argument is not
	 * read.
	 */
	private static Point readVideoSize(Context context, String inputVideo) throws IOException {
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		metaRetriever.setDataSource(inputVideo);
		
		Bitmap image = metaRetriever.getFrameAtTime();	
		
		int height = image.getHeight();
		int width = image.getWidth();
		
		image.recycle();
		metaRetriever.release();
		return new Point(width, height);
	}

	/**
	 * Writes a frame from the video as a JPEG at quality 90 and returns the compress result. Any
	 * error propagates to the caller, and the retriever and stream are released in every case.
	 */
	public static Boolean createThumbnail(File videoFile, File thumbFile) throws Throwable {
		Boolean result = null;
		FileOutputStream targetStream = null;
		MediaMetadataRetriever metaRetriever = null;
		try
		{
		    targetStream = new FileOutputStream(thumbFile);
		    metaRetriever = new MediaMetadataRetriever();
			metaRetriever.setDataSource(videoFile.getAbsolutePath());
			Bitmap image = metaRetriever.getFrameAtTime();	
			if(!thumbFile.exists()) {
				thumbFile.createNewFile();
			}
			result = image.compress(Bitmap.CompressFormat.JPEG, 90, targetStream);
			image.recycle();
		} catch (Throwable t) {
			throw t;
		}
		finally
	    {
	        if (metaRetriever != null) {
	        	try {
	        		metaRetriever.release();
	        	}
	        	catch (IOException e1) {}
	        }
	        if (targetStream !=null) {
	        	try {
	        		targetStream.close();
	        	}
	        	catch (IOException e1) {}
	        }
	    }

		return result;
	}
}
