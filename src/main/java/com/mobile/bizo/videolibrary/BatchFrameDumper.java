package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.mobile.bizo.videolibrary.FFmpegManager.FFmpegOutput;
import com.mobile.bizo.videolibrary.FFmpegManager.FFmpegResult;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Splits whole range of video frames to smaller parts (batches) that can be dumped into memory card.
 */
public class BatchFrameDumper {
	private final Context context;
	/**
	 * Target directory for frames; the constructor empties it and deleteFrames() removes it.
	 */
	private final File framesDir;
	private final File videoFile;
	private final float videoDuration;
	private final boolean noAutorotate;
	
	/**
	 * Frames are numbered from 1 with Locale.US digits, e.g. frame1.jpg, frame2.jpg;
	 * hasDecodableFrame and BatchResult rely on this numbering.
	 */
	public static final String FRAME_NAME_PATTERN = "frame%d.jpg";
	
	/** Set once dumping has started; setters are unavailable afterwards */
	private boolean firstFramesDumped = false;
	/** Frames per second to dump */
	private float framesPerSecond = 25f;
	/** Estimated size of single dumped frame */
	public static final long CHUNK_SIZE_BYTES = 100 * 1024; // 100kb
	
	private static final float DEFAULT_MIN_BATCH_SECONDS = 3.0f;
	
	/** Current batch duration taking into account frames per seconds and free space */
	private float batchDuration = DEFAULT_MIN_BATCH_SECONDS;
	private float startPosition = 0f;
	private float endPosition;
	/** length of dumped range in seconds (duration of whole video range - single call of dumpFrames might dump few batches) */
	private float rangeDuration;
	
	/** Duration already dumped, reported to the progress listener */
	private float dumpedDuration = 0f;
	
	/** Receives progress of dumping the set range */
	public static interface BatchProgressListener {
		public void onProgress(float processedDuration, float rangeDuration);
	}
	private BatchProgressListener progressListener;
	
	private int frameWidth = -1;
	private int frameHeight = -1;
	
	public static interface BatchDurationCalculator {
		public float calculate(long availableSpace, long chunkSize, float framesPerSecond, float videoDuration);
	}
	/** Optional strategy for choosing the batch duration */
	private BatchDurationCalculator durationCalculator;
	
	public BatchFrameDumper(Context context, File videoFile) {
		this(context, videoFile, null);
	}
	
	/**
	 * See {@link #BatchFrameDumper(Context, File, File, float)}.
	 * videoDuration is read automatically with MediaMetadataRetriever
	 */
	public BatchFrameDumper(Context context, File videoFile, File framesDir) {
		this(context, videoFile, framesDir, -1f);
	}
	
	/**
	 * @param framesDir directory to store dumped frames. If null directory will be created and deleted after {@link #deleteFrames()} is called
	 * @param videoDuration duration in seconds; read from the video when not positive
	 */
	public BatchFrameDumper(Context context, File videoFile, File framesDir, float videoDuration) {
		this.context = context;
		this.videoFile = videoFile;
		// The negated test also catches NaN, which a plain "videoDuration <= 0" would let through.
		if(!(videoDuration > 0)) {
			videoDuration = readVideoDuration();
		}
		this.videoDuration = videoDuration;
		this.noAutorotate = FFmpegManager.isNoAutorotateSupported(context);

		if(framesDir != null) {
			if(!framesDir.exists() || !framesDir.isDirectory()) {
				throw new IllegalArgumentException("FramesDir does not exist or is not a directory");
			}
			this.framesDir = framesDir;
		} else {
			this.framesDir = createFramesDir();
		}
		// Deletes every file already in the directory, including one the caller passed in, so only
		// this dumper's frames are counted.
		clearFramesDir();
	}
	
	public void setFramesPerSecond(float framesPerSecond) {
		checkNotStarted();
		this.framesPerSecond = framesPerSecond;
	}

	public void setFrameSize(int width, int height) {
		checkNotStarted();
		this.frameWidth = width;
		this.frameHeight = height;
	}
	
	private File createFramesDir() {
		String dirName;
		// dotIndex > 0 keeps names that start with a dot whole; "clip.mp4" gives the directory
		// "clip".
		int dotIndex = videoFile.getName().lastIndexOf(".");
		if(dotIndex > 0) {
			dirName = videoFile.getName().substring(0, dotIndex);
		} else {
			dirName = videoFile.getName();
		}
		
		File framesDir = new File(context.getFilesDir(), dirName);
		framesDir.mkdirs();
		return framesDir;
	}
	
