/*
 * Runs the music picker dialog: a single-choice list of entries from MusicEntriesManager, where
 * clicking a row previews it through a shared static player and confirming hands the chosen entry,
 * as a file entry, to the OptionsDialog. createDialog must run first, because configureDialog,
 * refreshList and PermissionDeniedRunnable all use the dialog it stores. configureDialog turns the
 * negative button into a launcher for the system audio chooser. Its result comes back through
 * handleChosenMusic, which resolves or copies the file, registers it and reloads the list with the
 * new last entry checked. The player is static, so one instance is shared by every manager until
 * releasePlayer drops it.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MusicListManager {
    protected static final String LOG_TAG = "MusicListManager";

    /**
     * Created lazily on the first preview of a non-empty entry, stopped on every dismiss, and
     * released only by releasePlayer.
     */
    protected static MusicEntriesPlayer player;

    /**
     * Set by createDialog; configureDialog dereferences it without a check, while refreshList does
     * nothing while it is null.
     */
    protected AlertDialog dialog;

    /**
     * Items must be AbsMusicEntry instances, since both dialog listeners cast the checked item to
     * that type.
     */
    protected ListAdapter createAdapter(Context context) {
        return new MusicListAdapter(context, android.R.layout.simple_list_item_single_choice,
                MusicEntriesManager.getMusicEntries(context, true));
    }

    /**
     * Assets entries are copied here on confirm, so the options dialog always receives a real
     * file.
     */
    protected File getCopiedAssetsDir(Context context) {
        return new File(FileLocations.getExternalFilesDir(context), "copiedAssetsMusic");
    }

    public void releasePlayer() {
        if(player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Unlike releasePlayer, this keeps the instance so the next preview reuses it.
     */
    public void pausePlayer() {
        if(player != null) {
            player.stop();
        }
    }

    public AlertDialog createDialog(final Context context, final OptionsDialog optionsDialog) {
        ListAdapter adapter = createAdapter(context);

        // Row 0 starts checked, so confirming without any click selects the first entry.
        dialog = new AlertDialog.Builder(context)
                .setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ListView lv = ((AlertDialog) dialog).getListView();
                        // The checked position is read from the list rather than taken from which,
                        // so a checked row set by refreshList is treated the same way.
                        AbsMusicEntry entry = (AbsMusicEntry) lv.getItemAtPosition(lv.getCheckedItemPosition());
                        if (entry instanceof MusicEmptyEntry) {
                            if (player != null) {
                                player.stop();
                            }
                        } else {
                            // Stays false when play throws IOException, so both a false return and
                            // an exception show the toast and mark the entry unverified.
                            boolean playSuccess = false;

                            try {
                                if (player == null) {
                                    player = new MusicEntriesPlayer();
                                }
                                playSuccess = player.play(entry);
                            } catch (IOException e) {
                                Log.e(LOG_TAG, "music play has failed with exception: ", e);
                            }

                            if (!playSuccess) {
                                Toast.makeText(context, R.string.musicPlayFailed, Toast.LENGTH_SHORT).show();
                            }

                            // The stored result lets the confirm handler skip probing entries that
                            // have already played.
                            entry.setVerified(playSuccess);
                        }
            }
        })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ListView lv = ((AlertDialog) dialog).getListView();
                        AbsMusicEntry entry = null;
                        try {
                            // With nothing checked the position is -1, and the lookup throws;
                            // entry then stays null and the last else branch clears the selection.
                            entry = (AbsMusicEntry) lv.getItemAtPosition(lv.getCheckedItemPosition());
                        } catch (IndexOutOfBoundsException e) {
                            Log.e(LOG_TAG, "music entry position out of bounds", e);
                        }
                        if (entry instanceof MusicFileEntry) {
                            MusicFileEntry fileEntry = (MusicFileEntry) entry;
                            optionsDialog.setMusicFileEntry(fileEntry);

                            // An unverified file, one never previewed or one whose preview failed,
                            // is probed with FFmpeg; a file with no audio stream is still
                            // selected, and the user only sees a warning.
                            if (!entry.isVerified()) {
                                FFmpegManager.FFmpegOutput output = FFmpegManager.probeMedia(context, fileEntry.getMusicFile().getAbsolutePath());
                                if (output.getResult() == FFmpegManager.FFmpegResult.SUCCESS) {
                                    FFmpegManager.VideoInfo info = (FFmpegManager.VideoInfo) output.getData();
                                    if (!info.hasAudio) {
                                        Toast.makeText(context, R.string.noAudioStream, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else if (entry instanceof MusicAssetsEntry) {
                            try {
                                // A failed copy clears the selection instead of keeping a path
                                // that may be incomplete.
                                optionsDialog.setMusicFileEntry(
                                        ((MusicAssetsEntry) entry).copyToFileEntry(getCopiedAssetsDir(context)));
                            } catch (IOException e) {
                                Log.e(LOG_TAG, "Copying music from assets has failed with exception: ", e);
                                optionsDialog.setMusicFileEntry((MusicFileEntry) null);
                            }
                        } else {
                            optionsDialog.setMusicFileEntry((MusicFileEntry) null);
                        }

                        if (optionsDialog != null)
                            optionsDialog.updateMusicView(true);
                    }
                })
                .setNegativeButton(R.string.cancel, null).create();
        // Runs for confirm, cancel and outside taps alike, so a preview never outlives the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(player != null) {
                    player.stop();
                }
            }
        });

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return dialog;
    }

    /**
     * AlertDialog buttons exist only after the dialog has been shown, so this must be called after
     * show; before that getButton returns null.
     */
    public void configureDialog(final AppLibraryActivity fragmentActivity, final int requestCode) {
        // The negative button opens the music chooser instead of closing the dialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setOnClickListener(new MusicChooserClickListener(this, fragmentActivity, requestCode));

        ListView lv = dialog.getListView();
        lv.setDivider(new ColorDrawable(Color.WHITE));
        // One dp is converted to pixels and held at a minimum of 1 so the line never vanishes: at
        // density 0.75 the cast gives 0 and max raises it to 1.
        lv.setDividerHeight(Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, fragmentActivity
                .getResources().getDisplayMetrics())));
        lv.setBackgroundColor(Color.BLACK);
    }

    /**
     * Rebuilds the adapter from MusicEntriesManager rather than updating the old one, so entries
     * added elsewhere appear.
     */
    public void refreshList(Context context, boolean selectLast) {
        if (dialog != null) {
            ListAdapter adapter = createAdapter(context);
            ListView lv = dialog.getListView();
            lv.setAdapter(adapter);

            if (selectLast) {
                // With 5 entries last is 4; checking it, scrolling to it and performing the click
                // runs the single-choice listener, so the new entry is previewed and its verified
                // flag set.
                int last = adapter.getCount() - 1;
                lv.setItemChecked(last, true);
                lv.setSelection(last);
                lv.performItemClick(adapter.getView(last, null, null), last, lv.getItemIdAtPosition(last));
            }
        }
    }

    public void handleChosenMusic(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // A direct file path is tried first; if resolving throws or returns null, the content is
        // copied into the public Downloads directory under the URI's last path segment.
        Uri selectedDocument = data.getData();

        String musicPath = null;
        try {
            musicPath = FileHelper.getPathFromUri(context, selectedDocument);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to get chosen music path, copying instead");
        }
        if (musicPath == null) {
            File externalStorageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            externalStorageDir.mkdirs();
            File musicFile = null;
            if (selectedDocument != null) {
                musicFile = getFileInDir(externalStorageDir, selectedDocument.getLastPathSegment());
            }

            try {
                // A null musicFile makes the copy throw, which lands in the catch below, so
                // musicPath stays null and nothing is added.
                copyUriToFile(context, selectedDocument, musicFile);
                musicPath = musicFile.getAbsolutePath();
            } catch (Exception e) {
                if (musicFile != null) {
                    // Removes the partly written file so that a broken copy is not left behind.
                    musicFile.delete();
                }
                Log.e(LOG_TAG, "music copying has failed", e);
                Toast.makeText(context, R.string.copyFailed, Toast.LENGTH_LONG).show();
            }
        }

        // Reached with a path from either route; the new entry is registered and then checked as
        // the last row.
        if (musicPath != null) {
            MusicEntriesManager.addUserMusic(context, musicPath);
            refreshList(context, true);
        }
    }

    /**
     * File.getName strips directory parts so the result stays directly inside dir:
     * "/x/y/track.mp3" gives "track.mp3", while "dir/.." gives "..", which is rejected like an
     * empty name.
     */
    private static File getFileInDir(File dir, String name) {
        if (name == null) {
            return null;
        }
        String fileName = new File(name).getName();
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            return null;
        }
        return new File(dir, fileName);
    }

    /**
     * Copies in 10 KiB chunks until read returns -1 at the end; exceptions from opening or copying
     * propagate to the caller after the finally block runs.
     */
    protected void copyUriToFile(Context context, Uri uri, File destFile) throws IOException {
        final byte[] buffer = new byte[1024 * 10];
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            outputStream = new FileOutputStream(destFile);
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            // Each close has its own try, so a null stream or a failing close on one side still
            // lets the other close.
            try {
                inputStream.close();
            } catch (Exception e) {
            }
            try {
                outputStream.close();
            } catch (Exception e) {
            }
        }
    }
}
