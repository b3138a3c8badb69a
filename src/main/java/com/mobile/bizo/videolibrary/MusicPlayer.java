/*
 * Plays the bundled background track on a loop through one static MediaPlayer created on first
 * play; stop releases it, so the next play creates a fresh one, while pause keeps it for resuming.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class MusicPlayer {

	private static MediaPlayer player;

    public static void play(Context context) {
        if(player == null) {
        	player = MediaPlayer.create(context, R.raw.background_music);
		}

        if(player != null) {
        	player.setLooping(true);
            player.start();
        }
        else {
            Log.d("MusicManager", "Player not created");
        }
    }

	public static void stop() {
		if(player != null) {
			player.release();
			player = null;
		}
	}

	public static void pause() {
		if(player != null) {
			player.pause();
		}
	}
}
