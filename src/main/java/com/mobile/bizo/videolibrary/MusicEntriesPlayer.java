package com.mobile.bizo.videolibrary;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;

public class MusicEntriesPlayer
{
	private MediaPlayer player = new MediaPlayer();
	
	public boolean play(AbsMusicEntry entry) throws IOException
	{
		try
		{
			player.reset();
			if(entry instanceof MusicAssetsEntry)
			{
				AssetFileDescriptor fd = ((MusicAssetsEntry)entry).openAssetFd();
				player.setDataSource(fd.createInputStream().getFD(), fd.getStartOffset(), fd.getLength());
			}
			else
			{
				FileDescriptor fd = entry.openStream().getFD();
				player.setDataSource(fd);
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
	
	public void stop2()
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
