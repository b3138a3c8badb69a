/*
 * Adds background music to activities: it plays while the activity is both resumed and focused and
 * by default stops when the activity pauses. shouldContinueMusic is cleared at the end of every
 * onResume, so the next onPause stops music unless startActivityWithMusic,
 * startActivityForResultWithMusic or onBackPressed set it first. The flag survives recreation
 * through the saved state, and the sound on/off switch lives in its own preferences file.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public abstract class BaseMusicActivity extends BaseActivity {
    protected static final String SOUND_PREFERENCES_NAME = "soundPreferences";
    protected static final String SOUND_ENABLED_KEY = "soundEnabled";
    protected static final String CONTINUE_MUSIC_KEY = "continueMusic";

    protected boolean hasWindowFocus;
    protected boolean isResumed;
    /**
     * Value that onBackPressed copies into shouldContinueMusic; true keeps music playing when
     * leaving by back.
     */
    protected boolean continueMusicDefault = true;
    protected boolean shouldContinueMusic = true;

    private SharedPreferences getSoundPreferences() {
        return getSharedPreferences(SOUND_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    protected boolean isSoundEnabled() {
        return getSoundPreferences().getBoolean(SOUND_ENABLED_KEY, true);
    }

    protected void stopMusic() {
        MusicPlayer.pause();
    }

    protected boolean startMusic() {
        if (isSoundEnabled()) {
            MusicPlayer.play(this);
            return true;
        }
        return false;
    }

    protected void startActivityForResultWithMusic(Intent intent, int requestCode, boolean shouldContinueMusic) {
        // Decides in onPause whether the music keeps playing
        this.shouldContinueMusic = shouldContinueMusic;
        startActivityForResult(intent, requestCode);
    }

    protected void startActivityWithMusic(Intent intent, boolean shouldContinueMusic) {
        // Decides in onPause whether the music keeps playing
        this.shouldContinueMusic = shouldContinueMusic;
        startActivity(intent);
    }

    protected void setSoundEnabled(boolean isEnabled) {
        // The preference is written first because startMusic checks isSoundEnabled before playing.
        getSoundPreferences().edit().putBoolean(SOUND_ENABLED_KEY, isEnabled).commit();
        if (isEnabled) {
            startMusic();
        } else {
            stopMusic();
        }
    }

    @Override
    public void onBackPressed() {
        shouldContinueMusic = continueMusicDefault;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            shouldContinueMusic = savedInstanceState.getBoolean(CONTINUE_MUSIC_KEY, shouldContinueMusic);
        }
    }

    @Override
    protected void onPause() {
        isResumed = false;
        super.onPause();

        if (!shouldContinueMusic) {
            stopMusic();
        }
    }

    @Override
    protected void onResume() {
        isResumed = true;
        // Music starts here only if focus is already held; otherwise onWindowFocusChanged starts
        // it once focus arrives, so whichever event comes second starts playback.
        if (hasWindowFocus) {
            startMusic();
        }

        super.onResume();

        shouldContinueMusic = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // Written before super so BaseActivity sees a non-empty bundle and adds no
            // placeholder.
            outState.putBoolean(CONTINUE_MUSIC_KEY, shouldContinueMusic);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        hasWindowFocus = hasFocus;
        if (isResumed && hasFocus) {
            startMusic();
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
