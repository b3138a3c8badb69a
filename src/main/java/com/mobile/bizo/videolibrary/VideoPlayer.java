/*
 * A full-screen activity that plays the video file named by the launching intent's "videopath"
 * extra in a VideoView and drives a PlayerControllerView through the MediaPlayerControl callbacks
 * it implements. Playback state is captured in onPause, carried through recreation in a
 * serializable Save, and applied again in onCreate and onStart. When playback finishes, and an
 * interstitial is due and some ad manager has an ad ready, a short countdown dialog runs and then
 * the first available ad is shown. An internal video can be copied out by a static
 * SaveInternalVideoTask once write permission is granted. Sharing, deleting and opening external
 * player apps go through managed dialogs and activity results.
 */
package com.mobile.bizo.videolibrary;

import android.Manifest;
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
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.key.KeyTaskListener;
import com.mobile.bizo.key.TaskProgressDialog;
import com.mobile.bizo.key.TaskResult;
import com.mobile.bizo.widget.TextFitButton;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides playback control, the controller calls back here for share, delete and the two
 * player-app buttons, through the overridden onShare, onDelete, onLaunchApp and onLaunchSecondApp.
 */
public class VideoPlayer extends BaseActivity implements PlayerControllerView.MediaPlayerControl {
	public static final String FRAME_RECHOOSING_KEY = "frame_rechoosing";
	public static final String VIDEO_PATH_KEY = "videopath";

	public static final String INTERNAL_VIDEO_KEY = "internalVideo";

	/**
	 * Snapshot written to the Bundle under SAVE_STATE_KEY in onSaveInstanceState and read back in
	 * onCreate; entries carries launchCount.
	 */
	private static class Save implements Serializable {
		private static final long serialVersionUID = 1L;
		private boolean isMoviePlaying;
		private int moviePosition;
		private int entries;
		private boolean adShowed;
		private String lastPlayerAppPackage;
	}

	protected static final String SAVE_STATE_KEY = "videoPlayerSave";

	/**
	 * Ids for the managed dialogs; each is built in onCreateDialog, and some are adjusted again in
	 * onPrepareDialog before being shown.
	 */
	protected static final int DIALOG_ERROR = 914;
	protected static final int DIALOG_DELETE_CONFIRM = 915;
    protected static final int DIALOG_PLAYER_CONFIRM = 916;
    protected static final int DIALOG_SHARE = 917;

	/**
	 * Request codes for startActivityForResult; onActivityResult only tells REQUEST_SHARE_CHOOSER
	 * apart, and clears the remembered player package for every code.
	 */
	protected static final int REQUEST_SHARE_CHOOSER = 297;
    protected static final int REQUEST_PLAYER_APP = 298;
	protected static final int REQUEST_YOUTUBE_SHARE = 317;
	
	protected static final int PLAYER_MODE = 2;
	
	protected static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

	/**
	 * Static, so it outlives single activity instances; a fresh onCreate increments it, so the
	 * first launch yields 0, while a restore copies the saved value instead of counting again.
	 */
	protected static int launchCount = -1;
	/**
	 * Static so a save started before a recreation is handed to the new instance's taskRunner;
	 * while it is non-null, autoplay is suppressed and no second save can start. It is cleared in
	 * the task listener's onResult.
	 */
	protected static SaveInternalVideoTask saveTask;

    /**
     * Replaced in onCreate by createAdManagers; the list order is the order passed to
     * AdHelper.showFirstAvailableAd.
     */
    protected List<AbstractAdManager> adManagers = new ArrayList<>();
	protected AlertDialog progressDialog;
	protected String videoPath;
	protected boolean isInternalVideo;

    protected boolean moviePlaying;
	protected int moviePosition;
	/**
	 * Once true, shouldShowInterstitial stays false; it is saved and restored, so recreating the
	 * activity does not allow a second ad.
	 */
	protected boolean adShowed;
	/**
	 * While true, getCurrentPosition reports the full duration and isPlaying reports false; start
	 * and seekTo clear it.
	 */
	protected boolean playbackCompleted;
	/**
	 * Set by the VideoView error listener; it blocks the interstitial for the rest of this
	 * instance.
	 */
	protected boolean playbackErrored;

    protected String lastPlayerPackage;
    protected TaskProgressDialog taskRunner;

