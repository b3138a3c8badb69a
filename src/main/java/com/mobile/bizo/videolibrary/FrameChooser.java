/*
 * Lets the user pick a time range of a source video and start processing that range, with a
 * preview, hints, optional ad-unlocked HD and background music. onCreate reads the video facts
 * from the intent extras or a saved Save object, builds the preview and a range bar whose thumbs
 * move the previewed frame, and restores edit mode if a task is still running. startEditing
 * creates the static runningTask, locks the orientation, plays a looping trailer and cycles hints
 * until the task calls back; success opens the player activity, and failure either returns to the
 * chooser (on cancel) or shows an error dialog. Because runningTask is static, a recreated
 * activity reattaches its progress bar and edit UI to a task started by an earlier instance.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdRewardedCallback;
import com.mobile.bizo.ads.AdmobRewardedAdManager;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.common.FileLogObserver;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Frame chooser activity
 *
 */
public class FrameChooser extends BaseMusicActivity {
	public final static String SOURCE_VIDEO_PATH_EXTRA = "source_video_filepath";
	public final static String ORIGINAL_SOURCE_VIDEO_PATH_EXTRA = "org_source_video_filepath";
	public final static String VIDEO_DURATION_MS_EXTRA = "video_duration_ms";
	public final static String VIDEO_WIDTH_EXTRA = "video_width";
	public final static String VIDEO_HEIGHT_EXTRA = "video_height";
	public final static String VIDEO_ROTATION_EXTRA = "video_rotation";
	public final static String ALLOW_FRAME_CHOOSING_EXTRA = "allowframechoosing";

	protected static final int START_EDITING_DIALOG_ID = 98723;
	protected final static int OPTIONS_DIALOG_ID = 38221;
	protected final static int MUSIC_DIALOG_ID = 38222;
	protected final static int FILTER_DIALOG_ID = 38223;

	protected static final int MUSIC_REQUEST_CODE = 9291;

	/**
	 * Returned by getMaxDurationMs, which subclasses may override.
	 */
	protected static final int DEFAULT_MAX_DURATION_MS = 60 * 1000;
	/**
	 * Delay between hint changes; hintHandler reposts itself with it.
	 */
	protected static final int HINT_INTERVAL_MS = 8 * 1000;
	protected static final int DEFAULT_FRAME_INDEX = 0;

	protected static final int RANGE_BAR_ID = 123456;

	/**
	 * When onCreate is invoked with this we can restore all interesting values.
	 */
	protected static final String SAVE_STATE_KEY = "frameChooserSave";

	protected static final int EDITOR_REQUEST_CODE = 928;

	/**
	 * Static so it outlives activity recreation; non-null exactly while processing runs, which is
	 * all isEditing checks. onEditingFinished sets it back to null.
	 */
	protected static EditorTask runningTask;

	protected String sourceVideoPath;

	/**
	 * Path to the original source video.
	 */
	protected String originalVideoPath;

	/**
	 * Set to -1 on a fresh start so the intent extra is read; a value still at or below zero after
	 * that makes onCreate call finishWithError.
	 */
	protected int durationMs;

	protected Point sourceResolution;
	protected int sourceRotation;
	/**
	 * Trailer playback position, taken in onPause and used by playTrailer to seek, so the trailer
	 * resumes where it stopped.
	 */
	protected int moviePosition;

	/**
	 * Selected range in milliseconds, kept in step with the range bar by its listener and passed
	 * to the EditorTask.
	 */
	protected int startTimeMs;
	protected int endTimeMs;

	/**
	 * Last time passed to showFrame; saved in Save and shown again once the preview is prepared or
	 * recreated.
	 */
	protected int showedFrameTimeMs;

	protected MediaMetadataRetriever frameRetriever;
	/**
	 * Becomes true in onPrepared; afterwards preview errors are logged but no longer close the
	 * activity.
	 */
	protected boolean previewPrepared;

	protected FileLogObserver sourceVideoObserver;
	protected FileLogObserver originalVideoObserver;

	protected MusicListManager musicListManager;

	/**
	 * Position in hints of the text hintHandler shows next; reset to 0 when editing finishes.
	 */
	protected int nextHintIndex;

	protected ViewGroup normalContainer;
	protected ViewGroup editContainer;
	protected ViewGroup adContainer;
	protected ProgressBar progressBar = null;
	protected VideoView trailerVideo;
	protected ImageView previewImage;
	protected VideoView previewVideo;

	protected TextSwitcher hintSwitcher;
	protected ImageView startButton = null;

