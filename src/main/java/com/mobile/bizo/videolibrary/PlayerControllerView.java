/*
 * Bottom-anchored video controller overlay that drives a MediaPlayerControl. It offers a
 * play/pause button, a seek bar with elapsed and total time, and delete, share and two other-app
 * buttons whose clicks are forwarded to the player interface. setAnchorView inflates the controls
 * as this view's child, and setMediaPlayer connects the player. show adds this view to the anchor,
 * starts a once-a-second progress tick and schedules an auto-hide, which hide undoes. Both timers
 * run through one Handler with two message kinds. Touches, trackball moves and most keys restart
 * the hide timer, and while the seek bar is dragged the ticks stop and the player seeks on each
 * user move.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class PlayerControllerView extends FrameLayout {

  private final static String TAG = "PlayerControllerView";
  private Context context;
  private View view;
  private MediaPlayerControl mediaPlayer;
  private ViewGroup anchorView;
  private ProgressBar progressBar;
  private TextView currentTimeView;
  private TextView durationView;
  /**
   * True while this view is attached to the anchor by show; it prevents adding the view twice.
   */
  private boolean showing;
  /**
   * True while the user drags the seek bar. updateProgress and the tick loop make no updates
   * during the drag.
   */
  private boolean dragging;
  private boolean ready;
  private static final int MSG_HIDE = 1;
  private static final int MSG_UPDATE_PROGRESS = 2;
  /**
   * Reusable buffer behind formatter. formatTime clears it on each call so results do not
   * accumulate.
   */
  StringBuilder formatBuilder;
  Formatter formatter;
  private ImageButton playPauseButton;
  private TextFitButton deleteButton;
  private TextFitButton shareButton;
  private TextFitButton app0Button;
  private TextFitButton app1Button;

  /**
   * Chosen by resolveOtherApps whenever views are built. A click on app0 goes to onLaunchApp and a
   * click on app1 goes to onLaunchSecondApp.
   */
  private PlayerControllerView.PlayerApp app0;
  private PlayerControllerView.PlayerApp app1;
  private Handler handler = new MessageHandler(this);
  private TextFitManager buttonTextFitter = new TextFitManager();

  /**
   * Remembered so that a visibility set before the buttons exist is applied when initViews creates
   * them.
   */
  private int app0Visibility = View.VISIBLE;
  private int app1Visibility = View.VISIBLE;

  /**
   * Milliseconds of inactivity before auto-hide. A value of zero keeps the controller up until
   * hide is called.
   */
  private int defaultShowTimeout = 3000;

  public interface MediaPlayerControl {

    void start();

    void pause();

    int getDuration();

    int getCurrentPosition();

    void seekTo(int pos);

    boolean isPlaying();

    int getBufferPercentage();

    boolean canPause();

    void onDelete();

    void onShare();

    void onLaunchApp(PlayerApp app);

    void onLaunchSecondApp(PlayerApp app);
  }

  /**
   * Constructor used by layout inflation. view stays null here, so onFinishInflate does nothing
   * until setAnchorView builds the controls.
   */
  public PlayerControllerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    view = null;
    this.context = context;

    ready = true;

    Log.i(TAG, "PlayerControllerView");
  }

  public PlayerControllerView(Context context) {
    super(context);
    this.context = context;
    Log.i(TAG, "PlayerControllerView");
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Without a player, every key is swallowed, including back and volume.
    if (mediaPlayer == null) {
      return true;
    }

    int keyCode = event.getKeyCode();
    // Repeats of a held key have a count above zero. Only the first press acts, so holding
    // play/pause does not flip the state over and over.
    final boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
    if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE) {
      if (uniqueDown) {
        togglePlayPause();
        show(defaultShowTimeout);
        if (playPauseButton != null) {
          playPauseButton.requestFocus();
        }
      }
      return true;
    }
    else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
      if (uniqueDown && !mediaPlayer.isPlaying()) {
        mediaPlayer.start();
        updatePlayPauseButton();
        show(defaultShowTimeout);
      }
      return true;
    }
    else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
      if (uniqueDown && mediaPlayer.isPlaying()) {
        mediaPlayer.pause();
        updatePlayPauseButton();
        show(defaultShowTimeout);
      }
      return true;
    }
    else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
      // Volume keys pass through without showing the controller.
      return super.dispatchKeyEvent(event);
    }
    else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
      if (uniqueDown) {
        hide();
      }
      return true;
    }

    // Any other key shows the controller, which restarts its hide timer, and is then dispatched
    // normally.
    show(defaultShowTimeout);
    return super.dispatchKeyEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Consumes every touch that reaches this view, so it does not fall through to views under the
    // overlay.
    return true;
  }

  @Override
  public boolean onTrackballEvent(MotionEvent ev) {
    show(defaultShowTimeout);
    return false;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Each touch restarts the auto-hide timer before the child controls see it, even when a child
    // consumes the touch.
    show(defaultShowTimeout);

    return super.dispatchTouchEvent(ev);
  }

  /**
   * Replaces any previous controls; passing null only clears them. The anchor is the parent that
   * show later attaches this view to.
   */
  public void setAnchorView(ViewGroup view) {
    anchorView = view;

    removeAllViews();
    if (view != null) {
      addView(createControllerView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
  }

  /**
   * Applied at once if the button exists, and remembered for buttons built later.
   */
  public void setApp0Visibility(int visibilty) {
    app0Visibility = visibilty;
    if (app0Button != null) {
      app0Button.setVisibility(visibilty);
    }
  }

  public void setApp1Visibility(int visibilty) {
    app1Visibility = visibilty;
    if (app1Button != null) {
      app1Button.setVisibility(visibilty);
    }
  }

  public void setDefaultShowTimeout(int defaultShowTimeout) {
    this.defaultShowTimeout = defaultShowTimeout;
  }

  /** Sets the player that this controller drives. */
  public void setMediaPlayer(MediaPlayerControl player) {
    mediaPlayer = player;
    // Refreshes the icon immediately. The call does nothing if the controls are not built yet.
    updatePlayPauseButton();
  }

  private void initViews(View v) {
    // This must run first, because the app buttons below read app0 and app1.
    resolveOtherApps();

    boolean landscape = getContext().getResources().getDisplayMetrics().widthPixels > getContext().getResources().getDisplayMetrics().heightPixels;

    int buttonSize = (int) Util.pxFromDp(getContext(), 60);
    int buttonWidth = (int) (buttonSize * 0.72f);
    // With 60dp at density 2 (120px): the button width is 86, the margin is 30 (60 in landscape),
    // and the play margin is 24 (48 in landscape).
    int marginSize = ((int) (buttonSize * 0.25f)) * ((landscape) ? 2 : 1);
    int playButtonMargin = ((int) (buttonSize * 0.20f)) * ((landscape) ? 2 : 1);

    Bitmap iconSrc = BitmapFactory.decodeResource(getResources(), R.drawable.player_app_icon);
    float rightRatio = 0.75f;
    float topRatio = 0.55f;
    float bottomRatio = 0.25f;
    RectF iconPosition = new RectF(0f, topRatio, rightRatio, bottomRatio);
    Matrix.ScaleToFit scaleToFit = Matrix.ScaleToFit.FILL;

    playPauseButton = v.findViewById(R.id.player_play_pause);
    if (playPauseButton != null) {
      playPauseButton.requestFocus();
      playPauseButton.setOnClickListener(playPauseClickListener);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playPauseButton.getLayoutParams();
      // The play button is a square 60% of the base size, which is 72px in the example above.
      params.width = params.height = (int) (buttonSize * 0.60f);
      params.leftMargin = marginSize;
      playPauseButton.setLayoutParams(params);
    }

    deleteButton = v.findViewById(R.id.player_rewind);
    if (deleteButton != null) {
      deleteButton.setOnClickListener(deleteClickListener);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) deleteButton.getLayoutParams();
      params.width = buttonWidth;
      params.height = buttonSize;
      params.rightMargin = marginSize;
      deleteButton.setLayoutParams(params);
    }

    shareButton = v.findViewById(R.id.player_forward);
    if (shareButton != null) {
      shareButton.setOnClickListener(shareClickListener);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) shareButton.getLayoutParams();
      params.width = buttonWidth;
      params.height = buttonSize;
      params.leftMargin = playButtonMargin;
      params.rightMargin = playButtonMargin;
      shareButton.setLayoutParams(params);
    }

    app0Button = v.findViewById(R.id.player_app0);
    if (app0Button != null) {
      app0Button.setText(app0.nameResId);
      app0Button.setBackgroundResource(app0.backgroundResId);
      app0Button.setIcon(iconSrc, iconPosition, scaleToFit);
      app0Button.setOnClickListener(app0ClickListener);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) app0Button.getLayoutParams();
      params.width = buttonWidth;
      params.height = buttonSize;
      app0Button.setLayoutParams(params);
      app0Button.setVisibility(app0Visibility);
    }

    app1Button = v.findViewById(R.id.player_app1);
    if (app1Button != null) {
      app1Button.setText(app1.nameResId);
      app1Button.setBackgroundResource(app1.backgroundResId);
      app1Button.setIcon(iconSrc, iconPosition, scaleToFit);
      app1Button.setOnClickListener(app1ClickListener);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) app1Button.getLayoutParams();
      params.width = buttonWidth;
      params.height = buttonSize;
      params.leftMargin = playButtonMargin;
      params.rightMargin = playButtonMargin;
      app1Button.setLayoutParams(params);
      app1Button.setVisibility(app1Visibility);
    }

    buttonTextFitter.addViews(deleteButton, shareButton, app0Button, app1Button);

    progressBar = v.findViewById(R.id.player_progress);
    if (progressBar != null) {
      if (progressBar instanceof SeekBar) {
        SeekBar seeker = (SeekBar) progressBar;
        seeker.setOnSeekBarChangeListener(seekBarListener);
      }
      // Progress is expressed in thousandths of the duration. updateProgress and the seek listener
      // both use this 0 to 1000 scale.
      progressBar.setMax(1000);
    }

    durationView = v.findViewById(R.id.player_duration);
    currentTimeView = v.findViewById(R.id.player_current_time);
    formatBuilder = new StringBuilder();
    formatter = new Formatter(formatBuilder, Locale.getDefault());
  }

  /**
   * Takes, in declaration order, the first two PlayerApp entries whose package differs from this
   * app's package. Running as the reverse app gives SLOW_MOTION and VIDEO_FILTERS, and running as
   * the slow-motion app gives VIDEO_FILTERS and REVERSE. The three package names differ, so at
   * most one entry is excluded and at least two remain.
   */
  private void resolveOtherApps() {
    PlayerApp[] apps = PlayerApp.values();
    List<PlayerApp> otherApps = new ArrayList<PlayerApp>();
    String packageName = getContext().getPackageName();
    for (PlayerApp app : apps) {
      if (!app.packageName.equals(packageName)) {
        otherApps.add(app);
      }
    }

    app0 = otherApps.get(0);
    app1 = otherApps.get(1);
  }

  /**
   * Milliseconds are truncated to whole seconds, and hours appear only when nonzero. For example,
   * 65000 ms gives 01:05 and 3725000 ms gives 1:02:05.
   */
  private String formatTime(int timeMs) {
    int totalSeconds = timeMs / 1000;

    int seconds = totalSeconds % 60;
    int minutes = (totalSeconds / 60) % 60;
    int hours = totalSeconds / 3600;

    formatBuilder.setLength(0);
    return (hours > 0) ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : formatter.format("%02d:%02d", minutes, seconds).toString();
  }

  /**
   * Returns the current position in ms. With no player, or during a drag, it returns 0 and updates
   * nothing.
   */
  private int updateProgress() {
    if (mediaPlayer == null || dragging) {
      return 0;
    }

    int position = mediaPlayer.getCurrentPosition();
    int duration = mediaPlayer.getDuration();
    if (progressBar != null) {
      // A zero duration leaves the bar where it is instead of dividing by zero. For example,
      // position 30000 of 120000 gives 250 of 1000.
      if (duration > 0) {
        // use long to avoid overflow
        long pos = 1000L * position / duration;
        progressBar.setProgress((int) pos);
      }
      int percent = mediaPlayer.getBufferPercentage();
      // Multiplying the buffer percentage by 10 matches the 0 to 1000 scale, so 40% becomes 400.
      progressBar.setSecondaryProgress(percent * 10);
    }

    if (durationView != null) {
      durationView.setText(formatTime(duration));
    }

    if (currentTimeView != null) {
      currentTimeView.setText(formatTime(position));
    }

    return position;
  }

  public boolean isShowing() {
    return showing;
  }

  protected View createControllerView() {
    LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent; setAnchorView then adds it with match-parent params.
    view = inflate.inflate(R.layout.player_controller, null);

    initViews(view);

    return view;
  }

  /**
   * Show the controller on screen. It will go away automatically after the default show timeout of inactivity.
   */
  public void show() {
    show(defaultShowTimeout);
  }

  /**
   * Show the controller on screen. It will go away automatically if 'timeout' milliseconds of inactivity has elapsed since the latest key event or if 'timeout'
   * has passed since the call to this function. If 'timeout' is set to zero then controller will stay on the screen until you call hide().
   */
  public void show(int timeout) {
    // The view is attached only once and only when an anchor is set. Later calls just refresh the
    // icon, restart the progress tick and re-arm the hide timer.
    if (!showing && anchorView != null) {
      updateProgress();
      if (playPauseButton != null) {
        playPauseButton.requestFocus();
      }
      updatePauseState();

      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
      anchorView.addView(this, params);
      showing = true;
    }
    updatePlayPauseButton();
    handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);

    Message msg = handler.obtainMessage(MSG_HIDE);
    // The new hide message is not queued yet, so this removal cancels only the earlier timer.
    handler.removeMessages(MSG_HIDE);
    if (timeout != 0) {
      handler.sendMessageDelayed(msg, timeout);
    }
  }

  public void updatePlayPauseButton() {
    if (view == null || playPauseButton == null || mediaPlayer == null) {
      return;
    }

    if (mediaPlayer.isPlaying()) {
      playPauseButton.setImageResource(R.drawable.player_pause);
    }
    else {
      // Within 200 ms of the end, the replay icon replaces play. For example, position 9850 of
      // 10000 gives 10050 > 10000.
      final boolean nearEndOfVideo = mediaPlayer.getCurrentPosition() + 200 > mediaPlayer.getDuration();
      playPauseButton.setImageResource(nearEndOfVideo ? R.drawable.player_replay : R.drawable.player_play);
    }
  }

  public void hide() {
    if (anchorView == null) {
      return;
    }

    try {
      anchorView.removeView(this);
      // Removing pending ticks ends the once-a-second loop until show starts it again.
      handler.removeMessages(MSG_UPDATE_PROGRESS);
    }
    catch (IllegalArgumentException ex) {
      Log.w("MediaController", "already removed");
    }
    // Reset even when removal threw, so the next show attaches the view again.
    showing = false;
  }

  private void updatePauseState() {
    if (mediaPlayer == null) {
      return;
    }

    try {
      // This code only ever disables the button. It never re-enables it when pausing becomes
      // possible.
      if (playPauseButton != null && !mediaPlayer.canPause()) {
        playPauseButton.setEnabled(false);
      }
    }
    catch (IncompatibleClassChangeError ex) {
    }
  }

  @Override
  public void onFinishInflate() {
    // Acts only when createControllerView has already inflated the controls. Views from XML
    // inflation alone are not wired here.
    if (view != null) {
      initViews(view);
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    if (playPauseButton != null) {
      playPauseButton.setEnabled(enabled);
    }

    if (deleteButton != null) {
      deleteButton.setEnabled(enabled);
    }

    if (shareButton != null) {
      shareButton.setEnabled(enabled);
    }

    if (app0Button != null) {
      app0Button.setEnabled(enabled);
    }

    if (app1Button != null) {
      app1Button.setEnabled(enabled);
    }

    if (progressBar != null) {
      progressBar.setEnabled(enabled);
    }

    // Run after the loop so that, even when enabling, a player that cannot pause keeps its button
    // disabled.
    updatePauseState();

    super.setEnabled(enabled);
  }

  private OnClickListener playPauseClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      togglePlayPause();
      show(defaultShowTimeout);
    }
  };

  private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onStartTrackingTouch(SeekBar bar) {
      // A one-hour timeout keeps the controller on screen while the thumb is held.
      show(3600000);

      dragging = true;

      // By removing these pending progress messages we make sure
      // that a) we won't update the progress while the user adjusts
      // the seekbar and b) once the user is done dragging the thumb
      // we will post one of these messages to the queue again and
      // this ensures that there will be exactly one message queued up.
      handler.removeMessages(MSG_UPDATE_PROGRESS);
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
      if (mediaPlayer == null) {
        return;
      }

      if (!fromUser) {
        // We're not interested in programmatically generated changes to
        // the progress bar's position.
        return;
      }

      long duration = mediaPlayer.getDuration();
      // Maps back from the 0 to 1000 scale: progress 250 on a 120000 ms video seeks to 30000. A
      // seek happens on every user move, not only on release.
      long newPosition = (duration * progress) / 1000L;
      mediaPlayer.seekTo((int) newPosition);
      if (currentTimeView != null) {
        currentTimeView.setText(formatTime((int) newPosition));
      }
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
      // Cleared before updateProgress so that it writes the bar and time labels again.
      dragging = false;
      updateProgress();
      updatePlayPauseButton();
      show(defaultShowTimeout);

      handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
    }
  };

  /**
   * Each action button is ignored until a player is set.
   */
  private OnClickListener deleteClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (mediaPlayer == null) {
        return;
      }
      mediaPlayer.onDelete();
    }
  };

  private OnClickListener shareClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (mediaPlayer == null) {
        return;
      }

      mediaPlayer.onShare();
    }
  };

  private OnClickListener app0ClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (mediaPlayer == null) {
        return;
      }

      mediaPlayer.onLaunchApp(app0);
    }
  };

  private OnClickListener app1ClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (mediaPlayer == null) {
        return;
      }

      mediaPlayer.onLaunchSecondApp(app1);
    }
  };

  /**
   * Afterwards the icon follows the new state, or shows replay when paused near the end.
   */
  private void togglePlayPause() {
    if (mediaPlayer == null) {
      return;
    }

    if (mediaPlayer.isPlaying()) {
      mediaPlayer.pause();
    }
    else {
      mediaPlayer.start();
    }
    updatePlayPauseButton();
  }

  /**
   * Holds the controller weakly, so a queued delayed message does not keep a detached view
   * reachable. Both message kinds are dropped once the view is gone or has no player.
   */
  private static class MessageHandler extends Handler {

    private final WeakReference<PlayerControllerView> controllerRef;

    MessageHandler(PlayerControllerView controllerView) {
      controllerRef = new WeakReference<PlayerControllerView>(controllerView);
    }

    @Override
    public void handleMessage(Message msg) {
      PlayerControllerView controller = controllerRef.get();
      if (controller == null || controller.mediaPlayer == null) {
        return;
      }

      int pos;
      switch (msg.what) {
      case MSG_HIDE:
        controller.hide();
        break;
      case MSG_UPDATE_PROGRESS:
        pos = controller.updateProgress();
        if (!controller.dragging && controller.showing && controller.mediaPlayer.isPlaying()) {
          msg = obtainMessage(MSG_UPDATE_PROGRESS);
          // The next tick lands on the next whole second of playback: at 4300 ms it waits 700 ms.
          // Ticks stop when playback is paused, the controller is hidden or a drag starts, and
          // show starts them again.
          sendMessageDelayed(msg, 1000 - (pos % 1000));
        }
        break;
      }
    }
  }

  /**
   * Sibling apps offered by the two app buttons. Declaration order decides which two
   * resolveOtherApps picks.
   */
  public static enum PlayerApp {
    SLOW_MOTION(R.string.app_slow_motion, R.drawable.app_slow_motion_background, "com.mobile.bizo.slowmotion"), VIDEO_FILTERS(R.string.app_video_filters, R.drawable.app_video_filters_background, "com.mobile.bizo.videofilters"), REVERSE(R.string.app_reverse, R.drawable.app_reverse_background,
        "com.mobile.bizo.reverse");

    /**
     * Compared with this app's package name so the running app is left out of the choice.
     */
    public final String packageName;
    private int nameResId;
    private int backgroundResId;

    private PlayerApp(int nameResId, int backgroundResId, String packageName) {
      this.nameResId = nameResId;
      this.backgroundResId = backgroundResId;
      this.packageName = packageName;
    }
  }
}