	protected VideoView videoView;
	protected ViewGroup rootContainer;
	protected ViewGroup bannerContainer;
	protected ViewGroup touchContainer;
	protected PlayerControllerView controller;
	protected FrameLayout anchorView;
	protected TextFitButton playButton;
	protected TextFitButton shareButton;
	protected ViewGroup permissionBanner;
	protected TextFitButton saveButton;
    protected AdView bannerAd;
    protected View shareDialogView;

    /**
     * Builds the managers in priority order: the rewarded manager, the interstitial manager (adult
     * user and fullscreen ads enabled), an AdManager when the interstitial id is non-empty, and a
     * Unity manager when a game id is set. Both the second and third entries use the same
     * interstitial id. Each override of isAdsEnabled turns ads off once the full version is owned.
     */
    protected List<AbstractAdManager> createAdManagers() {
		ArrayList<AbstractAdManager> managers = new ArrayList<AbstractAdManager>();

		if(getVideoApp().isRewardedEnabled()){
			AatkitAdManager aatkitAdManager = new AatkitAdManager(this, getVideoApp().getVideoPlayerInterstitialTag(), true) {
				@Override
				protected boolean isAdsEnabled() {
					return !UsageManager.isFullVersion(VideoPlayer.this);
				}
			};
			managers.add(aatkitAdManager);
		}

        if (AppLibraryActivity.isUserAdult(this) && getVideoApp().isFullscreenAdsEnabled()) {
            InterstitialAdManager interstitialAdManager = new InterstitialAdManager(this, getVideoApp().getInterstitialAdId()) {
                @Override
                protected boolean isAdsEnabled() {
                    return !UsageManager.isFullVersion(VideoPlayer.this);
                }
            };
            managers.add(interstitialAdManager);
        }

		String interstitialAdId = getVideoApp().getInterstitialAdId();
		if (!TextUtils.isEmpty(interstitialAdId)) {
			AdManager adMobManager = new AdManager(this, interstitialAdId) {
				@Override
				protected boolean isAdsEnabled() {
					return !UsageManager.isFullVersion(VideoPlayer.this);
				}
			};
			managers.add(adMobManager);
		}

		String unityGameId = getVideoApp().getUnityGameId();
		if (!TextUtils.isEmpty(unityGameId)) {
			UnityAdManager unityAdManager = new UnityAdManager(this, "video") {
				@Override
				protected boolean isAdsEnabled() {
					return !UsageManager.isFullVersion(VideoPlayer.this);
				}
			};
			managers.add(unityAdManager);
		}

        return managers;
    }

	@Override
	public boolean canPause() {
		return videoView.canPause();
	}

	/**
	 * Reads the screenOrientation declared in the manifest for FrameChooser, falling back to
	 * UNSPECIFIED if the component cannot be found; lockOrientation stores the result as the
	 * orientation to apply after the countdown.
	 */
	protected int getFrameChooserOrientation() {
		try {
			ComponentName component = new ComponentName(this, FrameChooser.class);
			return getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA).screenOrientation;
		} catch (PackageManager.NameNotFoundException e) {
			return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
	}

	protected String getShareText() {
		return getString(R.string.share_text);
	}

	/**
	 * Any failure from dismiss, for example when the window is already gone, is swallowed, so
	 * onDestroy and ad callbacks can call this without checking the dialog state.
	 */
	protected void dismissProgressDialog() {
		try {
			if(progressDialog != null)
				progressDialog.dismiss();
		} catch (Throwable e) {
		}
	}

