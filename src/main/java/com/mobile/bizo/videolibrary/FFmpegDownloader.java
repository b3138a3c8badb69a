/*
 * Downloads a zipped FFmpeg build once into internal storage in the background and later installs
 * a binary from it. A single shared instance holds the running task; isDownloading drops it once
 * the task has finished, and startDownload refuses to start while one runs or after a download is
 * recorded. A download counts only when the preference flag set by a successful task is on and the
 * zip file still exists. install unzips to a scratch directory, moves entries one by one onto the
 * target until the verifier accepts one, and always deletes the scratch directory.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.AsyncTaskHelper;
import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FFmpegDownloader
{
	private static final String BASE_URL = "http://" + AppLibraryApp.HOMECLOUD_IP;
	
    private static final String ZIP_PATH = "/videoLibrary/ffmpeg.zip";
    private static final String X86_ZIP_PATH = "/videoLibrary/ffmpeg_x86.zip";
    
	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	private static FFmpegDownloader instance;
	public synchronized static FFmpegDownloader getInstance()
	{
		if (instance == null)
		{
			instance = new FFmpegDownloader();
		}
		return instance;
	}
	
	private DownloadTask downloadTask;
	private FFmpegDownloader() { }
	
	private void clearFinishedTask()
	{
		// A finished task is dropped so a failed download can be started again.
		if(downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.FINISHED)
			downloadTask = null;
	}
	
	private File getZipFile(Context context)
	{
		return new File(context.getFilesDir(), "ffmpeg.zip");
	}
	/**
	 * Returns information if the FFmpeg archive has been downloaded.
	 * @return true if the archive was downloaded and is present.
	 */
	public boolean isDownloaded(Context context)
	{
		// Both checks are needed: the flag stays set even if the zip is deleted, and a zip left by
		// a failed download has no flag.
		return UsageManager.isFfmpegDownloaded(context) && getZipFile(context).exists();
	}
	/**
	 * Returns information if FFmpeg is being downloaded at the moment.
	 * @return true if file(s) are being downloaded.
	 */
	public boolean isDownloading(Context context)
	{
		clearFinishedTask();
		return downloadTask != null;
	}
	
	public void downloadX86(Context context)
	{
		startDownload(context, BASE_URL + X86_ZIP_PATH);
	}
	
	public interface FileVerifier
	{
		boolean verify(File file);
	}
	
	public boolean install(Context context, File targetFile, FileVerifier verifier)
	{
		if(!isDownloaded(context))
			return false;
		
		File targetDir = new File(context.getFilesDir(), "ffmpegUnzipped");
		
		try
		{
			FileHelper.unzip(getZipFile(context), targetDir);
			
			File[] unzipped = targetDir.listFiles();
			
			if(unzipped == null)
				throw new FileNotFoundException("No files unzipped");
			
			for(File file : unzipped)
			{
				Log.i("FFmpegDownloader", "Installing " + file.getName());
				
				// Deleted before each rename, so an earlier entry that failed verification is
				// replaced by the next one.
				targetFile.delete();
				
				// The moved file leaves the scratch directory, so the cleanup below does not
				// remove the installed binary.
				if(file.renameTo(targetFile))
				{
					targetFile.setExecutable(true);
					
					// The first entry that verifies wins; if none does, the loop ends and the
					// method returns false.
					if(verifier.verify(targetFile))
					{
						return true;
					}
					else
					{
						Log.w("FFmpegDownloader", "Warning: verify failed for " + file.getName());
					}
				}
				else
				{
					Log.w("FFmpegDownloader", "Warning: rename failed for " + file.getName());
				}
			}
		}
		catch(IOException e)
		{
			Log.e("FFmpegDownloader", "install failed", e);
		}
		finally
		{
			// Runs on success, failure and early return alike.
			FileHelper.deleteFileWithContent(targetDir);
		}
		return false;
	}
	/**
	 * Downloads the FFmpeg archive in a background task.
	 * Does nothing if the archive is already downloaded or {@link #isDownloading(Context)} returns true.
	 */
	public void download(Context context)
	{
		startDownload(context, BASE_URL + ZIP_PATH);
	}
	
	private void startDownload(Context context, final String url)
	{
		if(!isDownloaded(context) && !isDownloading(context))
		{
			downloadTask = new DownloadTask(context, url, getZipFile(context));
			AsyncTaskHelper.executeAsyncTaskParallel(downloadTask);
		}
	}
	
	private static class DownloadTask extends AsyncTask<Void, Void, Void>
	{
		private Context context;			
		private String url;
		private File target;
		
		public DownloadTask(Context context, String url, File target)
		{
			this.context = context;
			this.url = url;
			this.target = target;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// The flag is set only after download returns normally; an IOException leaves it
				// unset, so isDownloaded stays false.
				NetHelper.download(context, Uri.parse(url), target);
				UsageManager.setFfmpegDownloaded(context, true);
			}
			catch(IOException e)
			{
				Log.e("FFmpegDownloader", "downloading ffmpeg failed", e);
			}
			// Drops the context once the work is done, so the task does not hold it while the
			// downloader still references the task.
			context = null;
			
			return null;
		}
	}
}
