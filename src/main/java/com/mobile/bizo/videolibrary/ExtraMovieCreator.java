/*
 * Converts the movie bundled in assets into an app file at a requested size and rotation, and
 * keeps in private preferences whether a conversion finished and for which rotation.
 * createExtraMovie copies the asset out, measures its duration for progress, picks transpose
 * filters from the rotation and the target orientation, then transcodes through FFmpegManager.
 * getValidExtraMovie reuses that file only when the flag is set, a probe reports the same
 * resolution and the stored rotation matches. The flag is cleared before each conversion and set
 * only after the rotation is saved, so an interrupted run is never treated as valid.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.mobile.bizo.videolibrary.FFmpegManager.FFmpegOutput;
import com.mobile.bizo.videolibrary.FFmpegManager.FFmpegResult;
import com.mobile.bizo.videolibrary.FFmpegManager.Transpose;
import com.mobile.bizo.videolibrary.FFmpegManager.VideoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts the extra movie bundled in assets to a given resolution and rotation
 * and keeps the converted copy.
 */
public class ExtraMovieCreator
{
	public interface ProgressListener
	{
		void onProgress(float progress);
	}
	
	private static final String CONVERTED_KEY = "extraMovieConverted";
	private static final String ROTATION_KEY = "extraMovieRotation";
	
	private static final String PREFS = "extraMoviePreferences";
	
	private static SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
	
	private static boolean isConverted(Context context)
	{
		return getPrefs(context).getBoolean(CONVERTED_KEY, false);
	}
	
	private static void setConverted(Context context, boolean converted)
	{
		getPrefs(context).edit().putBoolean(CONVERTED_KEY, converted).commit();
	}
	
	private static int getRotation(Context context)
	{
		return getPrefs(context).getInt(ROTATION_KEY, 0);
	}
	
	private static boolean setRotation(Context context, int rotation)
	{
		return getPrefs(context).edit().putInt(ROTATION_KEY, rotation).commit();
	}
	
	private static File getExtraMovieFile(Context context)
	{
		return new File(FileLocations.getExternalFilesDir(context), "convertedExtraMovie.mp4");
	}
	/**
	 * Returns the converted extra movie if it was made for the given resolution and rotation, otherwise null.
	 */
	public static File getValidExtraMovie(Context context,Point resolution, int rotation)
	{
		// Without the flag the file may be missing or partial, so no probe is attempted.
		if(!ExtraMovieCreator.isConverted(context))
			return null;

		try
		{
			File convertedFile = getExtraMovieFile(context);
			// A failed probe yields null, and the exception from reading its resolution falls to
			// the catch below, so the method returns null.
			Point curResolution = probeMedia(context, convertedFile).resolution;
			int curRotation = ExtraMovieCreator.getRotation(context);

			// The stored rotation is already reduced modulo 360, so only a caller passing the
			// reduced value, such as 90 rather than 450, gets a match.
			if(!curResolution.equals(resolution) || curRotation != rotation)
				return null;

			return convertedFile;
		}
		catch(Throwable e)
		{
		}

		return null;
	}
	/**
	 * Converts the extra movie from assets to the given resolution and rotation.
	 * @return the converted file or null on failure
	 */
	public static File createExtraMovie(Context context, Point resolution,int rotation, float fps, int maxBitrate, final ProgressListener listener)
	{
		ExtraMovieCreator.setConverted(context, false);		
		File tempMovie = extractAsset(context);
		if(tempMovie == null)
			return null;
		
		File convertedFile = getExtraMovieFile(context);
		
		// One second is used if neither the metadata reader nor the probe yields a duration;
		// progress then reaches 1 after one second of output.
		float duration = 1f;
		try
		{
			duration = readDuration(tempMovie);
		}
		catch (Exception e) 
		{
			// Also reached when the duration metadata is missing, since parsing a null string
			// throws.
			VideoInfo probeInfo = probeMedia(context, tempMovie);
			
			if(probeInfo != null && probeInfo.duration != null)
				duration = probeInfo.duration;
		}
		final float totalDuration = duration;
		
		// Get transpose and transposeAll parameters based on needed rotation
		Transpose transpose = Transpose.NONE;
		Transpose transposeAll = Transpose.NONE;	

		// The remainder keeps the sign, so 450 becomes 90 but -90 stays -90 and matches none of
		// the listed values below.
		int normRotation = rotation % 360;

		// Landscape or square target: 0 and 90 need no transpose, while 180 and 270 apply CLOCK to
		// both parameters. Portrait target: 0 or 90 gives CCLOCK, anything else CLOCK, with
		// transposeAll left NONE. Example: 720x1280 at 270 gives transpose CLOCK.
		if(resolution.x >= resolution.y)
		{
			if(normRotation == 180 || normRotation == 270)
			{
				transpose = Transpose.CLOCK;
				transposeAll = Transpose.CLOCK;
			}
		}
		else
		{
			if(normRotation == 0 || normRotation == 90)
				transpose = Transpose.CCLOCK;
			else
			{
				transpose = Transpose.CLOCK;
			}
		}
				
		// Resize converted movie		
		FFmpegOutput convertResult = FFmpegManager.transcodeToSize(context, tempMovie.getAbsolutePath(), convertedFile.getAbsolutePath(), resolution, transpose, transposeAll, fps, maxBitrate,
				FFmpegManager.createProgressParser(new FFmpegManager.ProgressListener()
		{
			@Override
			public void onProgress(float time, float lastTime)
			{
				// Progress is output time over source duration, capped at 1: 5 s into a 10 s movie
				// reports 0.5.
				float result = Math.min(1f, time / totalDuration);
				if(listener != null)
					listener.onProgress(result);
			}
		}));
		
		Log.i("createExtraMovie", "convertResult=" + convertResult.getResult());
		
		// A failed transcode deletes the output so no partial file remains, and the converted flag
		// stays false.
		if(convertResult.getResult() != FFmpegResult.SUCCESS)
		{
			convertedFile.delete();
			Log.e("createExtraMovie", "convertError=" + convertResult.log);
			return null;
		}
		
		// The converted flag is set only if the rotation commit succeeds, yet the file is returned
		// either way.
		if(setRotation(context, normRotation))
			ExtraMovieCreator.setConverted(context, true);
		
		return convertedFile;
	}
	