	/**
	 * The controller is bound to this activity and its anchor only once the media is prepared,
	 * right after the view is resized to the video's aspect ratio.
	 */
	protected void initVideoView() {
		videoView = findViewById(R.id.video_view);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				fitVideoToParent(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
				controller.setMediaPlayer(VideoPlayer.this);
				controller.setAnchorView(anchorView);
			}
		});
		videoView.setVideoPath(videoPath);
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				playbackErrored = true;
				return false;
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mpn) {
				playbackCompleted = true;
				controller.show(0);
				onPlaybackCompleted();
			}
		});
	}

	/**
	 * At most one interstitial per activity state, none after a playback error, and none in the
	 * full version.
	 */
	protected boolean shouldShowInterstitial() {
		return !adShowed && !playbackErrored && !UsageManager.isFullVersion(this);
	}

    /**
     * True as soon as one manager reports a ready ad; with an empty list it is false, so no
     * countdown starts.
     */
    protected boolean isAnyAdReady() {
        for(AbstractAdManager adManager : adManagers){
            if(adManager.isAdReady()){
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if package exists.
     */
    protected boolean isYoutubeInstalled() {
        try {
            getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

	/**
	 * @return true if orientation was forced.
	 */
	protected boolean lockOrientation() {
		savedOrientation = getFrameChooserOrientation();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		return true;
	}

	/**
	 * Playback is stopped before the file is deleted. Only a successful delete logs, rescans the
	 * path so the media store drops its entry, hides the controller, removes the thumbnail and
	 * finishes; if the delete fails, nothing else happens.
	 */
	protected void deleteVideo() {
		if (videoView != null) videoView.stopPlayback();
		File videoFile = new File(videoPath);
		if (videoFile.delete()) {
			getLogger().log("VideoPlayer videoDeleted, path=" + videoPath);

			MediaScannerConnection.scanFile(this, new String[] { videoFile.getAbsolutePath() }, new String[] { "video/*" }, null);

			controller.hide();

			// The thumbnail name replaces the last four characters of the file name, e.g.
			// "clip.mp4" becomes "clip.jpg".
			String thumbFileName = videoFile.getName().substring(0, videoFile.getName().length() - 4) + ".jpg";
			File thumbFile = FileLocations.getThumbFile(this, thumbFileName);
			if (thumbFile != null) {
				thumbFile.delete();
			}
			finish();
		}
	}

	/**
	 * The play button comes back so the user can replay; the countdown starts only when an ad is
	 * both due and ready.
	 */
	protected void onPlaybackCompleted() {
		controller.show(0);
		setButtonsVisible(false);

        if(shouldShowInterstitial() && isAnyAdReady()) {
            startCountdown();
		}
	}

	@Override
	public int getBufferPercentage() {
		return videoView.getBufferPercentage();
	}

	@Override
	public int getCurrentPosition() {
		// After completion the full duration is reported, so the progress reads e.g. 30000 of
		// 30000 ms instead of whatever the view returns.
		return playbackCompleted ? getDuration() : videoView.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return videoView.getDuration();
	}

	@Override
	public boolean isPlaying() {
		return playbackCompleted ? false : videoView.isPlaying();
	}

	/**
	 * Called from onResume and the save button; the guards allow one save at a time, only for
	 * internal videos and only with write permission.
	 */
	protected void saveInternalVideo() {
		if (saveTask != null) return;
		if (!isInternalVideo) return;
		if (!isWriteExternalPermissionGranted()) return;

		saveTask = new SaveInternalVideoTask(this, getString(R.string.saving_video), videoPath);
		taskRunner.startTask(saveTask);
	}

	protected void shareVideo() {

        // Scanning first yields a content Uri; if the scan returns none, a file Uri for the path
        // is used. The intent is addressed to the YouTube package directly instead of going
        // through a chooser.
        MediaScannerConnection.scanFile(this, new String[] { videoPath }, new String[] { "video/*" }, new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String path, Uri uri) {
                Uri contentUri = uri != null ? uri : Uri.fromFile(new File(path));

                Intent share = new Intent(Intent.ACTION_SEND);

                share.setType("video/*");
                share.setPackage(YOUTUBE_PACKAGE);
                share.putExtra(Intent.EXTRA_STREAM, contentUri);
                share.putExtra(Intent.EXTRA_TITLE, getShareTitle());
                share.putExtra(Intent.EXTRA_SUBJECT, getShareTitle() + "  " + getString(R.string.share_text));
                share.putExtra(Intent.EXTRA_TEXT, getShareTitle());
                startActivityForResult(share, REQUEST_YOUTUBE_SHARE);
            }
        });
	}

	/**
	 * The result of showFirstAvailableAd is kept in adShowed. When no ad is shown, the controller
	 * is reset and the countdown dialog is dismissed at once; when an ad is shown, the same
	 * cleanup runs in onAdClosed on the UI thread.
	 */
	protected boolean showInterstitialAd() {
		if(shouldShowInterstitial()) {
			adShowed = AdHelper.showFirstAvailableAd(
				new AdCallback() {
					@Override
					public void onAdClosed(IAdManager adManager) {
						super.onAdClosed(adManager);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// controller becomes null in onDestroy, so an ad closing after the
								// activity is torn down skips the UI work.
								if(!isFinishing() && controller != null) {
									try {
										controller.hide();
										controller.show(0);
										setButtonsVisible(false);
										dismissProgressDialog();
									} catch (NullPointerException e) {}
								}
							}
						});
					}
				},
				adManagers.toArray(new AbstractAdManager[0]));

			if(!adShowed) {
				controller.hide();
				controller.show(0);
				dismissProgressDialog();
			}
			return adShowed;
		}
		return false;
	}

	/**
	 * The counter starts at 2.5 and drops by 0.5 every 500 ms, and the label shows Math.round of
	 * it: 3, 2, 2, 1, 1, 0, then at -0.5 it shows 0 and the ad is requested. That is seven ticks
	 * over about 3 seconds.
	 */
	protected void startCountdown() {
		lockOrientation();

		// A one-element array lets the anonymous Runnable change the counter.
		final Float[] countdown = {2.5f};
		final TextView textView = new TextView(this);
		textView.setText(String.valueOf(Math.round(countdown[0])));
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		// Text height is 10% of the shorter screen side in pixels, e.g. 108 px on a 1080x1920
		// display.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) * 0.1f);
		// The dialog cannot be cancelled by the user; it is closed through dismissProgressDialog
		// from the ad paths or onDestroy.
		progressDialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.ad_countdown).replace(".", ""))
			.setView(textView)
			.setCancelable(false).show();

		final Handler handler = new Handler();
		Runnable countdownActions = new Runnable() {
			@Override
			public void run() {
				// Once the activity is finishing or destroyed, the tick neither updates nor
				// reposts, so no ad is requested after leaving.
				boolean shouldContinue = !isFinishing() && !isDestroyed();
				if(shouldContinue) {
					textView.setText(String.valueOf(Math.round(countdown[0])));

					if(countdown[0] < 0){
                        showInterstitialAd();
                        restoreOrientation();
					} else {
                        handler.postDelayed(this, 500);
                    }

					countdown[0] -= 0.5f;
				}
			}
		};
		handler.post(countdownActions);
	}

	/**
	 * Stays UNSPECIFIED until lockOrientation stores FrameChooser's declared orientation.
	 */
	protected int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	protected void restoreOrientation() {
		setRequestedOrientation(savedOrientation);
	}

	/**
	 * Shown only for an internal video that still lacks write permission; it is refreshed on
	 * create and after a successful save.
	 */
	protected void updatePermissionBanner() {
		if (permissionBanner != null) {
			boolean needPermission = isInternalVideo && !isWriteExternalPermissionGranted();
			permissionBanner.setVisibility(needPermission ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The play button is shown only while not playing; the share button is set to GONE in both
	 * branches.
	 */
	protected void setButtonsVisible(boolean isVideoPlaying) {
		if (playButton != null && shareButton != null) {
			if (isVideoPlaying) {
				playButton.setVisibility(View.GONE);
				shareButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
				shareButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Remembers the package so onActivityResult can clear it afterwards. An installed app is
     * launched at once; otherwise the confirm dialog is shown, and its Yes button, wired in
     * onPrepareDialog, calls launchOrInstall. Returns true whenever the dialog is shown.
     */
    protected boolean launchPlayerApp(PlayerControllerView.PlayerApp app) {
        if (app == null) return false;
        if (videoView != null) videoView.stopPlayback();

        lastPlayerPackage = app.packageName;
        if (AppLaunchHelper.isAppInstalled(this, lastPlayerPackage)) {
            return AppLaunchHelper.launchOrInstall(this, app.packageName, videoPath, REQUEST_PLAYER_APP);
        } else {
            showDialog(DIALOG_PLAYER_CONFIRM);
            return true;
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SHARE_CHOOSER) {
			if (isInternalVideo) {
				Toast.makeText(this, R.string.internal_video_share_info, Toast.LENGTH_LONG).show();
			}
		}
        // Runs for every request code, so any returning activity result clears the path handed to
        // the last player app.
        if(lastPlayerPackage != null){
            AppLaunchHelper.clearPath(this, lastPlayerPackage);
            lastPlayerPackage = null;
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.video_player);

		touchContainer = findViewById(R.id.touch_container);
		anchorView = findViewById(R.id.anchor_view);
		rootContainer = findViewById(R.id.root_container);
		bannerContainer = findViewById(R.id.banner_container);

		super.onCreate(savedInstanceState);

		adManagers = createAdManagers();

		Bundle extras = getIntent().getExtras();

		videoPath = extras.getString(VIDEO_PATH_KEY);

		isInternalVideo = extras.getBoolean(INTERNAL_VIDEO_KEY, false);

		// The receiver tracks later screen changes, while PowerManager gives the state at
		// creation, since broadcasts only report transitions.
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenOffReceiver, screenFilter);
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager.isScreenOn()) {
			screenOn = true;
		}

		if (savedInstanceState != null) {
			// The Bundle must hold the Save written by onSaveInstanceState.
			Save save = (Save) savedInstanceState.getSerializable(SAVE_STATE_KEY);
			moviePlaying = save.isMoviePlaying;
			moviePosition = save.moviePosition;
			launchCount = save.entries;
			adShowed = save.adShowed;
            lastPlayerPackage = save.lastPlayerAppPackage;
		} else {
			moviePlaying = (saveTask == null); // if we have saveTask don't start video playing
			moviePosition = 0;
			// On a fresh start launchCount goes up by one, e.g. from -1 to 0 on the first launch
			// in the process.
			launchCount++;
			adShowed = false;
		}

		playButton = findViewById(R.id.play_button);
		if (playButton != null) {
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					start();
				}
			});
		}

		shareButton = findViewById(R.id.share_button);
		if (shareButton != null) {
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    shareVideo();
				}
			});
		}

		// -- media controller

		controller = new PlayerControllerView(this);

		// INVISIBLE, not GONE, keeps the space of the hidden player-app buttons in the controller
		// layout.
		controller.setApp0Visibility(!isInternalVideo && isPlayerAppsEnabled() ? View.VISIBLE : View.INVISIBLE);
		controller.setApp1Visibility(!isInternalVideo && isPlayerAppsEnabled() ? View.VISIBLE : View.INVISIBLE);

		touchContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (controller != null) {
					if (controller.isShowing()) {
						controller.hide();
					} else {
						controller.show();
					}
				}
				return false;
			}
		});

		// -- video view and media

		initVideoView();

		setButtonsVisible(false);

		permissionBanner = findViewById(R.id.permission_banner);

		saveButton = findViewById(R.id.save_button);
		if (saveButton != null) {
			saveButton.setMaxLines(3);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If the rationale can be shown, permission is requested again; otherwise, as
					// on a first request or after "don't ask again", the app settings screen is
					// opened. Once permission is granted, onResume starts the save.
					if (isInternalVideo && !isWriteExternalPermissionGranted()) {
						if (ActivityCompat.shouldShowRequestPermissionRationale(VideoPlayer.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							requestWriteExternalPermissionOrRun(null, null);
						} else {
							startAppSettingsActivity();
						}
					} else if (isInternalVideo && isWriteExternalPermissionGranted()) {
						saveInternalVideo();
					}
				}
			});
		}

		updatePermissionBanner();

		// -- task dialog for saving internal video

		taskRunner = new TaskProgressDialog(this, new KeyTaskListener() {
			@Override
			public void onCancelled() {
			}

			@Override
			public void onProgress(String title, Integer percentage) {
			}

			@Override
			public void onResult(TaskResult taskResult) {
				// On success the player switches to the saved file and stops treating it as
				// internal, which also hides the permission banner. Failure or a null result shows
				// a toast. Either way saveTask is cleared so a new save may start.
				if (taskResult != null && taskResult.isSuccessful()) {
					SaveInternalVideoTask.SaveInternalVideoResult saveTaskResult = (SaveInternalVideoTask.SaveInternalVideoResult) taskResult.getResult();
					videoPath = saveTaskResult.videoFile.getPath();
					isInternalVideo = false;
					updatePermissionBanner();
				}
				else {
					Toast.makeText(VideoPlayer.this, R.string.video_save_failed, Toast.LENGTH_LONG).show();
				}
				saveTask = null;
			}
		});

		// Reattaches a save started by an earlier instance, or passes null when none is running.
		taskRunner.setTask(saveTask);

		String bannerAdId = getVideoApp().getBannerAdId();
		// The banner is shown only for non-internal videos with a non-empty id, an adult user,
		// fullscreen ads enabled and no full version.
		if(bannerContainer != null && !isInternalVideo &&!TextUtils.isEmpty(bannerAdId) && AppLibraryActivity.isUserAdult(VideoPlayer.this) && getVideoApp().isFullscreenAdsEnabled() && !UsageManager.isFullVersion(this)){
            bannerAd = new AdView(this, bannerAdId, AdSize.BANNER_HEIGHT_50);
            // Set a listener to get notified on changes or when the user interact with the ad.
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    // The banner container is hidden on a load error and shown when an ad loads.
                    bannerContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    bannerContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });

            // Add the ad view to the activity layout
            bannerContainer.addView(bannerAd, 0);

            // Request an ad
            bannerAd.loadAd();
        }
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if (id == DIALOG_ERROR) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.error_title)
					.setMessage(R.string.error_message)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		else if (id == DIALOG_DELETE_CONFIRM) {
			return new AlertDialog.Builder(this)
					.setMessage(R.string.delete_video_question)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteVideo();
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.create();
		}
        else if (id == DIALOG_PLAYER_CONFIRM) {
            // The positive button is given no listener here; onPrepareDialog replaces its click
            // handling with the launch-or-install call.
            return new AlertDialog.Builder(this)
                .setMessage(R.string.install_player_app_question)
                .setPositiveButton(android.R.string.yes, null)
                .setNegativeButton(android.R.string.no, null)
                .create();
        }
		else if(id == DIALOG_SHARE){
			// The inflated view is kept in shareDialogView so onPrepareDialog can size it; the
			// YouTube entries stay hidden unless isYoutubeShareAllowed returns true.
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.share_dialog, null);
			View generalShare = view.findViewById(R.id.general_share);
			View youtubeShare = view.findViewById(R.id.youtube_share);
			View youtubeLabel = view.findViewById(R.id.youtube_label);

			if(!isYoutubeShareAllowed()){
				youtubeShare.setVisibility(View.GONE);
				youtubeLabel.setVisibility(View.GONE);
			}

			generalShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onShare();
				}
			});

			youtubeShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareVideo();
				}
			});

			Dialog dialog = new AlertDialog.Builder(this)
					.setView(view)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling the share dialog is another point at which the
							// interstitial may be shown.
							showInterstitialAd();
						}
					})
					.setCancelable(false)
					.create();
			shareDialogView = view;
			return dialog;
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate, then detaches and nulls the controller
		// so late callbacks skip it. The static saveTask is not cleared, so a running save can be
		// picked up by the next instance.
		unregisterReceiver(screenOffReceiver);

		controller.setMediaPlayer(null);
		controller.setAnchorView(null);
		controller = null;

		for(AbstractAdManager adManager : adManagers){
			if(adManager != null){
				adManager.onDestroy();
			}
		}

        if(bannerAd != null){
            bannerAd.destroy();
        }

		if (taskRunner != null) taskRunner.release();
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		for(AbstractAdManager adManager : adManagers){
			if(adManager != null){
				adManager.onPause();
			}
		}

		if (screenOn && videoView != null) {
			if (videoView.isPlaying()) {
				videoView.pause();
				moviePlaying = true;
			}
			else {
				moviePlaying = false;
			}
			moviePosition = playbackCompleted ? 0 : videoView.getCurrentPosition();
		}

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
		if (id == DIALOG_PLAYER_CONFIRM) {
            ((AlertDialog)dialog).getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLaunchHelper.launchOrInstall(VideoPlayer.this, lastPlayerPackage, videoPath, REQUEST_PLAYER_APP);
                    dialog.dismiss();
                }
            });
        } else if(id == DIALOG_SHARE){
			View view = shareDialogView;
			ViewGroup.LayoutParams params = view != null ? view.getLayoutParams() : null;
			if(params != null){
				params.width = (int) ((isPortrait() ? 0.9f : 0.6f) * getResources().getDisplayMetrics().widthPixels);
				params.height = (int) (params.width * 0.4f);
				shareDialogView.setLayoutParams(params);
			}
		}
		super.onPrepareDialog(id, dialog, args);
	}

	@Override
	protected void onResume() {
		for(AbstractAdManager adManager : adManagers){
			if(adManager != null){
				adManager.onResume();
			}
		}

		if (isInternalVideo && isWriteExternalPermissionGranted()) {
			saveInternalVideo();
		}

		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Save save = new Save();
		save.isMoviePlaying = moviePlaying;
		save.moviePosition = moviePosition;
		save.entries = launchCount;
		save.adShowed = adShowed;
        save.lastPlayerAppPackage = lastPlayerPackage;
		outState.putSerializable(SAVE_STATE_KEY, save);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (videoView != null) {
			videoView.seekTo(moviePosition);
			if (moviePlaying && screenOn) {
				start();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void pause() {
		videoView.pause();
		setButtonsVisible(false);
	}

	@Override
	public void seekTo(int pos) {
		// Seeking clears the completed flag so position and playing state come from the view
		// again.
		playbackCompleted = false;
		videoView.seekTo(pos);
	}

	@Override
	public void start() {
		playbackCompleted = false;
		videoView.start();
		controller.show();
		setButtonsVisible(true);
	}
	
	@Override
	protected void setupContent() {
    ((VideoLibraryApp)getApplication()).showBackground(this.anchorView, R.drawable.player_background);
	}

	/**
	 * Scales the video to fit inside its parent while keeping its aspect ratio, e.g. a 1920x1080
	 * video in a 1080x1920 parent gets ratio min(0.5625, 1.78) = 0.5625, giving 1080x607. If any
	 * dimension is 0, such as a parent that has not been laid out yet, it returns false and leaves
	 * the layout unchanged.
	 */
	protected boolean fitVideoToParent(int videoWidth, int videoHeight) {
		int parentWidth = ((View) videoView.getParent()).getWidth();
		int parentHeight = ((View) videoView.getParent()).getHeight();
		if (videoWidth > 0 && videoHeight > 0 && parentWidth > 0 && parentHeight > 0) {
			float ratio = Math.min(parentWidth / (float) videoWidth, parentHeight / (float) videoHeight);
			ViewGroup.LayoutParams params = videoView.getLayoutParams();
			params.width = (int) (videoWidth * ratio);
			params.height = (int) (ratio * videoHeight);
			videoView.setLayoutParams(params);

			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Hook for subclasses; true here, so the controller's player-app buttons depend only on the
	 * video not being internal.
	 */
	protected boolean isPlayerAppsEnabled() {
		return true;
	}

	/**
	 * Hook; false here, so the share dialog never shows its YouTube entries.
	 */
	protected boolean isYoutubeShareAllowed() {
		return false;
	}


	/**
	 * Hook for the title used in the YouTube share extras; here it is empty.
	 */
	protected String getShareTitle(){
		return "";
	}

	@Override
	public void onShare() {
		shareVideoAs("video/*");
	}

	@Override
	public void onLaunchApp(PlayerControllerView.PlayerApp app) {
		launchPlayerApp(app);
	}

	@Override
	public void onLaunchSecondApp(PlayerControllerView.PlayerApp app) {
        launchPlayerApp(app);
	}

	@Override
	public void onDelete() {
		showDialog(DIALOG_DELETE_CONFIRM);
	}

	/**
	 * Scans first to obtain a content Uri, falling back to a file Uri, then opens a chooser. Its
	 * REQUEST_SHARE_CHOOSER result triggers the toast for internal videos.
	 */
	protected void shareVideoAs(final String mimeType) {
		MediaScannerConnection.scanFile(this, new String[] { videoPath }, new String[] { mimeType }, new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri uri) {
				Uri contentUri = uri != null ? uri : Uri.fromFile(new File(path));
				
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType(mimeType);
				share.putExtra(Intent.EXTRA_STREAM, contentUri);
				share.putExtra(Intent.EXTRA_TEXT, getShareText());
				startActivityForResult(Intent.createChooser(share, getString(R.string.share_chooser_title)), REQUEST_SHARE_CHOOSER);
			}
		});
	}

    /**
     * Only SCREEN_ON and SCREEN_OFF are registered, so screenOn follows the last of these two
     * broadcasts.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
        }
    };

    /**
     * Starts false until onCreate checks PowerManager; onPause and onStart read it to avoid
     * capturing or starting playback while the screen is off.
     */
    protected boolean screenOn;

}
