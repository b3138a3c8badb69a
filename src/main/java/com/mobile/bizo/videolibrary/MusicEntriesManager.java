/*
 * Builds the list of selectable music: an empty "no music" entry, then audio files bundled in the
 * assets music folder, then up to five files the user added. User files are stored as paths in
 * private preferences under keys "0" to "4", oldest first. addUserMusic reads that list, moves the
 * given path to the end, drops the oldest beyond five and rewrites all keys.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MusicEntriesManager
{
	private static final String PREFS_NAME = "userMusic";
	private static final int MAX_USER_MUSIC = 5;
	private static final String MUSIC_DIR = "music";
	
	/** 
	 * Returns full list of all music to select, including the empty item.
	 * @param verifyExists - if true only valid existing files will be returned
	 */
	public static List<AbsMusicEntry>getMusicEntries(Context context, boolean verifyExists)
	{
		List<AbsMusicEntry> result = new ArrayList<AbsMusicEntry>();
		// Add 'empty' music entry
		MusicEmptyEntry empty = new MusicEmptyEntry(context.getString(R.string.no_music));
		result.add(empty);
		
		// Add music stored in assets and added by user
		result.addAll(getAssetMusic(context.getAssets()));
		result.addAll(getUserMusicEntries(context, verifyExists));
		
		return result;
	}

	private static List<AbsMusicEntry> parseAssetMusic(AssetManager assets)
	{
		List<AbsMusicEntry> result = new ArrayList<AbsMusicEntry>();
		String[] musicFileNames = null;
		try
		{
			musicFileNames = assets.list(MUSIC_DIR);
		}
		catch (IOException e)
		{
			Log.e("MusicEntriesManager", "Error parsing assets music", e);
		}
		
		if(musicFileNames == null || musicFileNames.length <= 0)
			return result;
		
		// Sorted by filename, so the part before the first underscore sets the order.
		Arrays.sort(musicFileNames);
		
		for(String assetFilename: musicFileNames)
		{
			// Only .mp3 and .ogg are listed, and a name needs an underscore after its prefix or it
			// is skipped. Example: "02_night_drive.ogg" gives base "02_night_drive", parts "02"
			// and "night_drive", and the name "Night drive".
			if(assetFilename.endsWith(".mp3") || assetFilename.endsWith(".ogg"))
			{
				// Cut off the extension ...
				String baseName = assetFilename.substring(0, assetFilename.lastIndexOf("."));
				// ... and split filename
				String[] parts = baseName.split("_", 2);
				if(parts.length == 2)
				{
					String name = parts[1].replace("_", " ");
					// Capitalize the first letter
					name = name.substring(0, 1).toUpperCase() + name.substring(1);
					result.add(createAssetEntry(name, assetFilename, assets));
				}
			}
		}
		
		return result;
	}

	private static List<String> getUserMusicPaths(Context context, boolean verifyExists)
	{
		List<String> result = new ArrayList<String>();
		
		for(int i = 0; i < MAX_USER_MUSIC; i++)
		{
			// Empty slots are skipped, so the list can hold fewer than five paths.
			String filename = getPrefs(context).getString(String.valueOf(i), null);
			if(filename != null)
			{
				// With verifyExists, paths of files that no longer exist are left out.
				if(!verifyExists || new File(filename).exists())
					result.add(filename);
			}
		}
		
		return result;
	}

	private static List<AbsMusicEntry> getAssetMusic(AssetManager assets)
	{
		return parseAssetMusic(assets);
	}
	
	private static MusicAssetsEntry createAssetEntry(String name, String assetFilename, AssetManager assets)
	{
		return new MusicAssetsEntry(name, MUSIC_DIR + "/" + assetFilename, assets);
	}
	
	private static SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public static void addUserMusic(Context context, String path)
	{
		// Reading with verification drops missing files, so the save below prunes them; removing
		// the path first moves a re-added path to the newest end instead of listing it twice.
		List<String> userMusic = getUserMusicPaths(context, true);
		userMusic.remove(path);
		userMusic.add(path);
		// The oldest entries sit at index 0, so they go first when the list exceeds five.
		while(userMusic.size() > MAX_USER_MUSIC)
			userMusic.remove(0);
		saveUserMusic(context, userMusic);
	}
	
	private static List<AbsMusicEntry> getUserMusicEntries(Context context, boolean verifyExists)
	{
		List<AbsMusicEntry> result = new ArrayList<AbsMusicEntry>();
		
		List<String> userMusic = getUserMusicPaths(context, verifyExists);

		for(String filename: userMusic)
		{
			File file = new File(filename);
			// The entry shows the bare file name, not the full path.
			result.add(new MusicFileEntry(file.getName(), file));
		}
		
		return result;
	}
	
	private static void saveUserMusic(Context context, List<String> userMusic)
	{
		// Clearing first removes keys left above the new list size.
		SharedPreferences.Editor edit = getPrefs(context).edit().clear();
		for(int i = 0; i < userMusic.size(); i++)
		{
			edit.putString(String.valueOf(i), userMusic.get(i));
		}
		edit.commit();
	}
}
