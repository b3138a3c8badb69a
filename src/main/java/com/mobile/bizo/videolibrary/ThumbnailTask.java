/*
 * In the background, makes a JPEG thumbnail for every saved movie that lacks one, then tells the
 * activity its content is ready. Movies come from the app movies folder, named with "video_", and
 * the public movies folder, named with the share app name and an underscore. A thumbnail is
 * matched by the movie name with its last four characters swapped for ".jpg", looked up in a
 * listing of the thumbs folder taken once up front.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Generate missing thumbnails */
public class ThumbnailTask extends AsyncTask<Void, Void, Void>
{
	protected BaseActivity activity;
	/**
	 * Shared by all instances, so a task started while another runs does nothing.
	 */
	protected static boolean running = false;
	
	public ThumbnailTask(BaseActivity activity)
	{
		this.activity = activity;
	}
	
	private void saveThumbnail(File movieFile, File outFile)
	{
		FileOutputStream fos = null;
		MediaMetadataRetriever retriever = null;

		try
		{
			fos = new FileOutputStream(outFile);
			Bitmap bmp;
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(movieFile.getAbsolutePath());						
			// With no time given, the retriever chooses the frame.
			bmp = retriever.getFrameAtTime();

			if(!outFile.exists())
				outFile.createNewFile();
			
			// Written as JPEG at quality 90.
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			bmp.recycle();
		}
		catch(Throwable e)
		{
			Log.d("EditorTask", "cannot create thumb for video: " + e);
			// An empty file would count as a made thumbnail on later runs.
			if(fos != null)
				outFile.delete();
		}
		finally
		{
			if(retriever != null)
			{
				try
				{
					retriever.release();
				}
				catch(IOException e)
				{
				}
			}
			if(fos != null)
			{
				try
				{
					fos.close();
				}
				catch(IOException e)
				{
				}
			}
		}
	}
	
	private void generateMissingThumbs()
	{
		// Get list of all saved movies
		List<File> movies = getVideoFiles();
		File thumbsDir = FileLocations.getThumbsDir(activity);
		String[] thumbFilenames = thumbsDir != null ? thumbsDir.list() : null;
		List<String> thumbs = Arrays.asList(thumbFilenames != null ? thumbFilenames : new String[]{});

		// Generate missing thumbnails for movies
		for(File movie: movies)
		{
			// A name must be longer than four characters; "video_12.mp4" gives "video_12.jpg".
			if(movie.getName().length() > 4)
			{
				String thumbFileName = movie.getName().substring(0, movie.getName().length() - 4) + ".jpg";
				if(!thumbs.contains(thumbFileName))
				{
					File thumbFile = FileLocations.getThumbFile(activity, thumbFileName);
					saveThumbnail(movie, thumbFile);
				}
			}
		}
	}

	protected List<File> getVideoFiles()
	{
		return listVideoFiles(activity);
	}

	public static List<File> listVideoFiles(Context context)
	{
		List<File> movies = new ArrayList<File>();

		File[] appMoviesFiles =  FileLocations.getAppMoviesDir(context).listFiles();

		if(appMoviesFiles != null)
		{
			for(File file : appMoviesFiles)
			{
				if(file.getName().startsWith("video_"))
					movies.add(file);
			}
		}

		File[] publicMoviesFiles = FileLocations.getPublicMoviesDir().listFiles();
		String prefix = ((VideoLibraryApp)context.getApplicationContext()).getShareAppName() + "_";

		if(publicMoviesFiles != null)
		{
			for(File file : publicMoviesFiles)
			{
				if(file.getName().startsWith(prefix))
					movies.add(file);
			}
		}

		return movies;
	}

	@Override
	protected Void doInBackground(Void... args)
	{
		// A skipped run still reaches onPostExecute, so the activity is notified either way.
		if(running)
			return null;

		running = true;
		generateMissingThumbs();
		running = false;
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		
		if(activity != null)
			activity.onContentReady();
		// Drops the activity reference after notifying it.
		activity = null;
	}
}
