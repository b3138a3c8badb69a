/*
 * Produces a video's frames in reverse order by extracting them with FFmpeg in short batches,
 * walking from the end of the video toward the start. Each nextBitmap call drains the current
 * batch from its highest-numbered frame down. When the batch is empty, prepareBatch clears the
 * work directory, picks a batch length from free storage, extracts the span just before
 * currentPosition and moves currentPosition back by that length. A null result means the start was
 * reached or a frame failed to decode, and release deletes the work directory.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class ReversedFrameDumper {
	public class NotEnoughSpaceException extends Exception {
		private static final long serialVersionUID = 1L;		
	}
	
	public class FFmpegException extends Exception {
		private static final long serialVersionUID = 1L;

		public FFmpegException(String message) {
			super(message);
		}
	}
	
	private static final String FRAME_FILE_PATTERN = "frame%d.jpg";
	private static final float MIN_BATCH_DURATION = 3.0f;
	private static final float MAX_BATCH_DURATION = 12.0f;
	/**
	 * Storage budgeted per extracted frame when sizing batches.
	 */
	private static final long CHUNK_SIZE_BYTES = 1024 * 100;
	
	private final Context context;
	
	private final File sourceFile;
	private final File outputDir;

	private float currentPosition;
	private final float totalDuration;
	private float framesPerSecond = 25.0f;
	
	private float batchDuration = MIN_BATCH_DURATION;
	private int remainingFrames = 0;
	private Bitmap lastBitmap;
	private BitmapFactory.Options decodeOptions;
	
	private boolean noAutorotate;

	public ReversedFrameDumper(Context context, File file) {
		this.context = context;
		sourceFile = file;
		
		totalDuration = readVideoDuration();
		
		outputDir = createOutputDir();
		
		currentPosition = totalDuration;
		
		decodeOptions = new BitmapFactory.Options();
		noAutorotate = FFmpegManager.isNoAutorotateSupported(context);

		clearOutputDir();
	}
	
	private File createOutputDir() {
		// The work directory under the app files dir is named after the source file without its
		// last extension; a name whose only dot is its first character is kept whole.
		int pos = sourceFile.getName().lastIndexOf(".");
		String outputFileName = pos > 0? sourceFile.getName().substring(0, pos) : sourceFile.getName();
		
		File outputDir = new File(context.getFilesDir(), outputFileName);
		outputDir.mkdirs();
		return outputDir;
	}
	
	private void clearOutputDir() {
		File[] files = outputDir.listFiles();
		for (File file : files) {
			file.delete();
		}
	}

	private float computeBatchDuration() {
		// Frames that fit in free space, converted to seconds at the current rate, clamped to
		// 3..12, truncated to whole seconds, then limited to the time left: 50 MiB free gives 512
		// frames, or 20.48 s at 25 fps, so 12 s; with 2.5 s left the batch is 2.5 s.
		long availableFrames = getAvailableBytes() / CHUNK_SIZE_BYTES;
		float batchDuration = Math.max(MIN_BATCH_DURATION, Math.min(MAX_BATCH_DURATION, availableFrames / framesPerSecond));
		batchDuration = (long) batchDuration;
		return Math.min(currentPosition, batchDuration);
	}

	private int countFrames() {
		// Counts every file in the directory; nextBitmap and isFrameDecodable treat this count as
		// the highest frame index, so frames are expected to be numbered from 1 with no other
		// files present.
		return outputDir.list().length;
	}

	private float readVideoDuration() {
		try {
			MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
			try {
				metadataRetriever.setDataSource(sourceFile.getAbsolutePath());

				String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				// Duration metadata is in milliseconds; a missing or non-integer value makes
				// parseInt throw.
				float durationSeconds = Integer.parseInt(duration) / 1000.0f;
				return durationSeconds;
			} finally {
				metadataRetriever.release();
			}
		} catch (Throwable e) {
			// Any failure, checked or not, is passed on unchanged
			throw sneakyThrow(e);
		}
	}
	
	@SuppressLint("NewApi")
	private long getAvailableBytes() {
		StatFs fs = new StatFs(outputDir.getPath());
		// The fallback multiplies in long so large volumes don't overflow int.
		long bytesAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? fs.getAvailableBytes() : ((long) fs.getBlockSize()) * fs.getAvailableBlocks();
		Log.i("ReversedFrameDumper", "bytesAvailable=" + bytesAvailable);
		return bytesAvailable;
	}
	
	private void advancePosition() {
		currentPosition = Math.max(0, currentPosition - batchDuration);
	}
	
	private boolean isFrameDecodable() {
		File lastImage = frameFile(countFrames());
		Bitmap preview = BitmapFactory.decodeFile(lastImage.getAbsolutePath());
		if (preview != null) {
			preview.recycle();
			return true;
		}
		return false;
	}
	
	public void setFramesPerSecond(float framesPerSecond) {
		this.framesPerSecond = framesPerSecond;
	}
	
	public float getFramesPerSecond() {
		return framesPerSecond;
	}

	public float getProgress() {
		// currentPosition has already moved back past the current batch, so the unread part of the
		// batch is added back: total 30 s, batch 12 s, position 18 and 150 of 300 frames left give
		// 1 - (18 + 6) / 30 = 0.2. Math.max keeps an empty directory from dividing by zero.
		return 1.0f - (currentPosition + (remainingFrames / Math.max(1.0f, countFrames())) * batchDuration) / totalDuration;
	}
	
	@SuppressLint("NewApi")
	public Bitmap nextBitmap() throws NotEnoughSpaceException, FFmpegException {
		if (prepareBatch(true)) {
			decodeOptions.inSampleSize = 1;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				decodeOptions.inMutable = true;
				// Reusing the last bitmap's memory means each call may overwrite the bitmap
				// returned before, so a caller must be done with it before asking for the next
				// one.
				decodeOptions.inBitmap = lastBitmap != null && !lastBitmap.isRecycled() ? lastBitmap : null;
			}
			lastBitmap = BitmapFactory.decodeFile(frameFile(remainingFrames).getAbsolutePath(), decodeOptions);
			if (lastBitmap != null) {
				// The counter drops only after a successful decode, so a failed decode returns
				// null and leaves the same frame to try next.
				remainingFrames--;
			
				return lastBitmap;
			}
		}
		
		return null;
	}
	
	private boolean prepareBatch(boolean calculateBatchDuration) throws NotEnoughSpaceException, FFmpegException {
		if (remainingFrames < 1) {
			clearOutputDir();
			
			if (calculateBatchDuration) {
				batchDuration = computeBatchDuration();
			}

			Log.i("ReversedFrameDumper", "batchDuration=" + batchDuration);
			
			// duration reaches 0 only when currentPosition is 0, which ends the sequence with
			// false.
			float startOffset = Math.max(0, currentPosition - batchDuration);
			float duration = Math.max(0, currentPosition - startOffset);
			if (duration <= 0) {
				return false;
			}
			
			final StringBuffer log = new StringBuffer();
			
			FFmpegManager.FFmpegResult result = FFmpegManager.extractFrames(context, sourceFile.getAbsolutePath(), startOffset, duration,
					framesPerSecond, -1, -1, outputDir, FRAME_FILE_PATTERN, noAutorotate, new FFmpegManager.LogListener() {
						
						@Override
						public void onLogLine(String line) {
							log.append(line).append("\n");
							Log.i("ReversedFrameDumper", line + "");
						}
					}).getResult();
			
			// INSTALL_ERROR is reported as lack of space; any other failure carries the collected
			// FFmpeg log.
			if (result != FFmpegManager.FFmpegResult.SUCCESS) {
				if (result == FFmpegManager.FFmpegResult.INSTALL_ERROR)
					throw new NotEnoughSpaceException();
				else 
					throw new FFmpegException(log.toString());
			} else if (!isFrameDecodable()) {
				// Retry once with the shortest batch before giving up
				if (batchDuration > MIN_BATCH_DURATION) {
					batchDuration = MIN_BATCH_DURATION;
					// Passing false keeps the retry from recomputing the length just lowered; a
					// failure at the shortest length throws.
					return prepareBatch(false);
				} else {
					throw new NotEnoughSpaceException();
				}
			} else {
				// Only a batch whose last frame decodes is counted and moves the position back.
				remainingFrames = countFrames();
				
				advancePosition();
			}
		}
		
		return true;
	}

	private File frameFile(int frameNumber) {
		return new File(outputDir, String.format(Locale.US, FRAME_FILE_PATTERN, frameNumber));
	}
	
	public void release() {
		if (outputDir != null) {
			clearOutputDir();
			outputDir.delete();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
