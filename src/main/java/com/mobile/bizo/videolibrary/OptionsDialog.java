/*
 * Full-screen, untitled dialog that shows and edits one OptionsData object: the chosen filter, the
 * background music entry, the HD flag and whether the movie's own audio is kept. The dialog does
 * not pick a filter or music itself. It calls the OptionsListener, and the caller later pushes the
 * choice back through setFilter or setMusicFileEntry, which store it and refresh the matching row.
 * Each setter writes to the options object first and touches views only once onCreate has found
 * them, so setters may run before the dialog is shown. Tapping the background root dismisses the
 * dialog and then informs the listener.
 */
package com.mobile.bizo.videolibrary;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Toast;

import com.mobile.bizo.common.Util;

import java.io.Serializable;

public class OptionsDialog extends Dialog {

  protected OptionsListener listener;
  protected Button filterButton;
  protected Button hdButton;
  protected View filterContainer;
  protected View musicContainer;
  protected Button musicButton;
  /**
   * This is the very object passed to the constructor, not a copy, so every change made by the
   * dialog is also visible through the caller's reference.
   */
  protected OptionsData options;

  /**
   * Settings carried between the dialog and its caller. Movie audio is kept by default, and every
   * other field starts null or false.
   */
  public static class OptionsData implements Serializable {
    private static final long serialVersionUID = 1L;

    public MusicFileEntry musicFileEntry;
    public FFmpegManager.Filter filter;
    public boolean hdEnabled;
    public boolean includeMovieAudio = true;
    /**
     * Set to true by the HD click handler when HD is locked and a purchase is requested. The
     * dialog itself never reads it back; callers read it through isEnableHDWhenProPurchased.
     */
    public boolean enableHDWhenProPurchased;
  }

  public static interface OptionsListener {

    public boolean isProPurchased();

    public void onPurchaseRequested();

    public void onMusicRequested();

    public void onFilterRequested();

    public void onDismissRequested();
  }

  /**
   * Both arguments must be non-null. Clicks call the listener and every accessor reads the options
   * without checks.
   */
  public OptionsDialog(Context context, OptionsListener listener, OptionsData options) {
    super(context);

    this.listener = listener;
    this.options = options;
  }

  public OptionsData getOptions() {
    return options;
  }

  public void setEnableHDWhenProPurchased(boolean enableHDWhenProPurchased) {
    options.enableHDWhenProPurchased = enableHDWhenProPurchased;
  }

  public void setHdEnabled(boolean hdEnabled) {
    options.hdEnabled = hdEnabled;
    updateHdView();
  }

  protected int getLayoutId() {
    return R.layout.options_dialog;
  }

  public MusicFileEntry getMusicFileEntry() {
    return options.musicFileEntry;
  }

  public boolean isEnableHDWhenProPurchased() {
    return options.enableHDWhenProPurchased;
  }

  public boolean isHdEnabled() {
    return options.hdEnabled;
  }

  public boolean isIncludeMovieAudio() {
    return options.includeMovieAudio;
  }

  public void updateFilterView() {
    FFmpegManager.Filter filter = options.filter;
    // A null filter is displayed the same as NONE: the row is not highlighted and the button shows
    // NONE's name.
    if (filter == null) {
      filter = FFmpegManager.Filter.NONE;
    }

    // Before onCreate these views are still null, so only the stored value changes and onCreate
    // applies it later.
    if (filterContainer != null && filterButton != null) {
      filterContainer.setSelected(filter != FFmpegManager.Filter.NONE);
      filterButton.setText(filter.getNameResId());
    }
  }

