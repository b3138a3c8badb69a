/*
 * Plays one music entry at a time with a single reused MediaPlayer, prepared synchronously.
 */
package com.mobile.bizo.videolibrary;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class MusicEntriesPlayer
{
	private MediaPlayer player = new MediaPlayer();
	
	public boolean play(AbsMusicEntry entry) throws IOException
	{
		// Only IllegalStateException is turned into false; an IOException from setting the source
		// or preparing reaches the caller.
		try
		{
			// Reset returns the player to idle, so any earlier entry is dropped before a new
			// source is set.
			player.reset();
			if(entry instanceof MusicAssetsEntry)
			{
				// Assets are read through a descriptor with an offset and length, since they sit
				// inside the app package.
				AssetFileDescriptor fd = ((MusicAssetsEntry)entry).openAssetFd();
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else
			{
				FileInputStream stream = entry.openStream();
				player.setDataSource(stream.getFD());
				stream.close();
			}
			player.prepare();
			player.start();
			return true;
		}
		catch (IllegalStateException e)
		{
			Log.w("MusicEntriesPlayer", "start() has failed with exception: ", e);
			return false;
		}
	}
	
	public void stop()
	{
		try
		{
			player.stop();
		}
		catch (IllegalStateException e)
		{
			Log.w("MusicEntriesPlayer", "stop() has failed with exception: ", e);
		}
	}
	
	public void release()
	{
		player.release();
	}
}
