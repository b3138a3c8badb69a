/*
 * Plays a raw resource through MediaPlayer and, each time playback completes, restarts it from the
 * beginning while repeats remain. A player created with loops 2 plays three times in total once
 * started. Every control method swallows IllegalStateException, so a call made in the wrong player
 * state does nothing.
 */
package com.mobile.bizo.scarymaze2;

import android.content.Context;
import android.media.MediaPlayer;

public class LoopingAudioPlayer {
	protected MediaPlayer player;
	protected int loopsRemaining;

	public LoopingAudioPlayer(Context context, int resId, int loops) throws RuntimeException {
		this.loopsRemaining = loops;
		player = MediaPlayer.create(context, resId);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// With loops 2, the first completion restarts and leaves 1, the second restarts
				// and leaves 0, and the third completion ends playback.
				if (loopsRemaining > 0) {
					player.seekTo(0);
					LoopingAudioPlayer.this.start();
					loopsRemaining--;
				}
			}
		});
	}

	public boolean isPlaying() {
		try {
			return player.isPlaying();
		} catch (IllegalStateException ignored) {
		}
		return false;
	}

	public void pause() {
		try {
			if (player.isPlaying()) {
				player.pause();
			}
		} catch (IllegalStateException ignored) {
		}
	}

	public void release() {
		try {
			player.release();
		} catch (IllegalStateException ignored) {
		}
	}
	
	public void start(){
		try{
			player.start();
		}catch (IllegalStateException ignored) {
		}
	}
}
