/*
 * Runs the maze game screen, in which a SurfaceView's lifecycle creates, feeds and tears down a
 * render thread. The activity and that thread talk only through two Handlers: RenderHandler
 * carries commands and Choreographer vsync times to the thread, and ActivityHandler carries ball
 * events back to the UI thread. Ball events advance or reset levels from LevelManager, or launch
 * the screamer. When the activity is started with the record extra, a front camera, an audio
 * recorder and screen encoding run while a level with a screamer area is shown. Stopping then
 * starts a SaveVideoTask that joins video and audio, and waits on ENCODING_LOCK until the encoder
 * reports its end through onEncodingEnded.
 */
package com.mobile.bizo.scarymaze2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.grafika.gles.EncoderSession;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.key.KeyTaskListener;
import com.mobile.bizo.key.TaskProgressDialog;
import com.mobile.bizo.key.TaskResult;
import com.mobile.bizo.videolibrary.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.acra.ACRA;

public class MazeGLActivity extends BaseActivity {

    // minimum time between "outside maze" toasts, in milliseconds
    private static final int OUTSIDE_TOAST_INTERVAL_MS = 1500;

    /**
     * Built in onCreate from the selected maze and a restored index. Its current level is what
     * initCurrentLevel sends to the renderer, and its index is saved in onSaveInstanceState so a
     * recreated activity resumes on the same level.
     */
    protected LevelManager levelManager;

    private static final String LEVEL_INDEX_KEY = "currentLevelInd";

    private static final String TAG = "MazeGLActivity";

    /**
     * Written by audioRecorder and passed with the video file to SaveVideoTask. It is deleted when
     * preparing or stopping the recorder fails.
     */
    public File getAudioFile() {
        return new File(getFilesDir(), "audio.mp4");
    }

    /**
     * Passed to RenderThread as the movie file when the surface is created, and later given to
     * SaveVideoTask as the video input.
     */
    public File getVideoFile() {
        return new File(getFilesDir(), "video.mp4");
    }

    protected SurfaceView mazeSurface;

    /**
     * Static, so it outlives a single activity instance. surfaceCreated refuses to proceed while
     * it is set, surfaceDestroyed clears it, and onResume resends it to a surviving render thread.
     */
    private static SurfaceHolder surfaceHolder;
    /**
     * Created in surfaceCreated, then joined and set to null in surfaceDestroyed. Methods that may
     * run after destruction copy it into a local and null-check it before use.
     */
    private RenderThread renderThread;

    protected TaskProgressDialog videoSaver;
    /**
     * Created at most once, on the first stopRecording after the screamer has launched in
     * recording mode. The null check keeps the several callers of stopRecording (onPause,
     * surfaceDestroyed, back press, screamer touch) from starting duplicate saves.
     */
    protected SaveVideoTask saveVideoTask;

    /**
     * Set only by launchScreamer; nothing in this class resets it. Once true, ball events stop
     * changing levels, and touch or back ends the screamer.
     */
    protected boolean screamerLaunched;
    /**
     * Set only by an ACTION_DOWN that arrives after launch, so a finger already on the screen when
     * the screamer starts does not end it on release; a fresh press is needed.
     */
    protected boolean touchedDuringScreamer;
    public static final float SCREAMER_TOUCH_SCALE = 10f;

    protected LoopingAudioPlayer screamerSound;

    protected MediaPlayer videoPlayer;
    protected Bitmap screamerBitmap;
    protected Bitmap backgroundBitmap;

    protected MediaRecorder audioRecorder;
    /**
     * prepare() must succeed before start(), and start() may run only once per prepare. Both flags
     * are cleared whenever the recorder is released.
     */
    protected boolean audioPrepared;
    protected boolean audioRecording;

    /**
     * True once the encoder has reported finishing or failing. It is reset when screen recording
     * is switched on, and copied into SaveVideoTask at creation so a task created after the end
     * does not wait.
     */
    protected boolean encodingEnded;
    public static final String RECORD_SCREAMER_EXTRA = "recordScreamer";
    /**
     * Static monitor shared with SaveVideoTask; onEncodingEnded calls notifyAll on it.
     */
    private static final Object ENCODING_LOCK = new Object();