  public void updateHdView() {
    if (hdButton != null) {
      hdButton.setSelected(options.hdEnabled);
      // The label is the HD caption, a separator, then the on or off word. The selected state
      // mirrors hdEnabled, which the click handler relies on when toggling.
      hdButton.setText(getContext().getString(R.string.options_hd) + " | " + getContext().getString((options.hdEnabled ? R.string.options_hd_on : R.string.options_hd_off)));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Fits the dialog into 92% of the screen width and 85% of the height while keeping height
    // divided by width equal to getSizeRatio. For 1080x1920 portrait: w = 993, h = min(1632, 1092)
    // = 1092, then w = 1092 / 1.1 = 992. For 1920x1080 landscape: w = 1766, h = min(918, 759) =
    // 759, then w = 759 / 0.43 = 1765.
    boolean portrait = (getContext().getResources().getDisplayMetrics().heightPixels > getContext().getResources().getDisplayMetrics().widthPixels);
    float ratio = getSizeRatio(portrait);
    int w = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.92f);
    int h = (int) Math.min((getContext().getResources().getDisplayMetrics().heightPixels * 0.85f), (w * ratio));
    w = (int) (h / ratio);

    setContentView(getLayoutId());
    getWindow().setLayout(w, h);

    filterContainer = findViewById(R.id.options_filter_container);
    filterButton = (Button) findViewById(R.id.options_filter_button);
    filterButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        listener.onFilterRequested();
      }
    });
    // Tapping anywhere in the filter row behaves like tapping its button.
    filterContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        filterButton.performClick();
      }
    });
    Util.adjustTextSize(filterButton, 0.35f);
    updateFilterView();

    hdButton = (Button) findViewById(R.id.options_hd_button);
    hdButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // HD can be toggled only when the full version or the ad-based HD unlock is active.
        // Otherwise, if the pro purchase is already reported, a locked message is shown. If not,
        // the flag for enabling HD after purchase is set before the purchase is requested.
        if (!UsageManager.isFullVersion(getContext()) && !UsageManager.isHdAdUnlocked(getContext())) {
          if (listener.isProPurchased()) {
            Toast.makeText(getContext(), R.string.options_hd_locked, Toast.LENGTH_SHORT).show();
          }
          else {
            OptionsDialog.this.options.enableHDWhenProPurchased = true;
            listener.onPurchaseRequested();
          }
        }
        else {
          // Flips the value taken from the button's selected state, which updateHdView keeps equal
          // to hdEnabled.
          OptionsDialog.this.options.hdEnabled = !hdButton.isSelected();
          updateHdView();
        }
      }
    });
    updateHdView();
    Util.adjustCompoundDrawablesSize(hdButton, 0.65f, 0.30f);
    Util.adjustTextSize(hdButton, 0.35f);

    final CheckedTextView includeAudio = (CheckedTextView) findViewById(R.id.options_include_audio);
    Util.adjustCompoundDrawablesSize(includeAudio, 0.9f, 0.30f);
    Util.adjustTextSize(includeAudio, 0.35f);
    includeAudio.setChecked(options.includeMovieAudio);
    includeAudio.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The handler toggles the check mark itself and then copies the resulting state into the
        // options.
        includeAudio.toggle();
        options.includeMovieAudio = includeAudio.isChecked();
      }
    });

    musicContainer = findViewById(R.id.options_music_container);
    musicButton = (Button) findViewById(R.id.options_music_button);
    Util.adjustTextSize(musicButton, 0.35f);
    musicButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onMusicRequested();
      }
    });
    musicContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        musicButton.performClick();
      }
    });
    // Shows the current music entry's name, or the no-music text when none is set.
    updateMusicView(false);

    ViewGroup container = (ViewGroup) findViewById(R.id.options_root);
    // A click on the root background that no child consumed closes the dialog, and only afterwards
    // is the listener notified.
    container.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
        listener.onDismissRequested();
      }
    });
  }

  /**
   * A null entry clears the music choice, and the row then shows the no-music text.
   */
  public void setMusicFileEntry(MusicFileEntry musicFileEntry) {
    this.options.musicFileEntry = musicFileEntry;
    updateMusicView(true);
  }

  public OptionsListener getListener() {
    return listener;
  }

  public void updateMusicView(boolean notify) {
    if (musicContainer != null && musicButton != null) {
      musicContainer.setSelected(options.musicFileEntry != null);
      musicButton.setText(options.musicFileEntry != null ? options.musicFileEntry.getName() : getContext().getString(R.string.options_no_music));
    }
  }

  public FFmpegManager.Filter getFilter() {
    return options.filter;
  }

  /**
   * Null is accepted and displayed as NONE, although getFilter still returns null.
   */
  public void setFilter(FFmpegManager.Filter filter) {
    options.filter = filter;
    updateFilterView();
  }

  /**
   * Returns height divided by width for the dialog window. Subclasses can override it, as they can
   * getLayoutId.
   */
  protected float getSizeRatio(boolean portrait) {
    return portrait ? 1.1f : 0.43f;
  }

  public void onClose() {
  }
}