	private void clearFramesDir() {
		File[] files = framesDir != null ? framesDir.listFiles() : null;
		if(files != null) {
			for(File f : files) {
				f.delete();
			}
		}
	}
	
	/**
	 * It is necessary to call this method to start dumping batches.
	 * @param startPerc 0 - 1
	 * @param endPerc 0 - 1
	 * @throws IllegalStateException
	 */
	public void setRange(float startPerc, float endPerc) {
		checkNotStarted();
		// endPerc below 0 is also rejected, because startPerc is at least 0 and so would exceed
		// it.
		if(startPerc < 0 || endPerc > 1 || startPerc > endPerc) {
			throw new IllegalArgumentException("Wrong startPerc or endPerc. It should be 0 <= startPerc <= endPerc <= 1f");
		}
		
		// Percentages become seconds: a 10 s video with 0.2..0.5 gives start 2, end 5 and
		// rangeDuration 3.
		startPosition = videoDuration * startPerc;
		endPosition = videoDuration * endPerc;
		rangeDuration = endPosition - startPosition;
	}
	
	public void setDurationCalculator(BatchDurationCalculator calculator) {
		checkNotStarted();
		durationCalculator = calculator;
	}
	
	public void setProgressListener(BatchProgressListener listener) {
		this.progressListener = listener;
	}
	
	private float calculateBatchDuration() {
		// Fallback used when the free-space query throws.
		long availableMemory = 50 * 1024 * 1024; // 50 MB
		try {
			availableMemory = DeviceInfo.getAvailableBytes(framesDir);
		} catch(RuntimeException e) {
		}

		if(durationCalculator == null) {
			// Free bytes divided by the estimated frame size give the number of frames that fit.
			// Dividing that by fps gives seconds: 50 MB / 100 KB = 512 frames, and 512 / 25 is
			// truncated to 20 s. The result is then clamped to at least 3 s and at most the video
			// length.
			long fittingFrames = availableMemory / CHUNK_SIZE_BYTES;
			
			// lets choose duration basing on available memory and avg number of frames per second
			long batchSeconds = (long) (fittingFrames / this.framesPerSecond);
			return Math.min(videoDuration, Math.max(DEFAULT_MIN_BATCH_SECONDS, batchSeconds));
		} else {
			return durationCalculator.calculate(availableMemory, CHUNK_SIZE_BYTES, this.framesPerSecond, videoDuration);
		}
	}
	
	/**
	 * Throws once creating frames has started. After this point setters can't be used because of existing dumped frames.
	 */
	private void checkNotStarted() {
		if(firstFramesDumped) {
			throw new IllegalStateException("This method is unavailable once first frames have been dumped");
		}
	}
	
	private boolean hasDecodableFrame() {
		// Decodes the highest-numbered frame, which is the last one written. If it cannot be
		// decoded, the batch is treated as having run out of space.
		Bitmap frame = BitmapFactory.decodeFile(getFrameFile(countFrames()).getAbsolutePath());
		if(frame != null) {
			frame.recycle();
			return true;
		} else {
			return false;
		}
	}
	
	private int countFrames() {
		String[] list = framesDir.list();
		return list != null ? list.length : 0;
	}
	
	/** Starts first call to {@link #dumpBatch(boolean)}. Should be called only after successfully calling {@link #setRange(float, float)} */
	public BatchResult startDumping() throws NotEnoughSpaceException, FFmpegException {
		// Set before dumping, so the setters throw even if this first batch fails.
		firstFramesDumped = true;
		return dumpBatch(true);
	}
	
