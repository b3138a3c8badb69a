/*
 * Copies a video chosen by URI into a local file in the background and reads its duration,
 * resolution and rotation, then hands the outcome to a KeyTaskListener. doInBackground first tries
 * to get FFmpeg working, on x86 by requesting a module through Play Core split install and waiting
 * for it. It then copies the source when it is no larger than MAX_COPY_BYTES and probes the
 * result. Probing asks FFmpeg first and fills any value still missing from MediaMetadataRetriever.
 * The TaskResult stays in a field until a listener is attached, so a listener set after the task
 * finished still receives it; releaseListener delivers it once and then drops listener, result and
 * activity.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.key.KeyTaskController;
import com.mobile.bizo.key.KeyTaskListener;
import com.mobile.bizo.key.TaskResult;
import com.mobile.bizo.videolibrary.FFmpegManager.Architecture;
import com.mobile.bizo.videolibrary.FFmpegManager.FFmpegOutput;
import com.mobile.bizo.videolibrary.FFmpegManager.FFmpegResult;
import com.mobile.bizo.videolibrary.FFmpegManager.VideoInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;

public class CopyVideoTask extends AsyncTask<Void, Void, Void> implements KeyTaskController {
	protected Activity activity;
	
	protected File destFile;
	
	protected String progressText;
	protected Uri sourceUri;
	
	protected KeyTaskListener listener;
	/**
	 * Null until copyAndProbe finishes, and set back to null by releaseListener once delivered.
	 */
	protected TaskResult result;
	
	/**
	 * Keyed by install session ID. It is written from the Play Core state callback and read by the
	 * waiting loop on the worker thread, which is why the map is synchronized and the two fields
	 * below are volatile.
	 */
	protected Map<Integer, SplitInstallSessionState> installStates =  Collections.synchronizedMap(new HashMap<Integer, SplitInstallSessionState>());
	protected volatile Integer installSessionId;
	protected volatile Exception installError;
	
	/**
	 * 50 MiB = 52,428,800 bytes; a larger source is not copied and its original path is used
	 * instead.
	 */
	public static final long MAX_COPY_BYTES = 50 * 1024 * 1024;
	
	public CopyVideoTask(Activity activity, String progressText, Uri sourceUri, File destFile) {
		this.activity = activity;
		this.progressText = progressText;
		this.sourceUri = sourceUri;
		this.destFile = destFile;
	}
	
	/**
	 * Reports progress 0 straight away, and if the task has already finished, delivers the stored
	 * result at once.
	 */
	@Override
	public void setListener(KeyTaskListener listener) {
		this.listener = listener;
		if(listener != null) {
			listener.onProgress(progressText, 0);
			if(result != null && result.isFinished()) {
				listener.onResult(result);
			}
		}
	}
	
	/**
	 * Always re-enables and installs the bundled FFmpeg. The module is requested only when FFmpeg
	 * still does not run, the CPU is x86 and the module name is non-empty. A failed install is
	 * reported silently through ACRA and nothing is thrown, so copyAndProbe runs either way.
	 */
	protected void installFfmpegModule() {
		FFmpegManager.disabled = false;
		FFmpegManager.installFFmpeg(activity);
		Architecture arch = FFmpegManager.getArchitecture();
		String moduleName = ((VideoLibraryApp) activity.getApplication()).getAppStoreUrl();
		if(!FFmpegManager.isFFmpegWorking(activity) && arch == Architecture.X86 && !TextUtils.isEmpty(moduleName)) {
			SplitInstallManager installManager = SplitInstallManagerFactory.create(activity);
			SplitInstallRequest request = SplitInstallRequest.newBuilder().addModule(moduleName).build();
			SplitInstallStateUpdatedListener installListener = new SplitInstallStateUpdatedListener() {
				@Override
				public void onStateUpdate(SplitInstallSessionState state) {
					installStates.put(state.sessionId(), state);
				}
				
			};
			// The listener is registered before startInstall so that early state updates reach
			// installStates; it is unregistered after the wait ends.
			installManager.registerListener(installListener);
			installManager.startInstall(request).addOnSuccessListener(new OnSuccessListener<Integer>() {
				@Override
				public void onSuccess(Integer sessionId) {
					installSessionId = sessionId;
				}}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						installError = e;
					}});
			
			// Polls about once per second for up to 60 s, or until the task is cancelled with an
			// interrupt. The copy runs afterwards whatever the install outcome.
			for(int i = 60; i > 0; i--) {
				if(installError != null) {
					ACRA.getErrorReporter().handleSilentException(installError);
					break;
				} else if(installSessionId != null) {
					// The session state and the session ID arrive through separate callbacks;
					// while the state is still absent, the loop just sleeps and checks again on
					// the next pass.
					SplitInstallSessionState state = installStates.get(installSessionId);
					if(state != null) {
						int status = state.status();
						if(status == SplitInstallSessionStatus.INSTALLED) {
							// OK
							break;
						} else if(status == SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION
								|| status == SplitInstallSessionStatus.CANCELED
								|| status == SplitInstallSessionStatus.FAILED) {
							ACRA.getErrorReporter().handleSilentException(new RuntimeException("Installing ffmpegx86 module has failed with status " + status));
							break;
						}
					}
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Cancelled: the wait ends, and the interrupt is kept for the steps after it.
					Thread.currentThread().interrupt();
					break;
				}
			}
			installManager.unregisterListener(installListener);
		}
	}
	
	/**
	 * Acts only when a listener is attached; otherwise the result stays for a later setListener.
	 * From onCancelled the delivered result may still be null if copyAndProbe had not finished.
	 */
	protected void releaseListener() {
		if(listener != null) {
			listener.onResult(result);
			result = null;
			listener = null;
			activity = null;
		}
	}
	
	@Override
	protected void onCancelled() {
		releaseListener();
		super.onCancelled();
	}
	
	@Override
	public void start() {
		execute((Void) null);
	}

	@Override
	public void cancelTask(boolean mayInterruptIfRunning) {
		cancel(mayInterruptIfRunning);
	}
	
	/**
	 * Runs on the AsyncTask worker thread; the module wait can hold it for about 60 seconds before
	 * copying starts.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		installFfmpegModule();
		
		copyAndProbe();
		
		return null;
	}
	
	protected void copyAndProbe() {
		// orgPath is null when the URI cannot be mapped to a file path; copying can still go
		// through the content resolver.
		String orgPath = sourceUri != null ? FileHelper.getPathFromUri(activity, sourceUri) : null;
		// Copy video file if it's not too big
		File videoFile = sourceUri != null ? copyVideoIfSmall(sourceUri, orgPath, destFile) : null;
		
		CopyVideoResult videoResult = probeVideo(videoFile, orgPath);
		// Success needs a file plus a positive duration and both dimensions. For example, a
		// duration read but no frame decoded gives a resolution of 0x0 and a failure. The partial
		// values are still attached to the result.
		boolean success = videoFile != null && videoResult.durationMs > 0 && videoResult.resolutionX > 0 && videoResult.resolutionY > 0;
		result = new TaskResult(true, success, success ? null : "error");
		result.setResult(videoResult);
	}
	
	protected CopyVideoResult probeVideo(File videoFile, String orgPath) {
		Point resolution = null;
		int durationMs = 0;
		int rotation = 0;
		// If video file is available try to get resolution and duration with ffmpeg.
		
		if(videoFile != null) {
			// FFmpeg probes a video-only copy rather than the source itself; the temporary copy is
			// deleted afterwards whether or not the probe succeeded.
			File outFile = new File(FileLocations.getInternalFilesDir(activity), "tempVideo.mp4");
			boolean ffmpegSuccess = FFmpegManager.copyVideoOnly(activity, videoFile.getAbsolutePath(), outFile.getAbsolutePath(), null).getResult() == FFmpegResult.SUCCESS;
			if(ffmpegSuccess) {
				FFmpegOutput probeOutput = FFmpegManager.probeMedia(activity, outFile.getAbsolutePath());
				if(probeOutput.getResult() == FFmpegResult.SUCCESS) {
					VideoInfo videoInfo = (VideoInfo) probeOutput.getData();
					if(videoInfo != null && videoInfo.resolution != null) {
						resolution = videoInfo.resolution;
						rotation = videoInfo.rotation;
						
						if(videoInfo.duration != null) {
							// Seconds to truncated milliseconds, e.g. 12.3456 s becomes 12345 ms.
							durationMs = (int) (videoInfo.duration * 1000);
						}
					}
				}
			}
			outFile.delete();
			
			// Supplies only what FFmpeg did not: duration from metadata, and resolution from the
			// size of a decoded frame. Rotation has no fallback and stays 0.
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			try {
				mmr.setDataSource(videoFile.getAbsolutePath());
				
				// Duration was not read by ffmpeg
				if(durationMs <= 0) {
					durationMs = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
				}
				
				if(resolution == null) {
					Bitmap videoFrame = mmr.getFrameAtTime();
					if(videoFrame != null) {
						resolution = new Point(videoFrame.getWidth(), videoFrame.getHeight());
						videoFrame.recycle();
					}
				}
			} catch(Exception e) {
				// A missing or non-numeric duration, or a retrieval error, ends up here; values
				// found before the failure are kept.
				Log.e("CopyVideoTask", "Exception while getting video info", e);
			} finally {
				try {
					mmr.release();
				} catch (IOException e) {
				}
			}
		}
		
		return createResult(videoFile, orgPath, durationMs, resolution, rotation);
	}
	
	protected CopyVideoResult createResult(File videoFile, String orgPath, int durationMs, Point resolution, int rotation) {
		return new CopyVideoResult(videoFile, orgPath, durationMs, resolution, rotation);
	}
	
	/**
	 * Copies videoFile if it is not bigger than MAX_COPY_BYTES
	 * @return copy of videoFile or videoFile if there was problem during copy
	 */
	protected File copyVideoIfSmall(Uri videoUri, String orgPath, File destFile) {
		// With a null orgPath the size check sees 0, so a copy is attempted anyway. If copying
		// fails, the partial destFile is deleted and the original file (or null) is returned. For
		// example, a 60 MB source is not copied at all and File(orgPath) comes back.
		File videoFile = orgPath != null ? new File(orgPath) : null;
		
		// Copy video file if it's not too big
		if((videoFile != null ? videoFile.length() : 0) <= MAX_COPY_BYTES) {
			try {
				copyStream(videoUri, videoFile, destFile);
				videoFile = destFile;
			} catch (IOException e) {
				destFile.delete();
			}
		}
		
		return videoFile;
	}
	
	/**
	 * Opens the URI through the content resolver first, and falls back to reading the file at
	 * orgPath only if that throws. Data moves in 10,240-byte chunks until read returns 0 or -1.
	 */
	protected void copyStream(Uri videoUri, File videoFile, File destFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = null;
			try {
				in = activity.getContentResolver().openInputStream(videoUri);
			} catch(Exception e) {
				if(videoFile != null) {
					in = new FileInputStream(videoFile);
				} else {
					throw new IOException("Opening failed when copying video", e);
				}
			}
			out = new FileOutputStream(destFile);

			byte[] buffer = new byte[10240];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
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
	}
	
	@Override
	protected void onPostExecute(Void param) {
		releaseListener();
		super.onPostExecute(param);
	}
	
	public static class CopyVideoResult implements Serializable {
		public final File videoFile;
		public final String orgPath;
		
		/** If duration is > 0 it means that duration is already available */
		public final int durationMs;
		public final int resolutionX;
		public final int resolutionY;
		public final int rotation;
		
		public CopyVideoResult(File videoFile, String orgPath, int durationMs, Point resolution, int rotation) {
			this.videoFile = videoFile;
			this.orgPath = orgPath;
			
			this.durationMs = durationMs;
			// A missing resolution is stored as 0 for both dimensions, which copyAndProbe treats
			// as failure.
			this.resolutionX = resolution != null ? resolution.x : 0; 
			this.resolutionY = resolution != null ? resolution.y : 0;
			
			this.rotation = rotation;
		}
	}
}
