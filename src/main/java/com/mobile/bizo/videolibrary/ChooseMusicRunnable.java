/*
 * Builds a chooser for any audio content and starts it for a result, using the activity and
 * request code held by the click listener, so the picked item returns to that activity's result
 * handling.
 */
package com.mobile.bizo.videolibrary;

import android.content.Intent;

class ChooseMusicRunnable implements Runnable {

    final MusicChooserClickListener clickListener;

    ChooseMusicRunnable(MusicChooserClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        final String title = clickListener.activity.getString(R.string.chooseMusic);
        Intent chooser = Intent.createChooser(intent, title);
        clickListener.activity.startActivityForResult(chooser, clickListener.requestCode);
    }
}