	private static VideoInfo probeMedia(Context context, File file)
	{
		// Returns null unless the probe succeeds; the result data is cast to VideoInfo.
		FFmpegOutput probeResult = FFmpegManager.probeMedia(context, file.getAbsolutePath());
		if(probeResult.getResult() == FFmpegResult.SUCCESS)
			return (VideoInfo) probeResult.getData();
		
		return null;
	}
	
	private static float readDuration(File source) throws IOException
	{
		MediaMetadataRetriever m = new MediaMetadataRetriever();
		try
		{
			m.setDataSource(source.getAbsolutePath());
			// Duration metadata is in milliseconds: "2500" gives 2.5 seconds. A missing value
			// makes parseInt throw, which the caller catches.
			int dur = Integer.parseInt(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			return dur / 1000.f;
		}
		finally
		{
			// Release runs even when setDataSource or parsing throws.
			m.release();
		}
	}
	
	private static File extractAsset(Context context)
	{
		InputStream is = null;
		OutputStream os = null;
		try
		{
			is = context.getAssets().open("extraMovie.mp4");
			// The raw copy goes to the extra-movie path from FileLocations; the transcode reads it
			// from there and writes to the converted file.
			os = new FileOutputStream(FileLocations.getExtraMovieFile(context).getAbsolutePath());
			
			// Copies in 10 KB chunks until read returns -1.
			byte[] buffer = new byte[10 * 1024];
			
			for(int len; (len = is.read(buffer)) != -1;)
			{				
				os.write(buffer, 0, len);
			}
			os.flush();
			return FileLocations.getExtraMovieFile(context);
		}
		catch(Exception e)
		{
			// Any failure returns null, which makes createExtraMovie stop before transcoding.
			return null;
		}
		finally
		{
			// Each stream is closed on its own, so a failed close of one does not skip the other.
			if(is != null)
			{
				try 
				{
					is.close();
				} 
				catch (IOException e) 
				{
				}
			}
			if(os != null)
			{
				try 
				{
					os.close();
				} 
				catch (IOException e) 
				{
				}
			}
		}
	}
}
