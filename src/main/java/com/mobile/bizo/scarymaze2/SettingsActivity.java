/*
 * Settings screen where the player picks the maze and the screamer and switches recording on or
 * off, with each choice stored in ScaryMazePrefs. Each icon tap moves to the next enum value,
 * wrapping at the end, saves it immediately and reloads the icon through Picasso. The recording
 * switch and its label both flip the stored flag. The switch is then set to the stored value
 * without firing its listener.
 */
package com.mobile.bizo.scarymaze2;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.kyleduo.switchbutton.SwitchButton;
import com.mobile.bizo.videolibrary.BaseActivity;
import com.mobile.bizo.videolibrary.VideoLibraryApp;
import com.mobile.bizo.widget.TextFitManager;
import com.mobile.bizo.widget.TextFitTextView;
import com.squareup.picasso.Picasso;

public class SettingsActivity extends BaseActivity {
	protected ViewGroup rootView;

	protected ImageView mazeIcon;
	protected ImageView screamerIcon;
	protected TextFitTextView mazeLabel;
	protected TextFitTextView screamerLabel;
	protected TextFitTextView recordingLabel;
	protected SwitchButton recordingSwitch;

	protected int screamerIndex;
	protected int mazeIndex;
	/**
	 * The enum arrays fix the cycling order used by the icon taps.
	 */
	protected ScreamerType[] screamerTypes = ScreamerType.values();
	protected LevelManager.MazeType[] mazeTypes = LevelManager.MazeType.values();

	protected void initMazeSelector() {
		LevelManager.MazeType selectedMaze = ScaryMazePrefs.getMaze(this);
		// If the stored maze is not in the array, mazeIndex keeps its initial 0 and the first maze
		// is shown.
		for (int i = 0; i < mazeTypes.length; i++) {
			if (mazeTypes[i] == selectedMaze) {
				mazeIndex = i;
				break;
			}
		}
		mazeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example with 10 entries: from index 9, (9+1) % 10 = 0, so the tap wraps back to
				// the first entry.
				mazeIndex = (mazeIndex + 1) % mazeTypes.length;
				ScaryMazePrefs.setMaze(SettingsActivity.this, mazeTypes[mazeIndex]);

				updateMazeIcon();
			}
		});

		updateMazeIcon();
	}

	protected void initScreamerSelector() {
		ScreamerType selectedScreamer = ScaryMazePrefs.getScreamer(this);
		for (int i = 0; i < screamerTypes.length; i++) {
			if (screamerTypes[i] == selectedScreamer) {
				screamerIndex = i;
				break;
			}
		}
		screamerIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				screamerIndex = (screamerIndex + 1) % screamerTypes.length;
				ScaryMazePrefs.setScreamer(SettingsActivity.this, screamerTypes[screamerIndex]);

				updateScreamerIcon();
			}
		});

		updateScreamerIcon();
	}
	
	/**
	 * The stored flag is inverted rather than set from the switch's isChecked, so both the switch
	 * and the label share this one path.
	 */
	protected void toggleRecording() {
		ScaryMazePrefs.setRecording(SettingsActivity.this, !ScaryMazePrefs.isRecording(this));
		updateRecordingSwitch();
	}

	protected void updateMazeIcon() {
		Picasso.with(this).load(mazeTypes[mazeIndex].iconResId).fit().centerInside().into(mazeIcon);
	}

	protected void updateRecordingSwitch() {
		// setCheckedNoEvent updates the switch without calling its listener, so the change does
		// not call toggleRecording again.
		recordingSwitch.setCheckedNoEvent(ScaryMazePrefs.isRecording(this));
	}

	protected void updateScreamerIcon() {
		Picasso.with(this).load(screamerTypes[screamerIndex].iconResId).fit().centerInside().into(screamerIcon);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// rootView is looked up before super.onCreate, so setupContent, which reads it, sees a
		// non-null view even when called during that call.
		setContentView(R.layout.settings);
		rootView = (ViewGroup) findViewById(R.id.settings_root);
		super.onCreate(savedInstanceState);

		mazeLabel = (TextFitTextView) findViewById(R.id.settings_maze_label);
		screamerLabel = (TextFitTextView) findViewById(R.id.settings_screamer_label);
		mazeIcon = (ImageView) findViewById(R.id.settings_maze_icon);
		screamerIcon = (ImageView) findViewById(R.id.settings_screamer_icon);
		recordingLabel = (TextFitTextView) findViewById(R.id.settings_recording_label);
		recordingSwitch = (SwitchButton) findViewById(R.id.settings_recording_button);

		new TextFitManager().addViews(mazeLabel, screamerLabel);
		
		recordingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggleRecording();
			}
		});
		recordingLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleRecording();
			}
		});
		
		// The switch is synchronised before the listeners first matter. The two selectors then
		// load their stored choices and show their icons.
		updateRecordingSwitch();
		initMazeSelector();
		initScreamerSelector();
	}

	/**
	 * Shows the menu background image behind the root view through the application object.
	 */
	@Override
	protected void setupContent() {
		((VideoLibraryApp) getApplication()).showBackground(rootView, R.drawable.menu_background);
	}
}