	/**
	 * Starts process of dumping frames. Call this method only after calling {@link #setRange(float, float)}
	 * @return batch with path pattern to read dumped frames, or null when there is nothing more to dump
	 * @throws NotEnoughSpaceException
	 * @throws FFmpegException
	 */
	private BatchResult dumpBatch(boolean first) throws NotEnoughSpaceException, FFmpegException {
		// Each batch replaces the previous one's frames, so numbering restarts at 1 and
		// countFrames() covers only this batch.
		clearFramesDir();
		
		if(first) {
			// Only the first call computes the duration. The retry below keeps the reduced value
			// in the field.
			batchDuration = calculateBatchDuration();
		}
		
		// Last batch's duration
		batchDuration = Math.min(batchDuration, endPosition - startPosition);
		if(batchDuration <= 0) {
			// All frames must have been dumped - return null to indicate that
			return null;
		}
		
		Log.i("BatchFrameDumper", "batchDuration=" + batchDuration);
		
		FFmpegOutput ffmpegOutput = FFmpegManager.extractFrames(context, videoFile.getAbsolutePath(), startPosition, batchDuration, framesPerSecond,
				frameWidth, frameHeight, framesDir, FRAME_NAME_PATTERN, noAutorotate,
				FFmpegManager.createProgressParser(new FFmpegManager.ProgressListener() {
			@Override
			public void onProgress(float time, float lastTime) {
				dumpedDuration += time - lastTime;
				
				if(progressListener != null) {
					progressListener.onProgress(dumpedDuration, getRangeDuration());
				}
			}
		}));
		
		FFmpegResult result = ffmpegOutput.getResult();
		if(result == FFmpegResult.SUCCESS) {
			int count = countFrames();
			// No frames at all is reported like the end of the range: null.
			if(count == 0) {
				return null;
			} else if(hasDecodableFrame()) {
				// The position advances only after a batch that can be read.
				startPosition += batchDuration;
				return new BatchResult(new File(framesDir, FRAME_NAME_PATTERN).getAbsolutePath(), 1, count, ffmpegOutput);
			} else {
				if(batchDuration > DEFAULT_MIN_BATCH_SECONDS) {
					// Try again with minimal batch duration
					batchDuration = DEFAULT_MIN_BATCH_SECONDS;
					// The field stays at 3 s, so the retry re-dumps the same start position with
					// the minimum duration.
					return dumpBatch(false);
				} else {
					throw new NotEnoughSpaceException(ffmpegOutput);
				}
			}		
		} else if(result == FFmpegResult.INSTALL_ERROR) {
			// An install error is reported as lack of space.
			throw new NotEnoughSpaceException(ffmpegOutput);
		} else {
			throw new FFmpegException(ffmpegOutput);
		}
	}
	
	/**
	 * Inner (non-static) class; each result holds a reference to its dumper. path contains the %d
	 * pattern, to be filled with indices startIndex..frameCount.
	 */
	public class BatchResult {
		public final String path;
		public final int startIndex;
		public final int frameCount;
		public final FFmpegOutput executionInfo;
		
		public BatchResult(String path, int startIndex, int frameCount, FFmpegOutput executionInfo) {
			this.path = path;
			this.startIndex = startIndex;
			this.frameCount = frameCount;
			this.executionInfo = executionInfo;
		}
	}
	
	public class FFmpegException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public final FFmpegOutput executionInfo;
		
		public FFmpegException(FFmpegOutput executionInfo) {
			this.executionInfo = executionInfo;
		}
	}
	/**
	 * Subclass of FFmpegException: catch it first, or the general handler takes it.
	 */
	public class NotEnoughSpaceException extends FFmpegException {
		private static final long serialVersionUID = 2L;

		public NotEnoughSpaceException(FFmpegOutput executionInfo) {
			super(executionInfo);
		}
	}
	
	private float readVideoDuration() {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(videoFile.getAbsolutePath());

			// Metadata is in milliseconds: 12500 becomes 12.5 s.
			return Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000f;
		} finally {
			try {
				mmr.release();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * @param index 1 - frameCount
	 */
	private File getFrameFile(int index) {
		// Locale.US keeps ASCII digits in file names whatever the device locale.
		return new File(framesDir, String.format(Locale.US, FRAME_NAME_PATTERN, index));
	}
	
	/**
	 * Returns total length of range - previously set be using {@link #setRange(float, float)}
	 */
	public float getRangeDuration() {
		return rangeDuration;
	}
	
	public float getVideoDuration() {
		return videoDuration;
	}
	
	/** Deletes all dumped frames and the frames directory itself */
	public void deleteFrames() {
		if(framesDir != null) {
			clearFramesDir();
			// File.delete only removes an empty directory, hence clearing it first. The directory
			// is removed whether it was passed in or created here.
			framesDir.delete();
		}
	}
}
