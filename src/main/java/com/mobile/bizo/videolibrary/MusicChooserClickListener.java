/*
 * Opens the music chooser on click, but only after asking the activity for write-external
 * permission: the granted path runs ChooseMusicRunnable and the denied path runs
 * PermissionDeniedRunnable, and both read this listener's fields.
 */
package com.mobile.bizo.videolibrary;

import android.view.View;

import com.mobile.bizo.common.AppLibraryActivity;

class MusicChooserClickListener implements View.OnClickListener {

    final MusicListManager owner;
    final AppLibraryActivity activity;
    final int requestCode;

    MusicChooserClickListener(MusicListManager owner, AppLibraryActivity activity, int requestCode) {
        this.owner = owner;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(View v) {
        activity.requestWriteExternalPermissionOrRun(
                new ChooseMusicRunnable(this),
                new PermissionDeniedRunnable(this));
    }
}
