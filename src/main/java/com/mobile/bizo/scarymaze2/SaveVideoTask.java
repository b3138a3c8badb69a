/*
 * Muxes a recorded video file with an optional audio file into a timestamped MP4 on a background
 * thread and hands a TaskResult to an attached listener. When built with a lock, it first waits
 * until setReady(true) is called. It saves to the external video directory and, if that fails,
 * retries in the internal one. Only an external save gets a JPEG thumbnail, taken from the clip or
 * copied from a bundled default, and a media scanner broadcast.
 */
package com.mobile.bizo.scarymaze2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.key.KeyTaskController;
import com.mobile.bizo.key.KeyTaskListener;
import com.mobile.bizo.key.TaskResult;
import com.mobile.bizo.videolibrary.FileLocations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.acra.ACRA;

public class SaveVideoTask extends AsyncTask<Void, Void, Void> implements KeyTaskController {
	public static final Float maxDuration = 20.f;

	private Context context;
	private File videoFile;
	private File audioFile;
	private Object lock;
	/**
	 * Starts false only when a lock is given; doInBackground loops until setReady(true) flips it.
	 */
	private boolean ready;

	private TaskResult result;
	private KeyTaskListener listener;
	private String saveMessage;
	
	public SaveVideoTask(Context context, File videoFile, File audioFile) {
		this(context, videoFile, audioFile, null);
	}
	
	@Override
	public void setListener(KeyTaskListener listener) {
		this.listener = listener;
		if(this.listener != null) {
			this.listener.onProgress(saveMessage, 0);
			if(result != null && result.isFinished()) {
				this.listener.onResult(result);
			}
		}
	}
	
	public void setReady(boolean ready) {
		this.ready = ready;
	}
	
	@Override
	public void start() {
		execute(new Void[] { null });
	}
		
	public SaveVideoTask(Context context, File videoFile, File audioFile, Object lock) {
		this.context = context;
		this.videoFile = videoFile;
		this.audioFile = audioFile;
		this.lock = lock;
		ready = (lock == null);
		
		saveMessage = context.getString(R.string.maze_save_message);
	}

	protected Pair<File, File> createOutputFiles(File videoDir, File thumbsDir) {
		String timestamp = createTimestamp();
		
		File videoFile = new File(videoDir, "video_" + timestamp + ".mp4");
		File thumbFile = new File(thumbsDir, "video_" + timestamp + ".jpg");
		return new Pair<File, File>(videoFile, thumbFile);
	}

	@Override
	protected void onPostExecute(Void v) {
		if(listener != null) {
			listener.onResult(result);
			result = null;
			listener = null;
		}
	}
	
	@Override
	public void cancelTask(boolean instant) {
		cancel(instant);
	}
	
	@Override
	protected Void doInBackground(Void... args) { 
		// Each wait lasts at most a second, so ready set without a notify is still seen on the
		// next pass; an interrupt ends the waiting and the save goes ahead.
		if(lock != null) {
			while(!ready) {
				synchronized(lock) {
					try {
						lock.wait(1000);
					} catch(InterruptedException e) {
						break;
					}
				}
			}
		}
		
		// True only after the first, external mux succeeds; it gates the thumbnail and the media
		// scan.
		boolean externalVideo = false;
		
		ScaryMazeApp app = (ScaryMazeApp) context.getApplicationContext();
		File thumbsDir = FileLocations.getThumbsDir(app);
		Pair<File, File> outputFiles = createOutputFiles(app.getExternalVideoDir(), thumbsDir);
		File audioFile = (this.audioFile != null && this.audioFile.exists() ? this.audioFile : null);
		
		try {
			AudioVideoMuxer.mux(videoFile, audioFile, outputFiles.first, true, maxDuration);
			result = new TaskResult(true, true, null);
			result.setResult(outputFiles.first);
			externalVideo = true;
		} catch(Exception e) {
			Log.e("SaveVideoTask", "muxing failed (public)", e);
			
			// Fall back to the internal video directory
			try {
				// Fresh names for the internal directory; the paired thumbnail path is left
				// unwritten because externalVideo stays false.
				outputFiles = createOutputFiles(app.getInternalVideoDir(), thumbsDir);
				AudioVideoMuxer.mux(videoFile, audioFile, outputFiles.first, true, maxDuration);
				result = new TaskResult(true, true, null);
				result.setResult(outputFiles.first);
			} catch(Exception e2) {
				Log.e("SaveVideoTask", "muxing failed (internal)", e2);
				ACRA.getErrorReporter().handleSilentException(e2);
				result = new TaskResult(true, false, e2.getMessage());
				// The failed output file is removed, and the result carries the exception message.
				outputFiles.first.delete();
			}
		}
		
		// Thumbnail and media scan only for videos saved to the external directory
		if(result.isSuccessful() && externalVideo) {
			Boolean success = createThumbnail(outputFiles.first, outputFiles.second);
			// Null means createThumbnail threw and false means compress failed; both fall back to
			// the bundled default image.
			if(success == null || !success) {
				writeDefaultThumb(outputFiles.second);
			}

			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(outputFiles.first);
			mediaScanIntent.setData(contentUri);
			context.sendBroadcast(mediaScanIntent);
		}
		
	    return null;
	}

	/**
	 * One timestamp names both outputs, so a video and its thumbnail differ only in extension:
	 * video_<date>T<HH.mm.ss>.mp4 and .jpg.
	 */
	protected String createTimestamp() {
		Date now = new Date();
		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss", Locale.US);
		return isoFormat.format(now).replace(':', '.');
	}

	// Creates a JPEG thumbnail from a frame two seconds before the end of the video; returns null on error
	protected Boolean createThumbnail(File videoFile, File thumbFile) {
		FileOutputStream out = null;
		MediaMetadataRetriever retriever = null;
		try {
			out = new FileOutputStream(thumbFile);
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(videoFile.getAbsolutePath());

			String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// Duration is in milliseconds but getFrameAtTime takes microseconds: a 10000 ms clip
			// gives (10000 - 2000) * 1000 = 8000000, the frame at 8 s.
			int duration = durationText != null ? Integer.parseInt(durationText) : -1;
			Bitmap bitmap = retriever.getFrameAtTime((duration - 2000) * 1000);
			// If no frame comes back at that time, the retriever picks its default frame.
			if(bitmap == null) 
				bitmap = retriever.getFrameAtTime();

			if(!thumbFile.exists())
				thumbFile.createNewFile();

			boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

			bitmap.recycle();

			return Boolean.valueOf(result); 
		} catch(Throwable t) {
			Log.d("SaveVideoTask", "cannot create thumb for video: " + t);
			return null;
		} finally {
			// The retriever is released on errors too.
			try {
				if(retriever != null)
					retriever.release();
			} catch(Exception e) {
			}
			try {
				out.close();
			} catch(Exception e) {
			}
		}
		
	}
	
	/**
	 * Copies the bundled default_thumb resource into thumbFile in 10240-byte chunks; returns true
	 * only if the copy ends without an exception.
	 */
	protected boolean writeDefaultThumb(File thumbFile) {
        boolean result = false;
        InputStream in = null;
        OutputStream out = null;
        
        try {
            in = context.getResources().openRawResource(R.drawable.default_thumb);
            out = new FileOutputStream(thumbFile);

            byte[] buf = new byte[10240];
            int quantity;
            while ((quantity = in.read(buf)) > 0) {
                out.write(buf, 0, quantity);
            }
            result = true;
        } catch (Exception e) {
            Log.e("SaveVideoTask", "Exception while creating default thumb", e);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                out.close();
            } catch (Exception e) {
            }
        }
        return result;
    }
}
