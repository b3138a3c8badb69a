/*
 * Stores the chosen maze, the chosen screamer and two recording flags in the preferences from
 * UsageManager.getPreferences, writing each value with a synchronous commit and reading it back
 * with a fixed default.
 */
package com.mobile.bizo.scarymaze2;

import android.content.Context;

import com.mobile.bizo.videolibrary.UsageManager;

public class ScaryMazePrefs extends UsageManager {
	
	protected static final String KEY_MAZE = "maze";
	protected static final String KEY_SCREAMER = "screamer";
	protected static final String KEY_RECORDING = "recording";
	protected static final String KEY_RECORDING_DIALOG_SHOWED = "recordingDialogShowed";

	/**
	 * Enum values are stored by constant name, which getMaze reads back with valueOf.
	 */
	public static void setMaze(Context context, LevelManager.MazeType maze) {
		getPreferences(context).edit().putString(KEY_MAZE, maze.name()).commit();
	}
	
	public static void setRecordingDialogShowed(Context context, boolean showed) {
		getPreferences(context).edit().putBoolean(KEY_RECORDING_DIALOG_SHOWED, showed).commit();
	}
	
	public static void setRecording(Context context, boolean recording) {
		getPreferences(context).edit().putBoolean(KEY_RECORDING, recording).commit();
	}
	
	public static LevelManager.MazeType getMaze(Context context) {
		// A missing key or a name that is not in MazeType makes valueOf throw
		// IllegalArgumentException, which selects MAZE_ORG as the default.
		String type = getPreferences(context).getString(KEY_MAZE, "");
		LevelManager.MazeType result;
		try {
			result = LevelManager.MazeType.valueOf(type);
		} catch(IllegalArgumentException e) {
			result = LevelManager.MazeType.MAZE_ORG;
		}
		return result;
	}
	
	public static ScreamerType getScreamer(Context context) {
		String type = getPreferences(context).getString(KEY_SCREAMER, "");
		ScreamerType result;
		try {
			// Same fallback as getMaze, with BEAST as the default screamer.
			result = ScreamerType.valueOf(type);
		} catch(IllegalArgumentException e) {
			result = ScreamerType.BEAST;
		}
		return result;
	}
	
	public static boolean isRecordingDialogShowed(Context context) {
		// Both recording flags read as false until they are first set.
		return getPreferences(context).getBoolean(KEY_RECORDING_DIALOG_SHOWED, false);
	}
	
	public static boolean isRecording(Context context) {
		return getPreferences(context).getBoolean(KEY_RECORDING, false);
	}
	
	public static void setScreamer(Context context, ScreamerType screamer) {
		getPreferences(context).edit().putString(KEY_SCREAMER, screamer.name()).commit();
	}
}
