/*
 * Wires the four menu buttons to their screens and decides how a game starts. play chooses among a
 * plain game, a recording game, or the recording notice shown first. A recording game asks for the
 * camera and the microphone, and the answer becomes the MazeGLActivity extra that turns recording
 * on. At creation, the thumbnail task runs at once if storage writing is already allowed.
 */
package com.mobile.bizo.scarymaze2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.mobile.bizo.common.AsyncTaskHelper;
import com.mobile.bizo.videolibrary.BaseActivity;
import com.mobile.bizo.videolibrary.GalleryActivity;
import com.mobile.bizo.videolibrary.UsageManager;
import com.mobile.bizo.videolibrary.VideoEditor;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitManager;

/**
 * The launcher: starts the game, the settings, the saved videos and the video editor. A game that
 * records the player's reaction needs the camera and the microphone; the first time, a notice
 * tells the player so.
 */
public class MenuActivity extends BaseActivity {
	/**
	 * The menu layout's root; setupContent draws the background into it.
	 */
	protected ViewGroup rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The new-example notification opens the launcher with the video to play: it plays once the
		// consent allows (BaseActivity.tryShowUsersContent).
		String autoloadExampleVideoId = getIntent().getStringExtra(VideoEditor.EXTRA_AUTOLOAD_EXAMPLE_VIDEO_ID);
		if (autoloadExampleVideoId != null) {
			UsageManager.setAutoloadExampleVideoId(this, autoloadExampleVideoId);
		}
		// setupContent reads rootView, so the layout and rootView are set before super.onCreate.
		setContentView(R.layout.menu);
		rootView = (ViewGroup) findViewById(R.id.menu_root);
		super.onCreate(savedInstanceState);

		TextFitButton playButton = (TextFitButton) findViewById(R.id.menu_play);
		TextFitButton settingsButton = (TextFitButton) findViewById(R.id.menu_settings);
		TextFitButton videosButton = (TextFitButton) findViewById(R.id.menu_videos);
		TextFitButton editorButton = (TextFitButton) findViewById(R.id.menu_editor);
		new TextFitManager().addViews(playButton, settingsButton, videosButton, editorButton);

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		});
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MenuActivity.this, SettingsActivity.class));
			}
		});
		videosButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MenuActivity.this, GalleryActivity.class));
			}
		});
		editorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The editor finishes itself unless it is the root of its task: it opens in a task of
				// its own (its task affinity in the manifest).
				startActivity(new Intent(MenuActivity.this, VideoEditor.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});

		// Runs at creation only when storage writing is already granted; otherwise the thumbnail
		// task is not started here.
		if (isWriteExternalPermissionGranted()) {
			runStoragePermissionTask();
		}
	}

	@Override
	protected void setupContent() {
		getVideoApp().showBackground(rootView, R.drawable.menu_background);
	}

	/**
	 * Makes the missing thumbnails of the saved videos.
	 */
	@Override
	protected void runStoragePermissionTask() {
		AsyncTaskHelper.executeAsyncTaskParallel(new MazeFileLister(this));
	}

	protected void play() {
		// There are three cases. With recording off, an unrecorded game starts. With recording on
		// and the notice already seen, the permission request comes straight away. Otherwise the
		// notice shows first.
		if (!ScaryMazePrefs.isRecording(this)) {
			startGame(false);
		} else if (ScaryMazePrefs.isRecordingDialogShowed(this)) {
			startRecordingGame();
		} else {
			new AlertDialog.Builder(this).setMessage(R.string.menu_recording_notice)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The flag is saved only on OK, so Cancel closes the dialog without
							// starting a game, and the notice returns on the next Play.
							ScaryMazePrefs.setRecordingDialogShowed(MenuActivity.this, true);
							startRecordingGame();
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
		}
	}

	/**
	 * The reaction is recorded only when both the camera and the microphone are allowed; an
	 * interrupted request (empty answers) counts as a refusal.
	 */
	protected void startRecordingGame() {
		requestPermissions(new PermissionCallback() {
			@Override
			public void onRequestPermissionResult(String[] permissions, int[] grantResults) {
				// Example: camera granted and audio denied gives [GRANTED, DENIED], so granted
				// ends false and the game starts unrecorded. An empty result is already false
				// before the loop runs.
				boolean granted = grantResults.length > 0 && grantResults.length == permissions.length;
				for (int result : grantResults) {
					granted &= result == PackageManager.PERMISSION_GRANTED;
				}
				// The game starts either way; only the recording depends on the answer.
				startGame(granted);
			}
		}, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
	}

	protected void startGame(boolean recordScreamer) {
		Intent intent = new Intent(this, MazeGLActivity.class);
		intent.putExtra(MazeGLActivity.RECORD_SCREAMER_EXTRA, recordScreamer);
		startActivity(intent);
	}
}