	/**
	 * Orientation read from the manifest before editing locks the screen; restoreOrientation puts
	 * it back.
	 */
	protected int savedScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	protected Dialog cancelDialog;

	protected OptionsDialog optionsDialog;
	protected OptionsDialog.OptionsData optionsData = createOptionsData();

	protected List<String> hints = new ArrayList<String>();

	protected List<AbstractAdManager> adManagers = new ArrayList<AbstractAdManager>();

	private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
		}
	};

	/**
	 * Set in onCreate and by the screen receiver: false when the screen turns off, true when it turns
	 * on again. onStart and onPause skip trailer handling while it is false.
	 */
	protected boolean screenOn;

	protected Handler hintHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each message shows one hint and schedules the next, so after one send the cycle
			// keeps running until removeMessages(0). With one hint and a switcher that already has
			// a child, setCurrentText swaps the text without the slide animation. The index wraps:
			// with 3 hints, index 2 is followed by 0.
			String hintText = hints.get(nextHintIndex);
			if (hints.size() > 1 || hintSwitcher.getChildCount() == 0) {
				hintSwitcher.setText(hintText);
			} else {
				hintSwitcher.setCurrentText(hintText);
			}
			nextHintIndex = (nextHintIndex + 1) % hints.size();
			sendEmptyMessageDelayed(0, HINT_INTERVAL_MS);
		}
	};

	@Override
	@SuppressLint("ShowToast")
	public void onCreate(Bundle savedInstanceState) {
		Log.d("FrameChooser", "onCreate started");

		// The views are looked up before super.onCreate, so they are already set if the base class
		// uses them during that call, for example through the overridden setupContent.
		setContentView(R.layout.frame_chooser);

		normalContainer = (ViewGroup) findViewById(R.id.frame_chooser_normal_container);
		adContainer = (ViewGroup) findViewById(R.id.frame_chooser_ad_container);
		editContainer = (ViewGroup) findViewById(R.id.frame_chooser_edit_container);
		progressBar = (ProgressBar) findViewById(R.id.frame_chooser_progress);
		trailerVideo = (VideoView) findViewById(R.id.frame_chooser_trailer);

		super.onCreate(savedInstanceState);

		VideoLibraryApp app = (VideoLibraryApp)getApplication();

		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		// Unregistered in onDestroy; the receiver keeps screenOn current while the activity lives.
		registerReceiver(screenOffReceiver, screenFilter);

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// screenOn stays false unless the screen is on right now; afterwards only the receiver
		// changes it.
		if (pm.isScreenOn())
			screenOn = true;

		musicListManager = new MusicListManager();

		sourceVideoPath = getIntent().getExtras().getString(SOURCE_VIDEO_PATH_EXTRA);

		if (!TextUtils.isEmpty(sourceVideoPath)) {
			sourceVideoObserver = new FileLogObserver(sourceVideoPath, FileLogObserver.MASK_ALL_EXCEPT_ACCESS, new FileLogObserver.EventCallback[]{new FileLogObserver.LoggerSPEventCallback(getLogger(), "sourceVideo")});
			sourceVideoObserver.startWatching();
		}

		originalVideoPath = getIntent().getExtras().getString(ORIGINAL_SOURCE_VIDEO_PATH_EXTRA);

		// A second observer is added only when the original path differs from the source path, so
		// the same file is never watched twice.
		if (!TextUtils.isEmpty(originalVideoPath) && !sourceVideoPath.equals(originalVideoPath)) {
			originalVideoObserver = new FileLogObserver(originalVideoPath, FileLogObserver.MASK_ALL_EXCEPT_ACCESS, new FileLogObserver.EventCallback[]{new FileLogObserver.LoggerSPEventCallback(getLogger(), "orgSourceVideo")});
			originalVideoObserver.startWatching();
		}

		// A task started by an earlier instance of this activity reports progress to this
		// instance's bar.
		if (runningTask != null) {
			runningTask.setProgressBar(progressBar);
		}

		Save s = null;
		if (null != savedInstanceState) {
			s = (Save) savedInstanceState.getSerializable(SAVE_STATE_KEY);
		}

		if (null != s) {
			moviePosition = s.moviePosition;
			durationMs = s.durationMs;

			startTimeMs = s.startTimeMs;
			endTimeMs = s.endTimeMs;

			showedFrameTimeMs = s.showedFrameTimeMs;

			// Save keeps width and height as Integer so a missing resolution comes back as null
			// and falls through to the intent extras below.
			sourceResolution = null;
			if (s.sourceVideoResolutionWidth != null && s.sourceVideoResolutionHeight != null) {
				sourceResolution = new Point(s.sourceVideoResolutionWidth, s.sourceVideoResolutionHeight);
			}
			sourceRotation = s.sourceVideoRotation;

			savedScreenOrientation = s.savedScreenOrientation;

			nextHintIndex = s.nextHintIndex;

			if (s.optionsData != null) {
				optionsData = s.optionsData;
			}
		} else {
			moviePosition = 0;
			startTimeMs = 0;
			showedFrameTimeMs = 0;
			durationMs = -1;
			nextHintIndex = 0;
		}

		if (sourceResolution == null) {
			int w = getIntent().getExtras().getInt(VIDEO_WIDTH_EXTRA);
			int h = getIntent().getExtras().getInt(VIDEO_HEIGHT_EXTRA);

			sourceResolution = new Point(w, h);
			sourceRotation = getIntent().getExtras().getInt(VIDEO_ROTATION_EXTRA);
		}

		if (durationMs <= 0) {
			durationMs = getIntent().getExtras().getInt(VIDEO_DURATION_MS_EXTRA);
		}

		// On a fresh start the range ends at the full duration, e.g. a 30000 ms video gives 0 to
		// 30000; a saved end of 0 or less is replaced the same way.
		endTimeMs = null != s && endTimeMs > 0 ? s.endTimeMs : durationMs;

		if (0 >= durationMs) {
			// finish only requests closing; the rest of onCreate still runs.
			finishWithError();
		}

		if(shouldShowAds()) {
			// Otherwise adManagers stays the empty list from its initializer, so the lifecycle
			// loops over it do nothing.
			adManagers = createAdManagers();
		}

		setupPreview();

		RangeSeekBar<Integer> rangeSeekBar = new RangeSeekBar<Integer>(0, durationMs, this);
		rangeSeekBar.setId(RANGE_BAR_ID);
		rangeSeekBar.setNotifyWhileDragging(true);

		// the selected range cannot be shorter than 950 ms
		rangeSeekBar.setNormalizedMinDifference(950.0f / Math.max(1, durationMs));

		rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			private Toast toast = Toast.makeText(FrameChooser.this, R.string.range_too_short, Toast.LENGTH_SHORT);

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue, boolean dragging) {
				// The preview follows whichever thumb moved: moving the left thumb from 0 to 2000
				// shows the frame at 2000 ms; if only the right thumb moved, its value is shown.
				if (minValue != startTimeMs) {
					showFrame(minValue);
				} else if (maxValue != endTimeMs) {
					showFrame(maxValue);
				}
				startTimeMs = minValue;
				endTimeMs = maxValue;

				// The bar lets ranges of 950 to 999 ms through, but they still get this warning.
				// It only fires when the thumb is let go (dragging is false) and not while the same
				// toast is on screen, so repeated releases don't stack toasts. A text toast has no
				// view from API 30 on; showing it again then just renews it.
				if (!dragging && (endTimeMs - startTimeMs < 1000) && (toast == null || toast.getView() == null || toast.getView().getWindowVisibility() != View.VISIBLE)) {
					toast.show();
				}
			}
		});

		((LinearLayout) findViewById(R.id.frame_chooser_range_container)).addView(rangeSeekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 740f));

		startButton = (ImageView) findViewById(R.id.frame_chooser_start);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps while a task runs, even if the button is still visible.
				if (!isEditing()) {
					onStartEditClicked();
				}
			}
		});

		hintSwitcher = (TextSwitcher) findViewById(R.id.frame_chooser_hints);

		setupHints();

		hintSwitcher.setInAnimation(this, android.R.anim.slide_in_left);
		hintSwitcher.setOutAnimation(this, android.R.anim.slide_out_right);

		hintSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				TextView t = new TextView(FrameChooser.this);
				t.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				t.setGravity(Gravity.CENTER);
				t.setTextColor(Color.WHITE);
				t.setTextSize(16f);
				return t;
			}
		});

		hintSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the pending message before sending one shows the next hint at once, and
				// only one timer keeps running.
				hintHandler.removeMessages(0);
				hintHandler.sendEmptyMessage(0);
			}
		});

		// Yes cancels the running task through cancelEditing; the No button has no listener, so it
		// only closes the dialog.
		cancelDialog = new AlertDialog.Builder(this).setMessage(R.string.cancel_editing_question).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelEditing();
			}
		}).setNegativeButton(android.R.string.no, null).create();

		// If a task survived recreation, this brings up the edit UI instead of the chooser.
		setEditMode(isEditing());
	}

	/**
	 * Each manager is added only when its key or id is configured. showRewardedAd hands them to
	 * AdHelper in this list order.
	 */
	protected List<AbstractAdManager> createAdManagers() {
		List<AbstractAdManager> adManagers = new ArrayList<AbstractAdManager>();
		if (getVideoApp().isRewardedEnabled()) {
			adManagers.add(new AatkitRewardedAdManager(this, getVideoApp().getUnlockRewardedAdKey(), true));
		}
		final String rewardedAdId = ((VideoLibraryApp) getApplication()).getRewardedAdId();
		if (!TextUtils.isEmpty(rewardedAdId)) {
			adManagers.add(new AdmobRewardedAdManager(this, rewardedAdId));
		}
		return adManagers;
	}

	protected OptionsDialog.OptionsData createOptionsData() {
		return new OptionsDialog.OptionsData();
	}

	protected boolean shouldShowAds() {
        // Ads are used only when the subclass asks for an ad unlock and the user has neither the
        // full version nor an active HD ad unlock; here needsAdUnlock returns false, so it is
        // false.
        return needsAdUnlock() && !UsageManager.isFullVersion(this) && !UsageManager.isHdAdUnlocked(this);
    }

	/**
	 * Static so the cancel dialog can call it without an instance; does nothing when no task runs,
	 * and any exception from the task is logged, not thrown.
	 */
	public static void cancelEditing() {
		if (isEditing()) {
			try {
				runningTask.cancelProcessing();
			} catch (Exception e) {
				Log.e(FrameChooser.class.getSimpleName(), "cancel failed", e);
			}
		}
	}

	public static boolean isEditing() {
		return runningTask != null;
	}

	@Override
	protected boolean startMusic() {
		if (isEditing()) {
			return false;
		} else {
			return super.startMusic();
		}
	}

	protected EditorTask createEditorTask() {
		MusicFileEntry musicFileEntry = optionsData.musicFileEntry;
		// No music file is passed when the user hasn't chosen an entry.
		File file = musicFileEntry != null ? musicFileEntry.getMusicFile() : null;
		return new EditorTask(this, new File(sourceVideoPath), startTimeMs, endTimeMs, durationMs, sourceResolution, sourceRotation, optionsData.hdEnabled, optionsData.filter, optionsData.includeMovieAudio, file);
	}

	/**
	 * Serialized into the instance-state bundle under SAVE_STATE_KEY by onSaveInstanceState and
	 * read back in onCreate.
	 */
	private static class Save implements Serializable {
		private int moviePosition;
		private int startTimeMs;
		private int endTimeMs;
		private Integer sourceVideoResolutionWidth;
		private Integer sourceVideoResolutionHeight;
		private int sourceVideoRotation;
		private int showedFrameTimeMs;
		private int durationMs;
		private boolean videoValidated;
		private int savedScreenOrientation;
		private int nextHintIndex;

		private OptionsDialog.OptionsData optionsData;
	}

	/**
	 * Any Throwable from dismiss is ignored, so onEditingFinished and onDestroy can call this
	 * whatever state the dialog or window is in.
	 */
	protected void dismissCancelDialog() {
		try {
			cancelDialog.dismiss();
		} catch (Throwable e) {
		}
	}

	/**
	 * Reads the orientation declared in the manifest for this activity; if the component is not
	 * found it falls back to unspecified.
	 */
	protected int readScreenOrientation() {
		try {
			ActivityInfo info = getPackageManager().getActivityInfo(new ComponentName(this, FrameChooser.class), PackageManager.GET_META_DATA);
			return info.screenOrientation;
		} catch (PackageManager.NameNotFoundException e) {
			return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
	}

	protected String getTrailerPath() {
		// An android.resource URI pointing at the raw resource named trailer in this app's
		// package.
		return "android.resource://" + getApplicationInfo().packageName + "/raw/trailer";
	}

	protected boolean needsAdUnlock() {
		return false;
	}

	protected int getMaxDurationMs() {
		return DEFAULT_MAX_DURATION_MS;
	}

	protected View getPreviewView() {
		// Only the view matching supportsVideoPreview is ever set up, so setEditMode toggles that
		// one.
		return supportsVideoPreview() ? previewVideo : previewImage;
	}

	protected void showFramePreview() {
		previewImage = (ImageView) findViewById(R.id.frame_chooser_preview_image);
		previewImage.setVisibility(View.VISIBLE);
		// The retriever stays open for loadFrame calls and is released in onDestroy.
		frameRetriever = new MediaMetadataRetriever();
		frameRetriever.setDataSource(sourceVideoPath);
		showFrame(showedFrameTimeMs);
	}

	protected void setupHints() {
		hints.clear();
		// One hint only, so hintHandler swaps the text without animation after it first appears.
		hints.add(getString(R.string.frame_chooser_hint) + "\n" + getString(R.string.frame_chooser_hint_details));
	}

	protected void setupPreview() {
		if (supportsVideoPreview()) {
			setupVideoPreview();
		} else {
			showFramePreview();
		}
	}

	protected void setupVideoPreview() {
		previewVideo = (VideoView) findViewById(R.id.frame_chooser_preview_video);
		previewVideo.setVisibility(View.VISIBLE);

		// The player is muted, started and immediately paused, then seeked to the remembered
		// frame, so the preview shows a still frame instead of playing.
		previewVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				previewPrepared = true;
				mp.setVolume(0, 0);
				previewVideo.start();
				previewVideo.pause();
				showFrame(showedFrameTimeMs);
			}
		});
		previewVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so VideoView's own error dialog is
				// not shown. Before preparation finishes an error means the video cannot be
				// opened, so the activity closes.
				Log.e(FrameChooser.class.getSimpleName(), "VideoView error: what=" + what + ", extra=" + extra + ", ignore=" + previewPrepared);
				if (!previewPrepared) {
					finishWithError();
				}
				return true;
			}
		});
		previewVideo.setVideoPath(sourceVideoPath);
	}

	protected void showFrame(int ms) {
		// Stored before seeking so onPrepared and state saving reuse the latest time.
		showedFrameTimeMs = ms;
		if (supportsVideoPreview()) {
			seekPreview(ms);
		} else {
			loadFrame(ms);
		}
	}

	protected boolean supportsVideoPreview() {
		return true;
	}

	protected void finishWithError() {
		Toast.makeText(FrameChooser.this, R.string.video_open_error, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Edit mode hides the chooser and preview, shows the edit container and trailer, and starts
	 * the hint cycle; leaving it reverses the visibility but doesn't stop hints, which
	 * onEditingFinished does.
	 */
	protected void setEditMode(boolean edit) {
		View previewView = getPreviewView();

		if (edit) {
			normalContainer.setVisibility(View.GONE);
			previewView.setVisibility(View.INVISIBLE);
			editContainer.setVisibility(View.VISIBLE);
			trailerVideo.setVisibility(View.VISIBLE);
			hintHandler.sendEmptyMessage(0);
		} else {
			normalContainer.setVisibility(View.VISIBLE);
			previewView.setVisibility(View.VISIBLE);
			editContainer.setVisibility(View.GONE);
			trailerVideo.setVisibility(View.INVISIBLE);
		}
	}

	protected boolean playTrailer() {
		try {
			// Any failure while setting up or starting the trailer is logged and reported as
			// false; editing goes on without it.
			trailerVideo.setVideoPath(getTrailerPath());

			trailerVideo.seekTo(moviePosition);

			// Errors are swallowed and the completion listener loops the trailer, see the two
			// factory methods below.
			trailerVideo.setOnErrorListener(createErrorListener(trailerVideo));
			trailerVideo.setOnCompletionListener(createCompletionListener(trailerVideo));

			trailerVideo.start();
			return true;
		} catch (Exception e) {
			Log.e(FrameChooser.class.getSimpleName(), "Playing example video has failed", e);
			return false;
		}
	}

	protected void seekPreview(int ms) {
		previewVideo.seekTo(ms);
	}

	protected void startEditing() {
		// Order matters: the edit UI is shown and music stopped before the task exists, and the
		// task must be stored in runningTask before execute so isEditing is true while it runs.
		progressBar.setProgress(0);
		setEditMode(true);
		stopMusic();
		runningTask = createEditorTask();
		runningTask.setListener(new EditorTask.EditorCallback() {
			@Override
			public void onFailure(Object error) {
				// Read before onEditingFinished, which sets runningTask to null. A requested
				// cancel returns to the chooser; any other failure shows the error dialog.
				boolean cancelled = runningTask != null ? runningTask.isCancelRequested() : false;
				onEditingFinished();
				if (cancelled) {
					restoreOrientation();
					try {
						trailerVideo.stopPlayback();
					} catch (Exception e) {
					}
					setEditMode(false);
				} else {
					showErrorDialog(error);
				}
			}

			@Override
			public void onSuccess(String filename, boolean internal, Object saveResult) {
				// Opens the player first; runningTask is then cleared, so onActivityResult later
				// switches the UI back out of edit mode.
				launchVideoResult(filename, internal, saveResult);
				onEditingFinished();
				restoreOrientation();
			}
		});
		runningTask.setProgressBar(progressBar);
		runningTask.execute();
		playTrailer();
		prepareForEditing();
		UsageManager.incrementProcessedMoviesCount(this);
		// An ad-based HD unlock covers one processing run: if it was used, the dialog's HD toggle
		// is switched off and the unlock flag cleared.
		if (optionsDialog != null && optionsData.hdEnabled && UsageManager.isHdAdUnlocked(this)) {
			optionsDialog.setHdEnabled(false);
		}
		UsageManager.setHdAdUnlocked(this, false);
	}

	protected boolean prepareForEditing() {
		// The manifest orientation is saved before the screen is locked, so restoreOrientation can
		// return to it.
		savedScreenOrientation = readScreenOrientation();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		return true;
	}

	public void onEditingFinished() {
		// Clearing the static task ends isEditing; the hint timer is stopped and its index reset
		// for the next run.
		runningTask = null;
		dismissCancelDialog();
		hintHandler.removeMessages(0);
		nextHintIndex = 0;
	}

	protected void restoreOrientation() {
		setRequestedOrientation(savedScreenOrientation);
	}

	protected void onStartEditClicked() {
		if (!isEditing()) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// With ad unlock the options dialog comes first, and closing it starts editing
					// through onDismissRequested; otherwise editing starts directly.
					if (needsAdUnlock()) {
						showDialog(OPTIONS_DIALOG_ID);
					} else {
						startEditing();
					}
				}
			};
			// The same runnable is given for both arguments.
			requestWriteExternalPermissionOrRun(r, r);
		}
	}

	protected void showRewardedAd() {
		// On reward, onAdUnlocked stores the HD unlock and turns HD on in the open options dialog.
		AdHelper.showFirstAvailableAd(new AdRewardedCallback() {
			@Override
			public void onRewardGranted(IAdManager adManager) {
				onAdUnlocked();
			}
		}, adManagers.toArray(new AbstractAdManager[0]));
	}

	protected void onAdUnlocked() {
		UsageManager.setHdAdUnlocked(FrameChooser.this, true);
		if (optionsDialog != null) {
			optionsDialog.setHdEnabled(true);
		}
	}

	@Override
	protected void setupContent() {
		boolean portrait = isPortrait();

		VideoLibraryApp app = (VideoLibraryApp) getApplication();

		app.showBackground(adContainer, portrait ?
				R.drawable.ad_background_portrait :
					R.drawable.ad_background_landscape);

		app.showBackground(editContainer, portrait ?
				R.drawable.edit_background_portrait :
					R.drawable.edit_background_landscape);
	}

	@Override
	protected void unlockFeature(boolean firstTime, boolean repair) {
		super.unlockFeature(firstTime, repair);
		// Posted to the UI thread because it updates the options dialog's view. The HD request
		// made before buying is honoured once and then cleared.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (optionsData.enableHDWhenProPurchased) {
					optionsData.hdEnabled = true;
					optionsData.enableHDWhenProPurchased = false;
					if (optionsDialog != null) {
						optionsDialog.updateHdView();
					}
				}
			}
		});
	}

	protected OptionsDialog.OptionsListener createOptionsListener() {
		return new OptionsDialog.OptionsListener() {

			@Override
			public void onPurchaseRequested() {
				// The rewarded-ad offer is added only if ads are in use and at least one manager
				// has an ad ready; otherwise title, message and listener stay null.
				boolean adReady = false;
				if (shouldShowAds()) {
					for (AbstractAdManager adManager : adManagers) {
						if (adManager.isAdReady()) {
							adReady = true;
							break;
						}
					}
				}
				String title = null;
				String message = null;
				DialogInterface.OnClickListener listener = null;
				if (adReady) {
					title = getString(R.string.rewarded_unlock_title);
					message = getString(R.string.rewarded_unlock_message);
					listener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showRewardedAd();
						}
					};
				}
				showUpgradeDialogWithMessage(title, message, listener);
			}

			@Override
			public void onMusicRequested() {
				showDialog(MUSIC_DIALOG_ID);
			}

			@Override
			public boolean isProPurchased() {
				return isPurchaseFlowInProgress();
			}

			@Override
			public void onFilterRequested() {
				showDialog(FILTER_DIALOG_ID);
			}

			@Override
			public void onDismissRequested() {
				startEditing();
			}
		};
	}

	protected OptionsDialog createOptionsDialog() {
		return new OptionsDialog(this, createOptionsListener(), optionsData);
	}

	@Override
	protected boolean tryPurchasePromotion() {
		// While processing runs no purchase promotion is shown and the pending auto-load handling
		// flag is cleared.
		if (isEditing()) {
			UsageManager.setAutoloadProBuyHandlingNeeded(this, false);
			return false;
		} else {
			return super.tryPurchasePromotion();
		}
	}

	public void launchVideoResult(String filename, boolean internal, Object saveResult) {
		VideoLibraryApp app = (VideoLibraryApp) getApplication();
		Intent i = app.createVideoPlayerIntent();
		// CLEAR_TOP plus all of this activity's extras lets the player return here. The request
		// code makes onActivityResult reset edit mode when the player closes.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtras(getIntent());
		i.putExtra("videopath", filename);
		i.putExtra("internalVideo", internal);
		i.putExtra(ALLOW_FRAME_CHOOSING_EXTRA, true);
		startActivityForResult(i, EDITOR_REQUEST_CODE);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if (id == START_EDITING_DIALOG_ID) {
			return createOptionDialog(START_EDITING_DIALOG_ID, getString(R.string.start_editing_title), getString(R.string.start_editing_message),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startEditing();
				}
			}, true);
		} else if (id == OPTIONS_DIALOG_ID) {
			// Kept in a field so the music and filter dialogs and the ad callbacks can update the
			// same dialog.
			optionsDialog = createOptionsDialog();
			return optionsDialog;
		} else if (id == MUSIC_DIALOG_ID) {
			return musicListManager.createDialog(this, optionsDialog);
		} else if (id == FILTER_DIALOG_ID) {
			// The list is built from Filter.values(), so a filter's ordinal equals its row; the
			// preselection below relies on that. A null filter selects NONE.
			final FilterAdapter adapter = new FilterAdapter(this, Arrays.asList(FFmpegManager.Filter.values()));
			AlertDialog dialog = new AlertDialog.Builder(this).setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog alertDialog = (AlertDialog) dialog;
					ListView listView = alertDialog.getListView();
					int checkedItemPosition = listView.getCheckedItemPosition();
					FFmpegManager.Filter filter = (FFmpegManager.Filter) listView.getItemAtPosition(checkedItemPosition);
					if (optionsDialog != null) {
						optionsDialog.setFilter(filter);
					}
					adapter.setSelectedPosition(checkedItemPosition);
					dialog.dismiss();
				}
			}).create();

			if (optionsData != null) {
				FFmpegManager.Filter filter = optionsData.filter != null ? optionsData.filter : FFmpegManager.Filter.NONE;
				adapter.setSelectedPosition(filter.ordinal());
			}

			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.getListView().setDivider(new ColorDrawable(Color.WHITE));
			// At least 1 px: on a density of 0.75, 1 dp is 0.75, which the int cast turns into 0,
			// so the max raises it to 1.
			dialog.getListView().setDividerHeight(Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics())));
			return dialog;
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (id == MUSIC_DIALOG_ID) {
			// Reconfigured on every showing, since onCreateDialog builds the music dialog only
			// once.
			musicListManager.configureDialog(this, MUSIC_REQUEST_CODE);
		}
		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * If the dialog cannot be shown, for example while the activity is going away, the activity
	 * closes instead.
	 */
	protected void showErrorDialog(Object error) {
		AlertDialog errorDialog = createErrorDialog(error);

		try {
			errorDialog.show();
		} catch (Exception e) {
			// the dialog could not be shown
			finish();
		}
	}

	protected MediaPlayer.OnErrorListener createErrorListener(VideoView view) {
		return new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Every trailer error is treated as handled and ignored.
				return true;
			}
		};
	}

	protected AlertDialog createErrorDialog(Object error) {
		AlertDialog errorDialog = new AlertDialog.Builder(this).create();
		// Not cancelable, so the only way out is OK, which closes the activity.
		errorDialog.setCancelable(false);
		errorDialog.setTitle(R.string.editing_error_title);
		errorDialog.setMessage(getString(R.string.editing_error_message));
		errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		return errorDialog;
	}

	protected void loadFrame(int ms) {
		// The time is capped at 1100 ms before the end and never below 0: for 10000 ms, 9500
		// becomes 8900; for 800 ms, any time becomes 0.
		ms = Math.min(ms, Math.max(durationMs - 1100, 0));

		Bitmap b = null;

		try {
			// getFrameAtTime takes microseconds; the long multiply keeps large times from
			// overflowing an int. On OutOfMemoryError the bitmap stays null and the image is
			// cleared.
			b = frameRetriever.getFrameAtTime(ms * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
		} catch (OutOfMemoryError e) {
			// no frame is shown when there is not enough memory
		}

		if (b != null && sourceRotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(sourceRotation);
			Bitmap b_rot = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			// createBitmap can return the same instance, so the source is recycled only when a new
			// bitmap was made.
			if (b != b_rot) {
				b.recycle();
			}
			b = b_rot;
		}

		previewImage.setImageBitmap(b);
	}

	protected MediaPlayer.OnCompletionListener createCompletionListener(VideoView view) {
		return new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Restarts from the beginning on completion, so the trailer loops while processing
				// runs.
				view.seekTo(0);
				view.start();
			}
		};
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Save save = new Save();

		save.moviePosition = moviePosition;
		save.startTimeMs = startTimeMs;
		save.endTimeMs = endTimeMs;

		save.showedFrameTimeMs = showedFrameTimeMs;

		// A null resolution is stored as null width and height, which onCreate treats as missing.
		save.sourceVideoResolutionWidth = sourceResolution != null ? sourceResolution.x : null;
		save.sourceVideoResolutionHeight = sourceResolution != null ? sourceResolution.y : null;
		save.sourceVideoRotation = sourceRotation;

		save.durationMs = durationMs;
		save.savedScreenOrientation = savedScreenOrientation;
		save.nextHintIndex = nextHintIndex;

		save.optionsData = optionsData;
		outState.putSerializable(SAVE_STATE_KEY, save);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EDITOR_REQUEST_CODE) {
			// Coming back from the player, edit mode follows whether a task still runs.
			setEditMode(isEditing());
		} else if (requestCode == MUSIC_REQUEST_CODE) {
			musicListManager.handleChosenMusic(this, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The trailer restarts only while processing runs and the screen is on.
		if (isEditing() && screenOn) {
			playTrailer();
		}

		if (previewVideo != null) {
			try {
				// Keeps the preview showing a still frame when the activity comes back.
				previewVideo.pause();
			} catch (IllegalArgumentException e) {
				Log.e(FrameChooser.class.getSimpleName(), "Pausing preview video has failed: " + e);
			}
		}
	}

	@Override
	protected void onDestroy() {
		try {
			hintHandler.removeMessages(0);
			if (frameRetriever != null) {
				try {
					// Caught because release declares IOException.
					frameRetriever.release();
				} catch (IOException e) {
				}
			}
			// Pairs with the registerReceiver call in onCreate.
			unregisterReceiver(screenOffReceiver);
			if (previewImage != null) {
				previewImage.setImageBitmap(null);
			}

			if (sourceVideoObserver != null) {
				sourceVideoObserver.stopWatching();
			}

			if (originalVideoObserver != null) {
				originalVideoObserver.stopWatching();
			}

			if (musicListManager != null) {
				musicListManager.releasePlayer();
			}

			if (optionsDialog != null) {
				optionsDialog.onClose();
			}

			for (AbstractAdManager adManager : adManagers) {
				adManager.onDestroy();
			}

			dismissCancelDialog();
			super.onDestroy();
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	protected void onPause() {
		// With the screen off the trailer position and music are left alone; the receiver has
		// already set screenOn to false. A position at or past the end is reset to 0 so the next
		// start replays from the top.
		if (screenOn) {
			if (trailerVideo.isPlaying()) {
				trailerVideo.pause();
			}
			moviePosition = trailerVideo.getCurrentPosition();
			if (moviePosition >= trailerVideo.getDuration()) {
				moviePosition = 0;
			}
			if (musicListManager != null) {
				musicListManager.pausePlayer();
			}
		}
		for (AbstractAdManager adManager : adManagers) {
			adManager.onPause();
		}
		super.onPause();

		Log.d("FrameChooser", "onPause ended");
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (AbstractAdManager adManager : adManagers) {
			adManager.onResume();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isEditing() && keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				// Back while processing asks to cancel, unless a cancel is already pending.
				// super.onKeyDown is skipped, so Back doesn't take its usual path while a task
				// runs.
				if (!runningTask.isCancelRequested()) {
					cancelDialog.show();
				}
			} catch (Exception e) {
				Log.e(FrameChooser.class.getSimpleName(), "showing cancel dialog failed", e);
			}
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
