/*
 * Runs the app's home screen. It builds the bottom menu and tile row, waits for user-age and GDPR
 * consent before autoloading a video, and turns a picked, captured or shared video into a copied
 * file that opens in the frame chooser editor. Every video URI reaches copyVideoFromUri, which may
 * show an ad while a CopyVideoTask runs. resultLock and adPending make the copy outcome wait for
 * the ad to close. The static storedCopyTask lets onDestroy detach a running copy and the next
 * onCreate reattach it, and purchase changes are re-read in onStart, unlockFeature and
 * resetUnlockState.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdSize;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.adbutton.AdButtonData;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.key.KeyTaskController;
import com.mobile.bizo.key.KeyTaskListener;
import com.mobile.bizo.key.TaskProgressDialog;
import com.mobile.bizo.key.TaskResult;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.rating.OnRateListener;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitManager;
import com.mobile.bizo.widget.TextFitTextView;
import com.unity3d.services.UnityServices;
import com.unity3d.services.monetization.IUnityMonetizationListener;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoEditor extends BaseMusicActivity {
    /**
     * Extra keys a caller can put on the launch intent. onCreate copies the URI and id into
     * UsageManager when they are non-null, and the flag only when it is true.
     */
    public static final String EXTRA_AUTOLOAD_PRO_BUY = "autoloadProBuyIfNecessary";
    public static final String EXTRA_AUTOLOAD_VIDEO_URI = "autoloadVideoUri";
    public static final String EXTRA_AUTOLOAD_EXAMPLE_VIDEO_ID = "autoloadExampleVideoId";

    /**
     * Request codes dispatched in onActivityResult. REQUEST_COPY_RESULT marks the return from the
     * editor started by startEditorIntent.
     */
    protected final static int REQUEST_PICK_VIDEO = 1234;
    protected final static int REQUEST_VIDEO_CAPTURE = 1235;
    protected final static int REQUEST_COPY_RESULT = 1236;

    /**
     * Dialog ids handled in onCreateDialog. Any other id, including UNLOCK_DIALOG_ID's neighbours,
     * falls through to the superclass.
     */
    protected final static int DIALOG_SOURCE_CHOICE = 739323;
    protected final static int DIALOG_CAPTURE_RETRY = 739324;
    protected final static int DIALOG_INVITE_LINK = 739325;
    protected final static int DIALOG_EXAMPLE_VIDEOS = 9232;

    protected static final int PROGRESS_MAX = 100;
    /**
     * Width multiplier for enlarged tiles and divisor used to derive the vertical margins of
     * normal tiles in addTileView and createExampleVideoTile.
     */
    protected static final float ENLARGE_FACTOR = 1.2f;
    /**
     * Bundle key under which onSaveInstanceState stores copyResult, so that onCreate can open a
     * finished copy after recreation.
     */
    protected static final String KEY_COPY_RESULT = "copyResultSave";

    protected TextView videoCountText;
    protected ViewGroup topBannerContainer;
    protected ViewGroup aboutTile;
    protected ViewGroup rateTile;
    protected ViewGroup facebookTile;
    protected ViewGroup instagramTile;
    protected View proButton;
    protected View galleryTile;
    protected ImageView shareImage;
    protected TextFitTextView shareLabel;
    protected ImageView adImage;
    protected TextFitTextView adLabel;
    protected View promoContainer;
    protected View promoButton;

    protected ViewGroup rootContainer;
    protected View loadingOverlay;
    protected VideoView exampleVideo;
    protected AlertDialog exampleDialog;
    /**
     * Set by startEditorIntent and cleared when the editor returns with REQUEST_COPY_RESULT. While
     * it is true, onActivityResult keeps pickerPending and onStop keeps the music running.
     */
    protected boolean launchedEditor;
    protected LayoutInflater inflater;
    protected LinearLayout bannerContainer;
    protected AdButtonData randomAppAd;
    protected LinearLayout tileContainer;
    protected View soundTile;
    protected ViewGroup leftPanel;

    protected TaskProgressDialog copyTaskDialog;
    protected ShareVideoObtainer videoObtainer;
    /**
     * Raised when the source dialog opens and cleared in onActivityResult unless the editor has
     * been launched.
     */
    protected boolean pickerPending;
    /**
     * Data intent of a successful pick or capture. onResume consumes it once and then nulls it.
     */
    protected Intent pendingResult;
    /**
     * copyResult and copyFailed hold a copy outcome that arrived while an ad was still on screen.
     * They are read and written under resultLock together with adPending.
     */
    protected CopyVideoTask.CopyVideoResult copyResult;
    protected boolean copyFailed;
    /**
     * True while the ad started by copyVideoFromUri is showing. Whichever of the copy callback and
     * onAdClosed runs second delivers the result.
     */
    protected boolean adPending;
    protected final Object resultLock = new Object();
    protected List<AbstractAdManager> adManagers = new ArrayList<>();
    protected boolean rated;

    /**
     * Static so a running copy task survives activity recreation. onDestroy detaches the task into
     * this field, and onCreate hands it back to the new copyTaskDialog.
     */
    protected static KeyTaskController storedCopyTask;
    /**
     * Static flag, set true by showSourceDialog. It is cleared when a copy succeeds or fails, when
     * the picker or camera returns a non-OK result, or when handleIntentVideo gets a null intent.
     */
    protected static boolean copyInProgress;

    /**
     * When ask is false, a rating above 3 (4 or 5 stars) sets rated. When ask is true, any
     * previous listener is removed. ask is passed on as requestRate's required flag.
     */
    private void showRatePrompt(boolean ask) {
        if (!ask) {
            setOnRateListener(new OnRateListener() {
                @Override
                public void onRate(int rating, boolean ok) {
                    if (rating > 3) {
                        rated = true;
                    }
                }
            });
        }
        else {
            setOnRateListener(null);
        }

        requestRate(ask, 3);
    }

    private void showUsersContent() {
        if (getVideoApp().isUsersContentEnabled()) {
            new UsersContentHelper().showFor(this);
        }
    }

    /**
     * Autoloads at most one video per activity and only after consent. purchaseHandled must be
     * false, and GDPR must be either not required or already accepted. Once a URI is found,
     * purchaseHandled is set so later calls from onConsentReady, checkPendingPurchase or
     * videoObtainer return false.
     */
    protected boolean tryAutoloadVideo() {
        if (!purchaseHandled && (!AppLibraryActivity.isGDPRRequired(this) || AppLibraryActivity.isGDPRAccepted(this))){
            Uri videoUri = UsageManager.getAutoloadVideoUri(VideoEditor.this);
            // An explicit autoload URI takes priority over a video path obtained from
            // videoObtainer.
            if (videoUri == null) {
                String videoPath = videoObtainer.getVideoPath();
                videoUri = videoPath != null ? Uri.fromFile(new File(videoPath)) : null;
            }
            if (videoUri != null) {
                purchaseHandled = true;

                // Clearing the stored autoload state first means the same URI is not picked up
                // again on the next launch.
                UsageManager.clearAutoloadState(VideoEditor.this);
                final Uri finalVideoUri = videoUri;
                // Autoloaded videos are copied without ads (showAds false). The copy only starts
                // on the path where requestWriteExternalPermissionOrRun runs its first runnable,
                // since null is passed as the second one.
                requestWriteExternalPermissionOrRun(new Runnable() {
                    @Override
                    public void run() {
                        copyVideoFromUri(finalVideoUri, false);
                    }
                }, null);

                FrameChooser.cancelEditing();
                return true;
            }
        }
        return false;
    }

    /**
     * List order is the order in which copyVideoFromUri offers the managers to
     * AdHelper.showFirstAvailableAd. The rewarded manager, when enabled, comes before the
     * interstitial. Both managers turn ads off once UsageManager reports the full version.
     */
    protected List<AbstractAdManager> createAdManagers() {
        List<AbstractAdManager> result = new ArrayList<>();

        if (getVideoApp().isRewardedEnabled()) {
            final AatkitAdManager rewardedAdManager = new AatkitAdManager(this, getVideoApp().getRewardedAdId(), true) {
                @Override
                protected boolean isAdsEnabled() {
                    return !UsageManager.isFullVersion(VideoEditor.this);
                }
            };

            result.add(rewardedAdManager);
        }

        result.add(new AdManager(this, getVideoApp().getInterstitialAdId()) {
            @Override
            protected boolean isAdsEnabled() {
                return !UsageManager.isFullVersion(VideoEditor.this);
            }
        });

        return result;
    }

    protected Intent createCaptureIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    /**
     * Builds the tile row in order: gallery tile, optional example video tile, then promo and pro
     * tiles. tileContainer must be empty or freshly cleared, as done by updateProVisibility and
     * hidePromoIfPurchased before they call this again.
     */
    protected void setupLayout() {
        setupGalleryTile();

        if (getVideoApp().isUsersContentEnabled()) {
            setupUsersContentClick(createExampleVideoTile(true));
        }

        // Catch for getting stacktrace in case of a problem
        boolean isUnLockPending = true;
        try{
            isUnLockPending = isUnlockPending();
        } catch (RuntimeException e1){
            // Diagnose cause of SharedPreferences exception
            boolean usagePreferencesTestOK = false;
            boolean prefixedUsagePreferencesTestOK = false;
            try {
                SharedPreferences testPreferences = getSharedPreferences("UsagePreferences", Context.MODE_PRIVATE);
                if (testPreferences != null) {
                    usagePreferencesTestOK = true;
                }
            } catch (Throwable t) {}
            try {
                SharedPreferences testPreferences = getSharedPreferences(getPackageName() + ".UsagePreferences", Context.MODE_PRIVATE);
                if (testPreferences != null) {
                    prefixedUsagePreferencesTestOK = true;
                }
            } catch (Throwable t) {}
            getLogger().log(VideoEditor.class.getSimpleName() + " isUnlockPossible RuntimeException. Context.MODE_PRIVATE=" + Context.MODE_PRIVATE + " Context.MODE_WORLD_READABLE=" + Context.MODE_WORLD_READABLE
                    + " usagePrefsTestOK=" + usagePreferencesTestOK + " prefixedUsagePrefsTestOK=" + prefixedUsagePreferencesTestOK);
        }
        // The promo tile needs both a pending unlock and rating enabled. The pro tile only needs
        // the pending unlock.
        if (isUnLockPending) {
            if (getVideoApp().isRateEnabled()) {
                setupPromoContainer();
                setupPromoButton();
            }
            setupProTile();
        }
    }

    /**
     * Wires the four bottom-menu tiles and counts the visible ones in numMenuRowsBelow. The rate
     * tile always counts, so the count is 1 to 4, and it then sizes the left panel from that
     * count.
     */
    protected void setupBottomMenu() {
        leftPanel = (ViewGroup) findViewById(R.id.left_panel);

        int numMenuRowsBelow = 0;
        TextFitManager textFitManager = new TextFitManager();

        aboutTile = setupFeatureTile(R.id.about_tile, R.drawable.about_ico, R.string.about, textFitManager);
        // The about tile opens the rate prompt with ask set to true.
        aboutTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRatePrompt(true);
            }
        });
        if (getVideoApp().isRateEnabled()) {
            numMenuRowsBelow++;
            aboutTile.setVisibility(View.VISIBLE);
        } else {
            aboutTile.setVisibility(View.GONE);
        }

        rateTile = setupFeatureTile(R.id.rate_tile, R.drawable.rate_ico, R.string.how_it_works_title, textFitManager);
        rateTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInfoScreen();
            }
        });
        numMenuRowsBelow++;

        final String fbUrl = getVideoApp().getFacebookPageUrl();

        facebookTile = setupFeatureTile(R.id.facebook_tile, R.drawable.facebook_bottom_ico, R.string.user_photos, textFitManager);
        facebookTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetHelper.showPage(VideoEditor.this, NetHelper.getOpenFacebookAddress(VideoEditor.this, fbUrl));
            }
        });
        if (fbUrl != null) {
            numMenuRowsBelow++;
            facebookTile.setVisibility(View.VISIBLE);
        } else {
            facebookTile.setVisibility(View.GONE);
        }

        final String igUrl = getVideoApp().getInstagramUrl();

        instagramTile = setupFeatureTile(R.id.instagram_tile, R.drawable.instagram_bottom_ico, R.string.questions, textFitManager);
        instagramTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetHelper.showPage(VideoEditor.this, NetHelper.getOpenInstagramProfileAddress(VideoEditor.this, igUrl));
            }
        });
        if (igUrl != null) {
            numMenuRowsBelow++;
            instagramTile.setVisibility(View.VISIBLE);
        } else {
            instagramTile.setVisibility(View.GONE);
        }

        // Limit the left panel's weight by the number of visible rows
        View menuRowView = (View) leftPanel.getParent();
        float menuRowWeight = ((LinearLayout.LayoutParams) menuRowView.getLayoutParams()).weight;
        float numRows = ((LinearLayout) menuRowView.getParent()).getWeightSum();
        int menuRowHeight = (int) (menuRowWeight / numRows * getResources().getDisplayMetrics().heightPixels);
        float leftPanelLineHeight = menuRowHeight * 2.5f / getResources().getDisplayMetrics().widthPixels * 1000;
        LinearLayout.LayoutParams leftPanelLp = (LinearLayout.LayoutParams) leftPanel.getLayoutParams();
        leftPanelLp.weight = Math.min(leftPanelLineHeight * numMenuRowsBelow, 920);
        leftPanel.setLayoutParams(leftPanelLp);
    }

    /**
     * Relative rectangle passed to TextFitButton.setIcon for the promo icon in setupPromoButton.
     */
    protected RectF getPromoImageRect() {
        return new RectF(0.03f, 0.02f, 0.03f, 0.31f);
    }

    /**
     * Relative padding applied to the promo button's text in setupPromoButton.
     */
    protected TextFitHelper.RelPadding getPromoPadding() {
        return new TextFitHelper.RelPadding(0.03f, 0.70f, 0.03f, 0.03f);
    }

    protected void setupRateTile() {
        View tile = addTile(R.drawable.help_tile, R.string.how_it_works_title);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInfoScreen();
            }
        });
    }

    protected void setupPromoContainer() {
        // The promo tile is a plain text tile with no text. Its inner TextView becomes
        // promoButton, which setupPromoButton later fills in.
        promoContainer = addTileText(R.drawable.promo_textfit_bg, null);
        promoButton = promoContainer.findViewById(R.id.loading_text);
    }

    /**
     * The gallery tile is enlarged exactly when isNotProVersion returns true, that is when users'
     * content is disabled.
     */
    protected void setupGalleryTile() {
        galleryTile = addTileById(R.drawable.gallery_tile,
                R.string.upload_gallery_button, isNotProVersion());
        galleryTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });
    }

    protected boolean isNotProVersion() {
        return !getVideoApp().isUsersContentEnabled();
    }

    /**
     * Both the label and the image open the invite dialog. Both are hidden with GONE when invites
     * are disabled.
     */
    protected void setupShareButton() {
        shareLabel = (TextFitTextView) findViewById(R.id.share_label);
        shareLabel.setMaxLines(2);
        shareLabel.setText(shareLabel.getText().toString().toUpperCase(Locale.getDefault()));
        View.OnClickListener shareListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_INVITE_LINK);
            }
        };
        shareLabel.setOnClickListener(shareListener);
        
        shareImage = (ImageView) findViewById(R.id.share_image);
        shareImage.setOnClickListener(shareListener);
        
        // Runs once after the first layout, when the image width is known. It sets the label width
        // to the image width plus twice the left-margin difference, so the label is centred under
        // the image. For example, a 100px image with margins of 20 and 5 gives a 130px label. The
        // listener removes itself so later layouts keep this width.
        shareImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                LinearLayout.LayoutParams buttonLp = (LinearLayout.LayoutParams) shareImage.getLayoutParams();
                LinearLayout.LayoutParams buttonTextLp = (LinearLayout.LayoutParams) shareLabel.getLayoutParams();
                
                int buttonWidth = shareImage.getWidth();
                int leftMargin = buttonLp.leftMargin - buttonTextLp.leftMargin;
                
                buttonTextLp.width = buttonWidth + 2 * leftMargin;
                shareLabel.setLayoutParams(buttonTextLp);
                
                shareImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        int visibility = getVideoApp().isInviteEnabled() ? View.VISIBLE : View.GONE;
        shareImage.setVisibility(visibility);
        shareLabel.setVisibility(visibility);
    }

    protected void setupFacebookTile() {
        // Opens a fixed page only if some activity can handle the VIEW intent. Otherwise the tap
        // does nothing.
        View tile = addTile(R.drawable.facebook_tile, R.string.upload_facebook_button);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://www.facebook.com/ExampleDeveloper");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    startActivityWithMusic(intent, false);
                }
            }
        });
    }

    protected void setupAdLabel() {
        adLabel = (TextFitTextView) findViewById(R.id.ad_label);
        adLabel.setMaxLines(2);
        // The label text is the ad string upper-cased in the default locale with an "AD: " prefix.
        adLabel.setText(new StringBuilder().append("AD: ").append(getString(R.string.upload_ad_text).toUpperCase(Locale.getDefault())).toString());

        View.OnClickListener adListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAboutScreen(false);
            }
        };
        adLabel.setOnClickListener(adListener);

        adImage = (ImageView) findViewById(R.id.ad_image);
        adImage.setOnClickListener(adListener);
        // Same one-shot width matching as the share label, but using right margins.
        adImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LinearLayout.LayoutParams buttonLp = (LinearLayout.LayoutParams) adImage.getLayoutParams();
                LinearLayout.LayoutParams buttonTextLp = (LinearLayout.LayoutParams) adLabel.getLayoutParams();

                int buttonWidth = adImage.getWidth();
                int rightMargin = buttonLp.rightMargin - buttonTextLp.rightMargin;

                buttonTextLp.width = buttonWidth + 2 * rightMargin;
                adLabel.setLayoutParams(buttonTextLp);

                adImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // The jump height is 2.5% of the screen height in portrait and 4% in landscape, for
        // example 50px on a 2000px-tall portrait screen.
        final float jumpHeight = (isPortrait() ? 2.5f : 4.0f) / 100.f * getResources().getDisplayMetrics().heightPixels;

        // One jump rises for 750ms and reverses back once, after an initial 2s delay.
        // onAnimationRepeat zeroes the offset so the way back does not wait again.
        final TranslateAnimation jump = new TranslateAnimation(0.0f, 0.0f, 0.0f, -jumpHeight);
        jump.setInterpolator(this, android.R.anim.decelerate_interpolator);
        jump.setDuration(750);
        jump.setRepeatCount(1);
        jump.setRepeatMode(Animation.REVERSE);
        jump.setStartOffset(2000);
        jump.setAnimationListener(new Animation.AnimationListener() {
            int endCount = 0;

            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {
                jump.setStartOffset(0);
            }

            // Each end bumps endCount. After the first and second ends the animation is reset and
            // rescheduled 3s from now, and after the third end it stops. updateAdLabelVisibility
            // cancels it early for full-version users.
            @Override
            public void onAnimationEnd(Animation animation) {
                ++endCount;
                if (endCount < 3) {
                    jump.reset();
                    jump.setStartOffset(0);
                    jump.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 3000);
                }
            }
        });

        adImage.startAnimation(jump);

        updateAdLabelVisibility();
    }

    /**
     * The click re-checks isUnlockPending, so a tile left over after a purchase does nothing.
     * updateProVisibility then hides the tile straight away if no unlock is pending.
     */
    protected void setupProTile() {
        proButton = addTile(R.drawable.buy_tile, R.string.go_pro_button);
        proButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isUnlockPending()) return;
                startProFlow();
            }
        });

        updateProVisibility();
    }

    protected void setupRatePromptTile() {
        addTile(R.drawable.rate_us_tile, R.string.about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRatePrompt(true);
            }
        });
    }

    /**
     * The tile starts with sound disabled. Each tap flips isSoundEnabled and redraws the tile
     * through setToggleState.
     */
    protected void setupToggleTile() {
        View tile = addTile(R.drawable.toggle_sound_on_tile,
                R.string.upload_sound_button);
        soundTile = tile.findViewById(R.id.loading_text);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean enabled = !isSoundEnabled();
                setSoundEnabled(enabled);
                setToggleState(enabled);
            }
        });
        setSoundEnabled(false);
        setToggleState(false);
    }

    protected void setupVoiceChangerLink() {
        addLinkTile(
                R.drawable.voice_changer_text, "", "market://details?id=com.mobile.bizo.videovoicechanger");
    }

    /**
     * True only when GalleryActivity reports no videos and ThumbnailTask finds no video files.
     * Either exception propagates to the caller, and updateGalleryVisibility catches it.
     */
    protected boolean hasNoSavedVideos() {
        return GalleryActivity.hasNoVideos(this) && ThumbnailTask.listVideoFiles(this).isEmpty();
    }

    /**
     * Returns true when a camera activity was started. Otherwise the result of showNoCaptureApp is
     * returned, which shows a toast and returns false.
     */
    protected boolean startVideoCapture() {
        Intent capture = createCaptureIntent();
        if (capture.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(capture, REQUEST_VIDEO_CAPTURE);
            return true;
        } else {
            return showNoCaptureApp();
        }
    }

    /**
     * Clears any parked outcome before opening the editor, so a later onAdClosed finds nothing to
     * deliver. copyInProgress is cleared only after openEditor has started the activity.
     */
    protected void onVideoReady(String path, CopyVideoTask.CopyVideoResult result) {
        copyResult = null;
        copyFailed = false;

        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.INVISIBLE);
        }
        openEditor(path, result);

        copyInProgress = false;
    }

    protected void openInfoScreen() {
        openAboutScreen(true);
    }

    /**
     * Same sizing as addTileView, but the tile holds a muted looping video from the app's raw
     * resources. On a playback error the VideoView is hidden instead of showing a system error
     * dialog, because returning true marks the error as handled. onStart and onStop restart and
     * stop it through exampleVideo.
     */
    protected View createExampleVideoTile(boolean enlarge) {
        View layout = inflater.inflate(R.layout.upload_video_tile_text_example_video, tileContainer, false);
        layout.setBackgroundResource(R.drawable.description_tile_example_bg);
        ((TextView) layout.findViewById(R.id.loading_text)).setBackgroundResource(0);
        
        final VideoView video = (VideoView) layout.findViewById(R.id.example_videoview);
        video.setVideoPath(new StringBuilder().append("android.resource://").append(getApplicationInfo().packageName).append("/raw/main_examples").toString());
        video.seekTo(0);
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                video.setVisibility(View.INVISIBLE);
                return true;
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                video.seekTo(0);
                video.start();
            }
        });
        video.start();
        
        exampleVideo = video;

        int menuRowHeight = (int) (((LinearLayout.LayoutParams) tileContainer.getLayoutParams()).weight
                / ((LinearLayout) tileContainer.getParent()).getWeightSum()
                * getResources().getDisplayMetrics().heightPixels);
        float menuRowWidth = 0.92f * menuRowHeight / getResources().getDisplayMetrics().widthPixels * 1000;
        float factor = enlarge ? ENLARGE_FACTOR : 1.0f;
        float tileWeight = (int) (Math.min(menuRowWidth, 225) * factor);
        tileContainer.addView(layout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, tileWeight));

        if (!enlarge) {
            float tileHeight = menuRowHeight - menuRowHeight / ENLARGE_FACTOR;

            int topMargin = (int) (tileHeight) / 2;
            LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) layout.getLayoutParams());
            layoutParams.topMargin = topMargin;
            layoutParams.bottomMargin = topMargin;
            layout.setLayoutParams(layoutParams);

        }

        return layout;
    }

    /**
     * Shows the capture-retry dialog when the superclass reports it enabled. Otherwise the camera
     * starts directly.
     */
    protected void startCaptureOrPrompt() {
        if (getDialogEnabled(DIALOG_CAPTURE_RETRY)) {
            showDialog(DIALOG_CAPTURE_RETRY);
        } else {
            startVideoCapture();
        }
    }

    /**
     * enabled selects the sound-off drawable with the upload_sound_button label, and disabled
     * selects the sound-on drawable with the upload_sound_off_button label. The label is only set
     * when soundTile is a TextView.
     */
    protected void setToggleState(boolean enabled) {
        int icon = enabled ? R.drawable.toggle_sound_off_tile
                : R.drawable.toggle_sound_on_tile;
        soundTile.setBackgroundResource(icon);
        if (soundTile instanceof TextView) {
            int label = enabled ? R.string.upload_sound_button
                    : R.string.upload_sound_off_button;
            ((TextView) soundTile).setText(label);
        }
    }

    /**
     * Mirrors onVideoReady's cleanup. Without write permission, the failure text is shown with the
     * permission-denied text in the permission snackbar instead of a toast.
     */
    protected void showCopyFailure() {
        copyResult = null;
        copyFailed = false;

        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.INVISIBLE);
        }

        String copyFailureMessage = getString(R.string.copy_failed);
        if (isWriteExternalPermissionGranted()) {
            Toast.makeText(this, copyFailureMessage, Toast.LENGTH_LONG).show();
        } else {
            String permissionDeniedMessage = getString(R.string.write_external_denied_message);
            showWriteExternalPermissionNeededSnackbar(new StringBuilder().append(copyFailureMessage).append(" ").append(permissionDeniedMessage).toString());
        }

        copyInProgress = false;
    }

    protected void openAboutScreen(boolean showInfo) {
        Intent intent = new Intent(VideoEditor.this, AboutActivity.class);
        intent.putExtra("showInfo", showInfo);
        // The more-apps section is requested only for users without the full version.
        intent.putExtra("showMoreApps", !UsageManager.isFullVersion(VideoEditor.this));
        startActivityWithMusic(intent, true);
    }

    protected void openGallery() {
        Intent intent = new Intent(getApplicationContext(),
                GalleryActivity.class);
        startActivityWithMusic(intent, true);
    }

    /**
     * The same runnable is passed for both callbacks, so the chooser opens whichever way the
     * permission request goes. When no activity can handle the chooser, a toast with the
     * revert_failure string is shown.
     */
    protected boolean pickVideoFromGallery() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent getIntent = new Intent();
                getIntent.setType(getVideoMimeType());
                getIntent.setAction(Intent.ACTION_GET_CONTENT);

                Intent intent = Intent.createChooser(getIntent,
                        getString(R.string.pick_video_title));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_PICK_VIDEO);
                } else {
                    Toast.makeText(VideoEditor.this, R.string.revert_failure, Toast.LENGTH_LONG).show();
                }
            }
        };
        return requestWriteExternalPermissionOrRun(runnable, runnable);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Reached from onGDPRAccepted, or from onUserAgeAcquired when no GDPR dialog is needed. It
     * retries the autoload now that consent is settled and pushes the consent flag to AppLovin.
     */
    protected void onConsentReady() {
        tryAutoloadVideo();
        updatePrivacyConsent();
    }

    /**
     * Builds a Play Store listing URL from the package name and asks the invites helper for a
     * short dynamic link. On success it starts the share intent only if something can handle it;
     * on failure it just logs the exception.
     */
    protected void shareInviteLink() {
        String packageName = getApplicationInfo().packageName;
        String url = "https://play.google.com/store/apps/details?id=" + packageName;
        String rateUrl = getVideoApp().getRateUrl();
        int versionCode = getVideoApp().getMinSupportedVersion();

        getVideoApp().getInvitesHelper().createDynamicLink(url, rateUrl, packageName, versionCode, new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.dynamiclinks.ShortDynamicLink>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.dynamiclinks.ShortDynamicLink> task) {
                if (task.isSuccessful()) {
                    Uri dynamicLinkUri = task.getResult().getShortLink();
                    Intent shareIntent = getVideoApp().getInvitesHelper().createShareIntent(getApplicationContext(), dynamicLinkUri);
                    if (shareIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(shareIntent);
                    }
                } else {
                    Log.e("VideoEditor", "FirebaseInviteLink failed to build", task.getException());
                }
            }
        });
    }

    protected boolean showNoCaptureApp() {
        Toast.makeText(this, R.string.capture_unsupported, Toast.LENGTH_LONG).show();
        return false;
    }

    protected void startProFlow() {
        showUpgradeDialog(true);
    }

    /**
     * Marks a pick as started before the dialog shows. Both flags are cleared again on the
     * onActivityResult or copy-completion paths.
     */
    protected void showSourceDialog() {
        pickerPending = true;
        copyInProgress = true;
        showDialog(DIALOG_SOURCE_CHOICE);
    }

    /**
     * Shows the downloaded-examples dialog at most once per flag. The flag is turned off right
     * after showing, and it is skipped when no new examples were downloaded (diff of 0 or less).
     */
    public boolean showExamplesDialogIfNeeded() {
        // Show dialog with info about downloaded examples if needed
        if (getVideoApp().isUsersContentEnabled()) {
            int downloadedExamplesDiff = ExampleVideosContentHelper.getDownloadedDiff(this);
            if (ExampleVideosContentHelper.shouldShowDownloadedDialog(this) && downloadedExamplesDiff > 0) {
                showDialog(DIALOG_EXAMPLE_VIDEOS);
                ExampleVideosContentHelper.setShowDownloadedDialog(this, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the non-forced upgrade dialog only when an unlock is pending, the processed-movie
     * count is odd (1, 3, 5…) and the pro reminder is not due. It then records the reminder date.
     */
    protected boolean maybeShowRateDialog() {
        if (isUnlockPending()
                && (UsageManager.getProcessedMoviesCount(this) % 2) == 1
                && !UsageManager.isProVersionReminderDue(this)) {
            showUpgradeDialog(false);
            UsageManager.updateProVersionReminderDate(this);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Autoload is retried after the superclass checks a pending purchase, unless that check or an
     * earlier autoload already set purchaseHandled.
     */
    @Override
    protected void checkPendingPurchase() {
        super.checkPendingPurchase();

        if (!purchaseHandled) {
            tryAutoloadVideo();
        }
    }

    /**
     * Refills the promo button with a random app ad on each call, since onStart calls this too.
     * The old icon is cleared before the new one is set. The click goes to promoContainer when it
     * exists, otherwise to the button itself, and opens the ad's URL.
     */
    protected void setupPromoButton() {
        if (promoButton != null) {
            randomAppAd = getVideoApp().getRandomAppAdButtonData();
            if (promoButton instanceof TextFitButton) {
                TextFitButton button = (TextFitButton) promoButton;
                RectF imageRect = getPromoImageRect();
                Bitmap promoIcon = randomAppAd.getIcon(this);

                button.clearIcon(true);
                button.setIcon(promoIcon, imageRect, Matrix.ScaleToFit.CENTER);
                button.setRelPadding(getPromoPadding());
                button.setTypeface(Typeface.DEFAULT_BOLD);
                button.setGravity(Gravity.CENTER);

                String text = randomAppAd.getText(this);
                if (text != null) {
                    text = text.toUpperCase(Locale.getDefault());
                }

                button.setText(text);
                button.setMaxSize(50);
                (promoContainer == null ? promoButton : promoContainer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NetHelper.showPage(VideoEditor.this, randomAppAd.getUrl());
                    }
                });
            }
        }
    }

    /**
     * Only acts when the full version is owned and the promo is still visible. The whole tile row
     * is rebuilt, so setupLayout re-evaluates which tiles belong.
     */
    protected void hidePromoIfPurchased() {
        if (UsageManager.isFullVersion(this) && promoButton != null && promoButton.getVisibility() == View.VISIBLE) {
            promoButton.setVisibility(View.GONE);
            if (tileContainer != null) {
                tileContainer.removeAllViews();
                setupLayout();
            }
        }
    }

    /**
     * Pick and capture results are only stored here and processed in onResume through
     * handleIntentVideo. A cancelled or failed pick clears copyInProgress. The editor's return
     * clears storedCopyTask, copyResult and launchedEditor, and deletes the movie directory file
     * unless FrameChooser is still editing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getLogger().log("VideoEditor onActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode);

        File recordedFile = FileLocations.getMovieDir(this);
        switch (requestCode) {
            case REQUEST_PICK_VIDEO:
            case REQUEST_VIDEO_CAPTURE: {
                recordedFile.delete();
                if (resultCode == Activity.RESULT_OK) {
                    pendingResult = data;
                } else {
                    copyInProgress = false;
                }
                break;
            }
            case REQUEST_COPY_RESULT: {
                if (!FrameChooser.isEditing()) {
                    recordedFile.delete();
                }
                storedCopyTask = null;
                copyResult = null;
                launchedEditor = false;
                break;
            }
        }
        // pickerPending survives only while the editor is open.
        if (!launchedEditor) {
            pickerPending = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The rate prompt replaces the normal back action unless the hide flag is set, the app was
        // first run 900 seconds (15 minutes) ago or less, or rating is disabled. With the prompt
        // shown, back does not close the activity.
        boolean skipRate = isHideFlagSet() || getSecondsSinceFirstAppRun() <= (15 * 60) || !getVideoApp().isRateEnabled();
        if (skipRate) {
            super.onBackPressed();
        }
        else {
            showRatePrompt(false);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The layout and rootContainer are set before super.onCreate, since setupContent reads
        // rootContainer.
        setContentView(R.layout.upload_video_layout);
        rootContainer = (ViewGroup) findViewById(R.id.video_container);

        super.onCreate(savedInstanceState);

        getLogger().log(VideoEditor.class.getSimpleName() + " onCreate, autoloadProBuy=" + getIntent().getBooleanExtra(EXTRA_AUTOLOAD_PRO_BUY, false) + ", autoloadVideoUri=" + getIntent().getParcelableExtra(EXTRA_AUTOLOAD_VIDEO_URI) + ", autoloadExampleVideoId=" + getIntent().getStringExtra(EXTRA_AUTOLOAD_EXAMPLE_VIDEO_ID));
        continueMusicDefault = false;
        setSoundEnabled(false);
        // Intent extras are persisted through UsageManager so they are still available when
        // tryAutoloadVideo runs later, after the consent dialogs.
        Uri autoloadVideoUri = getIntent().getParcelableExtra(EXTRA_AUTOLOAD_VIDEO_URI);
        if (autoloadVideoUri != null) {
            UsageManager.setAutoloadVideoUri(this, autoloadVideoUri);
        }
        String autoloadExampleVideoId = getIntent().getStringExtra(EXTRA_AUTOLOAD_EXAMPLE_VIDEO_ID);
        if (autoloadExampleVideoId != null) {
            UsageManager.setAutoloadExampleVideoId(this, autoloadExampleVideoId);
        }
        boolean autoloadProBuyIfNecessary = getIntent().getBooleanExtra(EXTRA_AUTOLOAD_PRO_BUY, false);
        if (autoloadProBuyIfNecessary) {
            UsageManager.setAutoloadProBuyHandlingNeeded(this, autoloadProBuyIfNecessary);
        }
        // When this is not the task root, finish is requested, but the rest of onCreate still
        // runs.
        if (!isTaskRoot()) {
            finish();
        }
        
        // Set first run flag in shared preferences for apps promotion manager
        getVideoApp().getAppsSharedPreferences().setInstalled(true);
        getVideoApp().getAppsSharedPreferences().setProUsed(UsageManager.isFullVersion(this));

        if (getVideoApp().isInviteEnabled()) {
            getVideoApp().getInvitesHelper().handleDynamicLink(this, getIntent());
        }

        // A video obtained from a share is autoloaded only on a fresh start, not after recreation.
        videoObtainer = new ShareVideoObtainer(this, new ShareVideoObtainer.VideoObtainedListener() {
            @Override
            public void onVideoObtained(ShareVideoObtainer obtainer, String videoPath) {
                if (savedInstanceState == null) {
                    tryAutoloadVideo();
                }
            }
        });

        MoreAppsActivity.downloadMoreAppsAsync(getApplication(), null);
        AdsWindowActivity.downloadAdsAsync(getApplication(), null);
        getVideoApp().getNativeAdsManager().downloadDataAsync(null);
        AppLovinSdk.initializeSdk(getApplicationContext());
        updatePrivacyConsent();

        String unityGameId = getVideoApp().getUnityGameId();
        // Initialisation is skipped when getUnityGameId returns null.
        if (unityGameId != null) {
            UnityMonetization.initialize(this, unityGameId, new IUnityMonetizationListener() {
                @Override
                public void onPlacementContentReady(String s, PlacementContent placementContent) {

                }

                @Override
                public void onPlacementContentStateChange(String s, PlacementContent placementContent, UnityMonetization.PlacementContentState previousState, UnityMonetization.PlacementContentState newState) {

                }

                @Override
                public void onUnityServicesError(UnityServices.UnityServicesError unityServicesError, String s) {

                }
            }, false);
        }

        loadingOverlay = findViewById(R.id.loading_overlay);

        VideoLibraryApp application = (VideoLibraryApp) getApplication();

        // Ad managers must exist before copyVideoFromUri and the lifecycle loops in onPause,
        // onResume and onDestroy use them.
        adManagers = createAdManagers();

        final View.OnClickListener sourceListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSourceDialog();
            }
        };
        
        // Both buttons open the source dialog
        findViewById(R.id.open_video_button).setOnClickListener(sourceListener);
        findViewById(R.id.upload_button).setOnClickListener(sourceListener);

        inflater = LayoutInflater.from(this);
        tileContainer = (LinearLayout) findViewById(R.id.tiles_row);


        getVideoApp().startAcraSampling();

        // The bottom menu and tile row are built before the share button and ad label. All of them
        // need the inflated layout and tileContainer from above.
        setupBottomMenu();

        setupLayout();

        setupShareButton();

        setupAdLabel();
        videoCountText = (TextView)findViewById(R.id.video_count_text);
        updateBadgeVisibility();

        bannerContainer = (LinearLayout) findViewById(R.id.banner_container);
        // With rewarded ads enabled, an upgrade banner is shown in the banner slot instead of a
        // smart banner ad.
        if (getVideoApp().isRewardedEnabled()) {
            showUpgradeBanner(getVideoApp().getMenuBannerTag(), bannerContainer, false);
        } else {
            loadBannerAd(getVideoApp().getBannerAdId(), AdSize.SMART_BANNER, bannerContainer);
        }

        // On a fresh start, the user-age dialog runs first. The GDPR dialog is tried only when no
        // age dialog was needed, and both paths later reach onConsentReady.
        if (savedInstanceState == null) {
            if (!showUserAgeDialogIfNecessary()) {
                showGDPRDialogIfNecessary();
            }
        }

        // Copy outcomes arrive here. Under resultLock, a result that arrives while adPending is
        // true is parked in copyResult or copyFailed for onAdClosed to deliver; otherwise it is
        // delivered now. A null or unsuccessful result counts as a failure.
        copyTaskDialog = new TaskProgressDialog(this, new KeyTaskListener() {
            @Override
            public void onResult(TaskResult result) {
                // Results that arrive while the activity is finishing are ignored. storedCopyTask
                // is cleared only on a live result, so a finished task is not reattached again.
                if (!isFinishing()) {
                    storedCopyTask = null;
                    if (result != null && result.isSuccessful()) {
                        CopyVideoTask.CopyVideoResult copyVideoResult = (CopyVideoTask.CopyVideoResult) result.getResult();
                        synchronized (resultLock) {
                            if (adPending) {
                                copyResult = copyVideoResult;
                            } else {
                                onVideoReady(copyVideoResult.videoFile.getAbsolutePath(), copyVideoResult);
                            }
                        }
                    } else {
                        synchronized (resultLock) {
                            if (adPending) {
                                copyFailed = true;
                            } else {
                                showCopyFailure();
                            }
                        }
                    }
                }
            }

            @Override
            public void onProgress(String stage, Integer progress) {
            }

            @Override
            public void onCancelled() {
            }
        });

        // Reattach a copy task that outlived the previous instance. storedCopyTask is null when
        // no copy was running.
        copyTaskDialog.setTask(storedCopyTask);

        // After recreation, a saved copy result opens the editor straight away. When there is
        // none, the upgrade dialog is reopened if the superclass asks for it.
        if (savedInstanceState != null) {
            copyResult = (CopyVideoTask.CopyVideoResult) savedInstanceState.getSerializable(KEY_COPY_RESULT);
            if (copyResult != null) {
                // Restore a copied file instead and do not start a new copy task
                onVideoReady(copyResult.videoFile.getAbsolutePath(), copyResult);
            } else if (isUpgradeDialogRestoreNeeded(savedInstanceState)) {
                showUpgradeDialog(true);
            }
        }

        showUsersContent();
        runStoragePermissionTask();

        // Any leftover recorded movie file from an earlier run is deleted on each create.
        File recordedFile = FileLocations.getRecordedMovieFile(this);
        if (recordedFile != null)
            recordedFile.delete();
    }

    @Override
    protected Dialog onCreateDialog(final int id, Bundle args) {
        // The source dialog is 90% of the screen width in portrait and 60% in landscape, with a
        // height of 0.6 of that width. For example, a 1080px portrait screen gives 972×583. Each
        // half starts its action and then dismisses the dialog, and a shared TextFitManager keeps
        // the two captions fitting together.
        if (id == DIALOG_SOURCE_CHOICE) {
            float textWidth = isPortrait() ? 0.9f : 0.6f;
            int width = (int) (textWidth * getResources().getDisplayMetrics().widthPixels);
            int height = (int) (0.6f * width);
            ViewGroup container = (ViewGroup) getLayoutInflater().inflate(R.layout.source_layout, null);


            ViewGroup capturePart = (ViewGroup) container.findViewById(R.id.source_top_bg);
            capturePart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCaptureOrPrompt();
                    dismissDialog(DIALOG_SOURCE_CHOICE);
                }
            });
            TextFitTextView source_top_caption = (TextFitTextView) container.findViewById(R.id.source_top_header);
            source_top_caption.setMaxLines(1);


            ViewGroup galleryPart = (ViewGroup) container.findViewById(R.id.source_bottom_bg);
            galleryPart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickVideoFromGallery();
                    dismissDialog(DIALOG_SOURCE_CHOICE);
                }
            });

            TextFitTextView source_bottom_caption = (TextFitTextView) container.findViewById(R.id.source_bottom_header);
            source_bottom_caption.setMaxLines(1);

            TextFitManager captionManager = new TextFitManager();
            captionManager.addViews(source_top_caption, source_bottom_caption);

            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(container, new ViewGroup.LayoutParams(width, height));
            return dialog;
        } else if (id == DIALOG_CAPTURE_RETRY) {
            String title = getString(R.string.capture_again);
            String captureRetry = getString(R.string.capture_affordance);
            String captureSub = getString(R.string.capture_notes);
            String message = captureRetry + " " + captureSub;
            return createOptionDialog(DIALOG_CAPTURE_RETRY, title, message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startVideoCapture();
                        }
                    }, false);
        } else if (id == UNLOCK_DIALOG_ID) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.already_bought_pro_dialog_title)
                    .setMessage(R.string.already_bought_pro_dialog_message)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == DIALOG_EXAMPLE_VIDEOS) {
            // The count of newly downloaded examples is formatted into the message when the dialog
            // is created. The dialog is kept in exampleDialog so onDestroy can dismiss it.
            int downloadedExamplesDiff = ExampleVideosContentHelper.getDownloadedDiff(this);
            String newVideosText = String.format(Locale.getDefault(), getString(R.string.example_videos_download_dialog_new_videos), downloadedExamplesDiff);
            exampleDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.example_videos_download_dialog_title)
                    .setMessage(getString(R.string.example_videos_download_dialog_message) + "\n\n" + newVideosText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return exampleDialog;
        } else if (id == DIALOG_INVITE_LINK) {
            // The invite dialog is told whether the user lacks the full version, and its action
            // runs shareInviteLink.
            return getVideoApp().getInvitesHelper().createInviteDialog(this, !UsageManager.isFullVersion(VideoEditor.this), new Runnable() {
                @Override
                public void run() {
                    shareInviteLink();
                }
            }, null);
        } 
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onDestroy() {
        // Stop ad managers
        for (AbstractAdManager adManager : adManagers) {
            if (adManager != null) {
                adManager.onDestroy();
            }
        }

        if (isFinishing()) {
            MusicPlayer.stop();
        }

        if (promoButton instanceof TextFitButton) {
            ((TextFitButton) promoButton).clearIcon(true);
        }

        // Detaches a running copy task into the static field before releasing the dialog, so the
        // next instance can reattach it in onCreate.
        if (copyTaskDialog != null) {
            storedCopyTask = (KeyTaskController) copyTaskDialog.detachTask();
            copyTaskDialog.release();
        }

        if (videoObtainer != null) {
            videoObtainer.unbindAll();
        }
        // Dismiss errors are swallowed so that super.onDestroy still runs.
        if (exampleDialog != null) {
            try{
                exampleDialog.dismiss();
            } catch (Throwable t){
            }

        }

        super.onDestroy();
    }

    @Override
    protected void onGDPRAccepted() {
        super.onGDPRAccepted();
        onConsentReady();
    }

    @Override
    protected void onPause() {
        for (AbstractAdManager adManager : adManagers) {
            if (adManager != null) {
                adManager.onPause();
            }
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        for (AbstractAdManager adManager : adManagers) {
            if (adManager != null) {
                adManager.onResume();
            }
        }

        // Handled after the ad managers resume, because copyVideoFromUri may show an ad straight
        // away.
        if (pendingResult != null) {
            handleIntentVideo(pendingResult);
            pendingResult = null;
        }

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves copyResult, which is non-null only while a finished copy is parked behind an ad.
        // The next onCreate then opens it.
        outState.putSerializable(KEY_COPY_RESULT, copyResult);
    }

    /**
     * Re-reads purchase and content state every time the screen becomes visible, because a
     * purchase or gallery change may have happened on another screen. It also restarts the example
     * video.
     */
    @Override
    protected void onStart() {
        setupPromoButton();
        updateProVisibility();
        updateBadgeVisibility();
        updateAdLabelVisibility();
        hidePromoIfPurchased();
        updateAdVisibility();
        updateGalleryVisibility();
        if (exampleVideo != null) {
            exampleVideo.start();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Music keeps playing into the editor when this activity stops because the editor was
        // opened.
        if (launchedEditor) {
            shouldContinueMusic = true;
        }
        if (exampleVideo != null) {
            exampleVideo.stopPlayback();
        }
        super.onStop();
    }

    /**
     * Chains the consent steps. If a GDPR dialog is shown, onGDPRAccepted continues later;
     * otherwise consent is ready now.
     */
    @Override
    protected void onUserAgeAcquired(AppLibraryActivity.UserAge userAge) {
        super.onUserAgeAcquired(userAge);
        if (!showGDPRDialogIfNecessary()) {
            onConsentReady();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the fullscreen flag at 0.5s, 1.5s, 2.5s and 4s after focus returns.
        if (hasFocus) {
            final Runnable hideBarRunnable = new Runnable() {
                @Override
                public void run() {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            };
            getWindow().getDecorView().postDelayed(hideBarRunnable, 500);
            getWindow().getDecorView().postDelayed(hideBarRunnable, 1500);
            getWindow().getDecorView().postDelayed(hideBarRunnable, 2500);
            getWindow().getDecorView().postDelayed(hideBarRunnable, 4000);
        }
    }

    protected void updatePrivacyConsent() { // Update ads privacy consent
        Context context = getApplicationContext();
        // Consent is reported as given when GDPR does not apply or has been accepted.
        AppLovinPrivacySettings.setHasUserConsent(!AppLibraryActivity.isGDPRRequired(context) || AppLibraryActivity.isGDPRAccepted(context), context);
    }

    @Override
    public void onContentReady() {
        super.onContentReady();
        updateGalleryVisibility();
    }

    /**
     * If checking for saved videos throws, hasVideos stays true and the tile stays visible.
     */
    protected void updateGalleryVisibility() {
        if (galleryTile != null) {
            boolean hasVideos = true;
            try {
                hasVideos = !hasNoSavedVideos();
            } catch (RuntimeException ignored) {
            }
            galleryTile.setVisibility(hasVideos ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the space these views take in the layout. The jump
     * animation is cancelled whenever they are hidden.
     */
    protected void updateAdLabelVisibility() {
        if (adLabel != null && adImage != null) {
            boolean isFullVersion = UsageManager.isFullVersion(VideoEditor.this);
            int visibility = isFullVersion ? View.INVISIBLE : View.VISIBLE;
            adLabel.setVisibility(visibility);
            adImage.setVisibility(visibility);
            if (visibility != View.VISIBLE) {
                Animation animation = adImage.getAnimation();
                if (animation != null) {
                    animation.cancel();
                }
            }
        }
    }

    /**
     * Rebuilds the tile row only when the pro tile's visibility actually changes. The rebuilt
     * tile's own call back into this method then sees matching states and does not rebuild again.
     */
    protected void updateProVisibility() {
        if (proButton != null) {
            int wasVisibility = proButton.getVisibility();
            int visibility = isUnlockPending() ? View.VISIBLE : View.GONE;
            if (wasVisibility != visibility) {
                proButton.setVisibility(visibility);
                if (tileContainer != null) {
                    tileContainer.removeAllViews();
                    setupLayout();
                }
            }
        }
    }

    protected void updateBadgeVisibility() {
        if (videoCountText != null) {
            videoCountText.setVisibility(UsageManager.isFullVersion(this) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void setupContent() {
        final VideoLibraryApp application = (VideoLibraryApp) getApplication();
        application.showBackground(rootContainer, R.drawable.upload_video_background);
    }

    @Override
    protected void resetUnlockState() {
        super.resetUnlockState();
        updateProVisibility();
        updateBadgeVisibility();
        updateAdLabelVisibility();
        hidePromoIfPurchased();
    }

    /**
     * The superclass may call this off the UI thread, so the view updates are posted to it.
     */
    @Override
    protected void unlockFeature(boolean upgrade, boolean showMessage) {
        super.unlockFeature(upgrade, showMessage);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProVisibility();
                updateBadgeVisibility();
                updateAdLabelVisibility();
                hidePromoIfPurchased();
            }
        });
    }

    /**
     * A null data intent ends the pick without a copy. Otherwise the URI is copied with ads
     * allowed.
     */
    protected void handleIntentVideo(Intent videoIntent) {
        if (videoIntent != null) {
            loadVideoUri(videoIntent.getData());
        } else {
            copyInProgress = false;
        }
    }

    protected void loadVideoUri(Uri videoUri) {
        copyVideoFromUri(videoUri, true);
    }

    /**
     * The editor receives the copied path, the original path and the video's duration, size and
     * rotation. FLAG_ACTIVITY_CLEAR_TOP is added to the editor intent.
     */
    protected void putEditorExtras(Intent intent, String path, CopyVideoTask.CopyVideoResult result) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("source_video_filepath", path);
        intent.putExtra("org_source_video_filepath", result.orgPath);
        intent.putExtra("video_duration_ms", result.durationMs);
        intent.putExtra("video_width", result.resolutionX);
        intent.putExtra("video_height", result.resolutionY);
        intent.putExtra("video_rotation", result.rotation);
    }

    /**
     * Resets the previous outcome, then asks AdHelper to show the first available ad from
     * adManagers. Its return value becomes adPending, and the loading overlay is shown only while
     * that ad is pending.
     */
    protected void copyVideoFromUri(Uri videoUri, boolean showAds) {
        copyResult = null;
        copyFailed = false;
        adPending = false;

        if (showAds) {
            adPending = AdHelper.showFirstAvailableAd(new AdCallback() {
                @Override
                public void onAdClosed(IAdManager adManager) {
                    // Under the same lock as the copy callback: if the copy already finished, its
                    // parked result or failure is delivered on the UI thread now. If not, clearing
                    // adPending lets the copy callback deliver it directly.
                    synchronized (resultLock) {
                        adPending = false;
                        if (copyResult != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onVideoReady(copyResult.videoFile.getAbsolutePath(), copyResult);
                                }
                            });
                        } else if (copyFailed) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showCopyFailure();
                                }
                            });
                        }
                    }
                    super.onAdClosed(adManager);
                }
            }, adManagers.toArray(new AbstractAdManager[0]));
        }

        if (adPending && loadingOverlay != null) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }

        // The task is kept in the static storedCopyTask so it survives activity recreation.
        // onDestroy detaches it back into storedCopyTask, and the next onCreate reattaches it
        // through copyTaskDialog.setTask.
        storedCopyTask = createCopyTask(videoUri, FileLocations.getMovieDir(this));
        copyTaskDialog.startTask(storedCopyTask);
    }

    protected CopyVideoTask createCopyTask(Uri videoUri, File destFile) {
        return new CopyVideoTask(this, getString(R.string.loading_text), videoUri, destFile);
    }

    /**
     * Opens the app's frame chooser with the copy details. startEditorIntent sets launchedEditor
     * after starting the activity.
     */
    protected void openEditor(String videoPath, CopyVideoTask.CopyVideoResult result) {
        VideoLibraryApp app = (VideoLibraryApp) getApplication();
        Intent intent = app.createFrameChooserIntent();
        startEditorIntent(intent, videoPath, result);
    }

    protected void startEditorIntent(Intent intent, String videoPath, CopyVideoTask.CopyVideoResult result) {
        putEditorExtras(intent, videoPath, result);
        startActivityForResultWithMusic(intent, REQUEST_COPY_RESULT, true);
        launchedEditor = true;
    }

    /**
     * Fills an existing menu tile with an icon and an upper-cased label. The label joins
     * captionManager when one is given, so all labels in that manager fit together.
     */
    protected ViewGroup setupFeatureTile(int containerId, int iconId, int labelId, TextFitManager captionManager) {
        ViewGroup tile = (ViewGroup) findViewById(containerId);
        ImageView ico = (ImageView) tile.findViewById(R.id.ico);
        TextFitTextView label = (TextFitTextView) tile.findViewById(R.id.lbl);

        ico.setImageResource(iconId);
        if (captionManager != null) {
            captionManager.addView(label);
        }
        label.setText(getString(labelId).toUpperCase(Locale.getDefault()));
        return tile;
    }

    protected View addTile(int drawableId, int stringId) {
        return addTileView(drawableId, getString(stringId), false);
    }

    protected View addTileText(int drawableId, String text) {
        return addTileView(drawableId, text, false);
    }

    protected View addTileById(int drawableId, int stringId, boolean enlarge) {
        return addTileView(drawableId, getString(stringId), enlarge);
    }

    /**
     * Inflates a text tile, upper-cases the text (null stays null) and sizes it from the row
     * height. For example, a 200px row on a 1080px-wide screen gives a weight of
     * 0.92×200/1080×1000 ≈ 170, capped at 225 and multiplied by 1.2 when enlarged (204). A normal
     * tile gets top and bottom margins of (int)(200 − 200/1.2) / 2 = 16px.
     */
    protected View addTileView(int id, String text, boolean enlarge) {
        View layout = inflater.inflate(R.layout.upload_video_tile_text, tileContainer, false);
        layout.setBackgroundResource(R.drawable.description_tile_ripple_bg);

        TextView view = (TextView) layout.findViewById(R.id.loading_text);
        view.setBackgroundResource(id);

        view.setText(text != null ? text.toUpperCase(Locale.getDefault()) : null);

        int menuRowHeight = (int) (((LinearLayout.LayoutParams) tileContainer.getLayoutParams()).weight
                / ((LinearLayout) tileContainer.getParent()).getWeightSum()
                * getResources().getDisplayMetrics().heightPixels);
        float menuRowWidth = 0.92f * menuRowHeight / getResources().getDisplayMetrics().widthPixels * 1000;
        float factor = enlarge ? ENLARGE_FACTOR : 1.0f;
        float tileWeight = (int) (Math.min(menuRowWidth, 225) * factor);
        tileContainer.addView(layout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, tileWeight));

        if (!enlarge) {
            float tileHeight = menuRowHeight - menuRowHeight / ENLARGE_FACTOR;

            int topMargin = (int) (tileHeight) / 2;
            LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) layout.getLayoutParams());
            layoutParams.topMargin = topMargin;
            layoutParams.bottomMargin = topMargin;
            layout.setLayoutParams(layoutParams);

        }

        return layout;
    }

    protected void setupUsersContentClick(View layout) {
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), UsersContentActivity.class);
                startActivityWithMusic(intent, true);
            }
        });
    }

    /**
     * The link opens only if some activity can handle the VIEW intent for the URL. Otherwise the
     * tap does nothing.
     */
    protected View addLinkTile(int id, String text, final String url) {
        View view = addTileText(id, text);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launch_browser = new Intent("android.intent.action.VIEW", Uri.parse(url));
                if (getPackageManager().queryIntentActivities(launch_browser, 0).size() > 0) {
                    startActivity(launch_browser);
                }
            }
        });
        return view;
    }

    /**
     * required is passed inverted as the last argument of showRateDialog, along with the star
     * threshold and the localised texts.
     */
    protected void requestRate(boolean required, int stars) {
        final String message = getString(R.string.rate_description);
        final String title = getString(R.string.rate_title);
        final String positiveText = getString(R.string.rate_button);
        final String neutralText = getString(R.string.game_exit);

        showRateDialog(message, title, stars, 2000, positiveText, neutralText, !required);

    }
    
    /**
     * MIME type for the gallery GET_CONTENT intent, matching any video type.
     */
    protected String getVideoMimeType() {
        return "video/*";
    }
}
