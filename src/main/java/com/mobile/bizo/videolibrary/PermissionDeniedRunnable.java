/*
 * When write permission is refused, shows the activity's permission snackbar anchored to the music
 * dialog's window, so the owner's dialog must already exist.
 */
package com.mobile.bizo.videolibrary;

class PermissionDeniedRunnable implements Runnable {

    final MusicChooserClickListener clickListener;

    PermissionDeniedRunnable(MusicChooserClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        clickListener.activity.showWriteExternalPermissionNeededSnackbar(
                clickListener.activity.getString(R.string.writePermissionNeeded),
                clickListener.owner.dialog.getWindow().getDecorView());
    }
}