    /**
     * Mirrors the last recording state sent to the render thread, so setScreenRecording sends only
     * changes.
     */
    private boolean screenRecording = false;
    protected FrontCamera frontCamera;

    protected ActivityHandler activityHandler;

    /**
     * In System.nanoTime units, compared against the 1.5 s throttle in onBallOutsideMaze.
     */
    protected long lastToastTime;

    /**
     * Posted 10 s after the screamer starts and removed in stopRecording. It ends the screamer as
     * if the user had touched it.
     */
    protected Runnable returnToMenuRunnable = new Runnable() {
        @Override
        public void run() {
            onScreamerTouched();
        }
    };

    private Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            // doFrame reads renderThread without a null check, which is why the callback is
            // removed in surfaceDestroyed and onPause before the field can be null.
            RenderHandler rh = renderThread.getRenderHandler();
            if (rh != null) {
                // Called by Choreographer in response to a vertical sync pulse.
                // Send a message to the render thread, which will pick it up as soon as it
                // is ready.
                Choreographer.getInstance().postFrameCallback(this);
                rh.sendFrameTime(frameTimeNanos);
            }
        }
    };

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            logActivity("surfaceChanged fmt=" + format + " size=" + width + "x" + height);
            Log.d(TAG, "surfaceChanged fmt=" + format + " size=" + width + "x" + height +
                    " holder=" + holder);
            RenderHandler rh = renderThread.getRenderHandler();
            if (rh != null) {
                // The new width and height travel to the renderer in the message's int args.
                // Starting recording here repeats harmlessly: setScreenRecording sends only
                // changes, and startAudioRecorder skips a running recorder.
                rh.sendSurfaceChanged(format, width, height);
                startRecordingIfEligible();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            logActivity("surfaceCreated");
            // The order below matters: screamer media, the encoder callback and the logger are set
            // before start(), and awaitReady() makes getRenderHandler usable before any message is
            // sent.
            File movieFile = getVideoFile();
            SurfaceView sv = (SurfaceView) findViewById(R.id.maze_surface);
            activityHandler = new ActivityHandler(MazeGLActivity.this);
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.maze_background);
            // frame period in nanoseconds derived from the display refresh rate
            double refreshRate = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRefreshRate();
            // For example, a 60 Hz display gives 1E09 / 60 = 16666666.67, rounded to 16666667 ns
            // per frame.
            long refreshPeriodNs = Math.round(1E09 / refreshRate);
            android.util.Log.d("MiscUtils", "refresh rate is " + refreshRate + " fps --> " + refreshPeriodNs + " ns");
            renderThread = new RenderThread(sv.getHolder(), activityHandler, backgroundBitmap, movieFile, refreshPeriodNs, getResources().getDisplayMetrics(), frontCamera);

            ScreamerType screamer = ScaryMazePrefs.getScreamer(MazeGLActivity.this);
            ScreamerType shownScreamer = screamer;
            // When the selected screamer has no bitmap, the default's bitmap and sound are shown
            // instead. The video below is still taken from the selected screamer.
            if(!(shownScreamer.bitmapResId != 0)) {
                shownScreamer = ScreamerType.getDefault();
            }

            screamerBitmap = BitmapFactory.decodeResource(getResources(), shownScreamer.bitmapResId);
            screamerSound = new LoopingAudioPlayer(MazeGLActivity.this, shownScreamer.soundResId, shownScreamer.soundLoops);

            // The player is created only when the selected screamer has a video; otherwise
            // videoPlayer stays null and null is passed to setScreamer.
            if (screamer.videoResId != 0) {
                videoPlayer = new MediaPlayer();
                try {
                    AssetFileDescriptor afd = getResources().openRawResourceFd(screamer.videoResId);
                    videoPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } catch (IOException ioe) {
                    Log.e("test", "setDataSource failed", ioe);
                }
            }

            renderThread.setScreamer(videoPlayer, screamerBitmap, screamerSound);
            renderThread.setName("MazeGLrender");

            // A finished encoder is reported as an end with no error, and a failed one as an end
            // with the error plus a silent report.
            renderThread.setEncoderCallback(new EncoderSession.Callback() {
                @Override
                public void onFinished(EncoderSession encoder) {
                    onRenderFinished();
                }

                @Override
                public void onFailed(EncoderSession encoder, Throwable t) {
                    handleSilentError(t);
                }
            });

            renderThread.setLogger(getVideoApp().getLoggerSp());

            renderThread.start();
            // Wait until the thread is ready.
            renderThread.awaitReady();

            RenderHandler rh = renderThread.getRenderHandler();
            if (rh != null) {
                // Attaching the render surface is queued before the level and the surface holder,
                // so the thread handles them in that order.
                rh.sendInitRender();
            }

            // Runs after the handler exists, so it queues the level and may start recording.
            initCurrentLevel();

            Choreographer.getInstance().postFrameCallback(frameCallback);

            // Send the new surface
            if (surfaceHolder != null) {
                // Guards the static holder: a second surfaceCreated without a surfaceDestroyed in
                // between is rejected.
                throw new RuntimeException("sSurfaceHolder is already set");
            }
            surfaceHolder = holder;
            // True marks a newly created surface; onResume sends the same holder with false.
            rh.sendSurfaceHolder(holder, true);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            logActivity("surfaceDestroyed");
            // Runs while the render handler is still alive, so the recording-off and pause
            // messages are queued ahead of the stop message.
            stopRecording();
            RenderHandler rh = renderThread.getRenderHandler();
            if (rh != null) {
                // The stop message is queued after any earlier commands, and join() blocks the UI
                // thread until the render thread has run its shutdown and exited.
                rh.sendStop();
                try {
                    renderThread.join();
                } catch (InterruptedException ie) {
                    // not expected
                }
            }
            // Screen recording is marked off locally because the thread that received the state is
            // gone; a new thread starts with recording off from this side.
            renderThread = null;
            screenRecording = false;
            Choreographer.getInstance().removeFrameCallback(frameCallback);

            // Null the surfaceHolder so that the next surfaceCreated can set it again
            surfaceHolder = null;
            Log.d(TAG, "surfaceDestroyed complete");
        }
    };

    /**
     * Returns true when the current level was queued for the renderer, and false before
     * surfaceCreated or after surfaceDestroyed. Resending the same level is also how the ball is
     * reset after leaving the maze.
     */
    protected boolean initCurrentLevel() {
        logActivity("initCurrentLevel");
        RenderThread sRenderThread = renderThread;
        if (sRenderThread != null) {
            RenderHandler rh = sRenderThread.getRenderHandler();
            if (rh != null) {
                rh.sendLevel(levelManager.getCurrentLevel());
                logActivity("initCurrentLevel sent");

                startRecordingIfEligible();

                return true;
            }
        }
        return false;
    }

    protected void launchScreamer() {
        logActivity("launchScreamer");
        // Set before the message is sent, so ball events are blocked even if no render thread is
        // available to show the screamer.
        screamerLaunched = true;
        // The area message may arrive after surfaceDestroyed has cleared the field.
        RenderThread sRenderThread = renderThread;
        RenderHandler rh = sRenderThread != null ? sRenderThread.getRenderHandler() : null;
        if (rh != null) {
            rh.sendStartScreamer();
            logActivity("launchScreamer sent");

            if (activityHandler != null) {
                // 10000 ms; stopRecording removes this runnable when the screamer ends earlier.
                activityHandler.postDelayed(returnToMenuRunnable, 10000); // try return to menu after 10s if user didn't touch
            }
        }
    }

    /**
     * Created on the UI thread in surfaceCreated, so handleMessage runs there while the render
     * thread calls the on... methods to post events. The weak reference lets messages still queued
     * after the activity is gone be dropped.
     */
    static class ActivityHandler extends Handler {
        private WeakReference<MazeGLActivity> activityRef;

        public ActivityHandler(MazeGLActivity activity) {
            activityRef = new WeakReference<MazeGLActivity>(activity);
        }

        private static final int MSG_GLES_VERSION = 0;
        private static final int MSG_BALL_OUTSIDE = 1;
        private static final int MSG_BALL_INSIDE_END = 2;
        private static final int MSG_BALL_IN_SCREAMER = 3;

        public void sendGlesVersion(int version) {
            // The version travels in arg1; the handler ignores it.
            sendMessage(obtainMessage(MSG_GLES_VERSION, version, 0));
        }

        public void onBallInsideEndArea() {
            sendMessage(obtainMessage(MSG_BALL_INSIDE_END));
        }

        public void onBallInsideScreamerArea() {
            sendMessage(obtainMessage(MSG_BALL_IN_SCREAMER));
        }

        public void onBallOutsideMaze() {
            sendMessage(obtainMessage(MSG_BALL_OUTSIDE));
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            // A message left in the queue after the activity was collected is logged and dropped.
            MazeGLActivity activity = activityRef.get();
            if (activity == null) {
                Log.w(TAG, "ActivityHandler.handleMessage: activity is null");
                return;
            }

            switch (what) {
                case MSG_GLES_VERSION:
                    // nothing to do
                    break;
                case MSG_BALL_INSIDE_END:
                    activity.onBallInsideEndArea();
                    break;
                case MSG_BALL_OUTSIDE:
                    activity.onBallOutsideMaze();
                    break;
                case MSG_BALL_IN_SCREAMER:
                    activity.onBallInsideScreamerArea();
                    break;
                default:
                    // Any code other than the four above throws, so a new message type needs a
                    // case here.
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }

    /**
     * Loads the next level only before the screamer; afterwards, reaching the end changes nothing.
     */
    void onBallInsideEndArea() {
        logActivity("onBallInsideEndArea, screamerLaunched=" + screamerLaunched);
        if (!screamerLaunched) {
            levelManager.nextLevel();
            initCurrentLevel();
        }
    }

    void onBallInsideScreamerArea() {
        logActivity("onBallInsideScreamerArea, screamerLaunched=" + screamerLaunched);
        if (!screamerLaunched) {
            launchScreamer();
        }
    }

    /**
     * Resets the ball by resending the current level. The toast is throttled, but the reset
     * happens on every event before the screamer.
     */
    void onBallOutsideMaze() {
        logActivity("onBallOutsideMaze, screamerLaunched=" + screamerLaunched);
        if (!screamerLaunched) {
            // show the toast at most once per 1.5 s
            if (System.nanoTime() - lastToastTime > 1500000000L) {
                Toast.makeText(getApplicationContext(), getString(R.string.maze_outside), Toast.LENGTH_SHORT).show();
                lastToastTime = System.nanoTime();
            }
            initCurrentLevel();
        }
    }

    protected void onRenderFinished() {
        // A normal encoder finish is recorded as an end with no error.
        onEncodingEnded(null);
    }

    /**
     * Each send method packs its arguments into a Message, and handleMessage calls the matching
     * RenderThread method. The weak reference lets messages outlive the thread without keeping it
     * alive.
     */
    static class RenderHandler extends Handler {
        private static final int MSG_INIT_RENDER = 0;
        private static final int MSG_SIZE_CHANGED = 1;
        private static final int MSG_FRAME_TIME = 2;
        private static final int MSG_RECORDING_STATE = 3;
        private static final int MSG_STOP = 4;
        private static final int MSG_LEVEL = 5;
        private static final int MSG_TOUCH = 6;
        private static final int MSG_START_SCREAMER = 7;
        private static final int MSG_PAUSE = 8;
        private static final int MSG_SURFACE_HOLDER = 9;
        private static final int MSG_FRAME_AVAILABLE = 10;
        private WeakReference<RenderThread> rendererRef;

        public RenderHandler(RenderThread rt) {
            rendererRef = new WeakReference<RenderThread>(rt);
        }

        public void sendSurfaceChanged(int format, int width, int height) {
            // ignore format
            sendMessage(obtainMessage(MSG_SIZE_CHANGED, width, height));
        }

        public void sendSurfaceHolder(SurfaceHolder holder, boolean surfaceCreated) {
            sendMessage(obtainMessage(MSG_SURFACE_HOLDER, surfaceCreated ? 1 : 0, 0, holder));
        }

        public void sendFrameTime(long frameTimeNanos) {
            // A 64-bit time does not fit one int arg: the high 32 bits go in arg1 and the low 32
            // in arg2. For example, 0x180000000 becomes arg1 = 1 and arg2 = 0x80000000 (negative
            // as an int).
            sendMessage(obtainMessage(MSG_FRAME_TIME,
                    (int) (frameTimeNanos >> 32), (int) frameTimeNanos));
        }

        public void sendPause() {
            sendMessage(obtainMessage(MSG_PAUSE));
        }

        public void sendStop() {
            sendMessage(obtainMessage(MSG_STOP));
        }

        public void sendRecordingState(boolean isRecording) {
            sendMessage(obtainMessage(MSG_RECORDING_STATE, isRecording ? 1 : 0, 0));
        }

        public void sendInitRender() {
            sendMessage(obtainMessage(MSG_INIT_RENDER));
        }

        public void sendStartScreamer() {
            sendMessage(obtainMessage(MSG_START_SCREAMER));
        }

        public void sendFrameAvailable() {
            sendMessage(obtainMessage(MSG_FRAME_AVAILABLE));
        }

        public void sendLevel(RegionLayout layout) {
            sendMessage(obtainMessage(MSG_LEVEL, layout));
        }

        public void sendTouch(float xd, float yd, float preciseScale) {
            // Deltas are scaled into int args, and the scale rides in obj for the reverse
            // division. For example, 1.234 at scale 100 becomes 123, received as 1.23; the cast
            // truncates toward zero, so movements under 0.01 are lost.
            sendMessage(obtainMessage(MSG_TOUCH, (int) (xd * preciseScale), (int) (yd * preciseScale), preciseScale));
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            RenderThread renderThread = rendererRef.get();
            if (renderThread == null) {
                Log.w(TAG, "RenderHandler.handleMessage: weak ref is null");
                return;
            }

            switch (what) {
                case MSG_SIZE_CHANGED:
                    renderThread.onSurfaceChanged(msg.arg1, msg.arg2);
                    break;
                case MSG_FRAME_TIME:
                    // Masking arg2 stops the sign of a negative low half from spreading into the
                    // high 32 bits. Without it, arg2 = 0x80000000 would set every upper bit.
                    long timestamp = (((long) msg.arg1) << 32) |
                            (((long) msg.arg2) & 0xffffffffL);
                    renderThread.renderFrame(timestamp);
                    break;
                case MSG_RECORDING_STATE:
                    renderThread.setRecording(msg.arg1 != 0);
                    break;
                case MSG_STOP:
                    renderThread.shutdown();
                    break;
                case MSG_LEVEL:
                    renderThread.setLayout((RegionLayout) msg.obj);
                    break;
                case MSG_INIT_RENDER: {
                    renderThread.attachSurface();
                    break;
                }
                case MSG_TOUCH:
                    // Unboxes the scale stored by sendTouch in obj; the division restores the
                    // float deltas.
                    Float preciseScale = (float) msg.obj;

                    renderThread.moveCursor(msg.arg1 / preciseScale, msg.arg2 / preciseScale);
                    break;
                case MSG_START_SCREAMER:
                    renderThread.startScreamer();
                    break;
                case MSG_PAUSE:
                    renderThread.pauseScreamer();
                    break;
                case MSG_SURFACE_HOLDER:
                    // arg1 is 1 for a newly created surface and 0 for the resend in onResume.
                    renderThread.prepareCamera((SurfaceHolder) msg.obj, msg.arg1 != 0);
                    break;
                case MSG_FRAME_AVAILABLE:
                    renderThread.updateAndDraw();
                    break;
                default:
                    throw new RuntimeException("unknown message " + what);
            }
        }
    }

    @Override
    protected void setupContent() {
        // empty
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maze_gl_layout);

        // Falls back to level 0 on a fresh start or when no index was saved.
        int initialLevelInd = savedInstanceState != null ? savedInstanceState.getInt(LEVEL_INDEX_KEY, 0) : 0;

        levelManager = new LevelManager(ScaryMazePrefs.getMaze(this), initialLevelInd);

        // The front camera and audio recorder exist only in recording mode; otherwise frontCamera
        // stays null when passed to the render thread.
        if (isRecordingScreamer()) {
            prepareAudioRecorder();

            // The camera is sized to the render panel that RenderThread derives from the display
            // metrics.
            Point size = RenderThread.getPanelSize(getResources().getDisplayMetrics());
            frontCamera = new FrontCamera(size.x, size.y, RenderThread.PREFERRED_SIZES);
        }

        // Initializes the progress dialog for video saving
        videoSaver = new TaskProgressDialog(this,
                new KeyTaskListener() {

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onProgress(String tag, Integer progress) {
                    }

                    @Override
                    public void onResult(TaskResult result) {
                        // A failed task or a missing file takes the toast branch below.
                        final File output = result.isSuccessful() ? (File) result.getResult() : null;

                        // Show message after task end
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (output != null && output.exists()) {
                                    Intent i = getVideoApp().createVideoPlayerIntent();
                                    // The player is opened with the saved path; either way, this
                                    // activity then finishes.
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    i.putExtra("videopath", output.getAbsolutePath());
                                    i.putExtra("internalVideo", false);

                                    startActivity(i);
                                } else {
                                    Toast.makeText(MazeGLActivity.this, R.string.maze_save_error, Toast.LENGTH_SHORT).show();
                                }
                                finish();
                            }
                        });
                    }
                });

        mazeSurface = (SurfaceView) findViewById(R.id.maze_surface);
        // Steers the ball by relative movement. Each event sends its offset from the previous
        // event's point, scaled by sensitivity, so the absolute touch position is ignored.
        mazeSurface.setOnTouchListener(new View.OnTouchListener() {
            protected boolean anchorSet;
            protected PointF anchor = new PointF();
            protected float sensitivity = 0.8f;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
                switch (actionCode) {
                    // There is no break, so a press falls through and is handled as a move of zero
                    // length from its own point.
                    case MotionEvent.ACTION_DOWN:
                        if (screamerLaunched) {
                            touchedDuringScreamer = true;
                        }

                    case MotionEvent.ACTION_MOVE:
                        // The first event of a gesture seeds the anchor, so its delta is zero.
                        if (!anchorSet) {
                            anchor.set(event.getX(), event.getY());
                            anchorSet = true;
                        }

                        if (renderThread != null) {
                            RenderHandler rh = renderThread.getRenderHandler();
                            if (rh != null) {
                                // movement since the previous event scaled by sensitivity;
                                // 100 keeps precision through the int message arguments
                                rh.sendTouch(
                                        sensitivity * (event.getX() - anchor.x),
                                        sensitivity * (event.getY() - anchor.y),
                                        100);
                            }
                        }
                        // The anchor becomes this event's point, so the next event's delta
                        // measures only the movement since this one.
                        anchor.set(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        anchorSet = false;
                        break;

                    case MotionEvent.ACTION_UP:
                        // A release ends the screamer only if the press began after launch.
                        if (screamerLaunched && touchedDuringScreamer) {
                            onScreamerTouched();
                        }
                        anchorSet = false;
                        break;
                }
                // Consumes every event, so move and up events keep coming for the gesture.
                return true;
            }
        });
        mazeSurface.getHolder().addCallback(surfaceCallback);
    }

    /**
     * Read from the launch intent on each call. It gates the audio recorder, the camera, recording
     * and the save-then-finish path.
     */
    protected boolean isRecordingScreamer() {
        return getIntent().getBooleanExtra(RECORD_SCREAMER_EXTRA, false);
    }

    protected void prepareAudioRecorder() {
        // If already prepared then skip
        if (audioRecorder != null && audioPrepared) return;

        File audioFile = getAudioFile();

        try {
            audioRecorder = new MediaRecorder();
            // MediaRecorder needs the source and output format set before the encoder settings and
            // the output file, and prepare() last. This setup records stereo AAC at 128 kbps and
            // 44.1 kHz into MPEG-4.
            audioRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            audioRecorder.setAudioChannels(2);
            audioRecorder.setAudioEncodingBitRate(128000);
            audioRecorder.setAudioSamplingRate(44100);
            audioRecorder.setOutputFile(audioFile.getAbsolutePath());
            audioRecorder.prepare();

            audioPrepared = true;
            logActivity("audioRecorder prepared");
        } catch (Exception e) {
            logActivity("audioRecorder failed to prepare");
            ACRA.getErrorReporter().handleSilentException(e);
            // After a failure the recorder is released and stays null, so startAudioRecorder only
            // logs and the video continues without audio. The partial file is deleted.
            if (audioRecorder != null) audioRecorder.release();
            audioRecorder = null;
            audioPrepared = false;
            audioFile.delete();
        }
    }

    protected void startAudioRecorder() {
        // Prepares again after stopAudioRecorder has released the recorder.
        if (!audioPrepared) prepareAudioRecorder();
        if (audioRecorder != null) {
            // start() runs at most once per prepared recorder.
            if (!audioRecording) {
                audioRecorder.start();
                audioRecording = true;
                logActivity("audioRecorder started");
            }
        } else {
            logActivity("audioRecorder failed to start");
        }
    }

    protected void startRecording() {
        logActivity("startRecording");
        // Video is switched on before audio starts.
        setScreenRecording(true); // start video recording
        startAudioRecorder(); // start audio recording
    }

    protected boolean startRecordingIfEligible() {
        // Recording starts only when the activity was launched with the record extra and the
        // current level has the screamer area.
        if (isRecordingScreamer() && levelManager.getCurrentLevel().getScreamerArea() != null) {
            startRecording();
            return true;
        }
        return false;
    }

    protected void stopAudioRecorder() {
        if (audioRecorder != null) {
            // A stop() that throws leaves no usable file, so the file is deleted. The recorder is
            // released and its flags cleared in both cases, so the next start prepares a new one.
            try {
                audioRecorder.stop();
            } catch (RuntimeException e) {
                // stopping failed, the recorded file is unusable
                logActivity("audioRecorder stop error");
                getAudioFile().delete();
            }
            audioRecorder.release();
            audioRecorder = null;
            audioRecording = false;
            audioPrepared = false;
        }
    }

    protected void stopRecording() {
        logActivity("stopRecording");
        // Order: video off, audio stopped, screamer paused, timeout cancelled, then saving starts
        // if the screamer was captured.
        setScreenRecording(false); // stop video recording
        stopAudioRecorder(); // stop audio recording
        pauseScreamer();

        if (activityHandler != null) {
            activityHandler.removeCallbacks(returnToMenuRunnable); // break timer, menu will be called earlier
        }

        if (isRecordingScreamer() && screamerLaunched) {
            if (saveVideoTask == null) {
                // Video doesn't have sound, construct a file for video and sound
                saveVideoTask = new SaveVideoTask(getApplicationContext(), getVideoFile(), getAudioFile(), ENCODING_LOCK);
                // If the encoder has already ended, the task starts ready instead of waiting for a
                // notify.
                saveVideoTask.setReady(encodingEnded);

                videoSaver.startTask(saveVideoTask);

                logActivity("SaveVideoTask launched");
            }
        }
    }

    @Override
    public void onBackPressed() {
        logActivity("onBackPressed, screamerLaunched=" + screamerLaunched);
        if (screamerLaunched) {
            onScreamerTouched();
        } else {
            super.onBackPressed();
        }
    }

    protected void onScreamerTouched() {
        logActivity("onScreamerTouched");
        stopRecording();
        // If we are recording then also wait for result
        if (!isRecordingScreamer()) {
            finish();
        }
    }

    public void pauseScreamer() {
        logActivity("pauseScreamer");
        // Only sent after launch, since there is no screamer to pause before.
        if (screamerLaunched) {
            RenderThread sRenderThread = renderThread;
            if (sRenderThread != null) {
                RenderHandler rh = sRenderThread.getRenderHandler();
                if (rh != null) {
                    rh.sendPause();
                    logActivity("pauseScreamer sent");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        logActivity("onPause");
        // The camera is closed and the vsync relay unhooked, but the render thread keeps running
        // until surfaceDestroyed.
        stopRecording();
        if (frontCamera != null) {
            frontCamera.close();
        }
        Choreographer.getInstance().removeFrameCallback(frameCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        logActivity("onResume");
        // On the first resume the surface has not been created yet and renderThread is null. A
        // non-null thread means the surface survived the pause, so the relay, the holder (flagged
        // as not new) and recording are restored.
        if (renderThread != null) {
            logActivity("onResume re-hooking choreographer");

            Choreographer.getInstance().postFrameCallback(frameCallback);

            if (surfaceHolder != null) {
                RenderHandler renderHandler = renderThread.getRenderHandler();
                renderHandler.sendSurfaceHolder(surfaceHolder, false);
                startRecordingIfEligible();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores 0 when there is no level manager.
        outState.putInt(LEVEL_INDEX_KEY, levelManager != null ? levelManager.getLevelIndex() : 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // show the video saving dialog again if a task is running
        if (videoSaver != null && videoSaver.hasTask()) {
            videoSaver.onProgress(null, null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // hide the video saving dialog while a task is running
        if (videoSaver != null && videoSaver.hasTask()) {
            videoSaver.dismissDialog();
        }
    }

    protected void logActivity(String msg) {
        Log.i(TAG, msg);

        // Also writes to the app logger, the same one given to the render thread.
        getVideoApp().getLoggerSp().log(TAG + ": " + msg);
    }

    protected void handleSilentError(Throwable t) {
        // The encoder's end is recorded first, so a waiting save is released before the error is
        // reported.
        onEncodingEnded(t);
        ACRA.getErrorReporter().handleSilentException(t);
    }

    protected void onEncodingEnded(final Throwable t) {
        // Runs on the UI thread so that encodingEnded and saveVideoTask are touched from one
        // thread. If no task exists yet, the flag is read when stopRecording creates it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                logActivity("onEncodingEnded, saveVideoTask=" + saveVideoTask + ", throwable=" + t);
                encodingEnded = true;
                if (saveVideoTask != null) {
                    saveVideoTask.setReady(true);

                    // wake up whoever waits on the lock for the encoding end
                    synchronized (ENCODING_LOCK) {
                        ENCODING_LOCK.notifyAll();
                    }
                }
            }
        });
    }

    public void setScreenRecording(boolean record) {
        logActivity("changeScreenRecordingState, record=" + record);
        // The state and encodingEnded change only when the message can be sent; with no handler
        // the call does nothing and a later call tries again.
        if (screenRecording != record) {
            RenderThread sRenderThread = renderThread;
            if (sRenderThread != null) {
                RenderHandler rh = sRenderThread.getRenderHandler();
                if (rh != null) {
                    screenRecording = record;
                    if (screenRecording) {
                        // A new recording clears any earlier encoder end, so a later SaveVideoTask
                        // waits for this encoding.
                        encodingEnded = false;
                    }
                    rh.sendRecordingState(record);
                    logActivity("changeScreenRecordingState sent");
                }
            }
        }
    }
}
