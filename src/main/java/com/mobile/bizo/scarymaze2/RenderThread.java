/*
 * Runs a dedicated Looper thread that owns an EGL context and uses OpenGL ES 2 to draw a maze
 * game: a textured background, bordered cells, a red end area, a blue cursor, and, once triggered,
 * a full-screen scare video or image. The package-private methods use GL state and
 * Looper.myLooper, so they must run on this thread, for example when posted through the
 * RenderHandler that run creates. Cursor moves are hit-tested against the active layout and
 * reported to the activity handler. While recording, every other frame is also drawn into an
 * encoder surface, with the game on the right half and a rotated front-camera preview on the left.
 * When the looper quits, run releases the camera, then media and bitmaps, then GL objects, then
 * EGL.
 */
package com.mobile.bizo.scarymaze2;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.android.grafika.gles.Drawable2d;
import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.EncoderSession;
import com.android.grafika.gles.FlatShadedProgram;
import com.android.grafika.gles.GlUtil;
import com.android.grafika.gles.Sprite2d;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.VideoEncoderCore;
import com.android.grafika.gles.WindowSurface;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.LoggerSP;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.acra.ACRA;

/**
 * Renders GL frames by using GL functions.
 */
public class RenderThread extends Thread {
    public static final Point[] PREFERRED_SIZES = new Point[] { new Point(1280, 720), new Point(640, 480) };
    /**
     * Candidate render sizes, largest first; chooseRenderSize takes the first one whose pixel area
     * fits the display, so the order matters.
     */
    private static final Point[] CANDIDATE_SIZES = new Point[] { new Point(1440, 960), new Point(720, 480), new Point(480, 320) };
    /**
     * Height-to-width ratio of the maze area: fitAspectRect makes the viewport 1.3 times as tall
     * as it is wide.
     */
    protected static final float ASPECT_RATIO = 1.3f;
    /**
     * Wall thickness as a fraction of viewport width; on a 1080 px wide viewport the walls are
     * 10.8 px.
     */
    protected static final float LINE_WIDTH_RATIO = 0.01f;
    private static final String LOG_TAG = "RenderThread";
    /**
     * Encoder bit rate in bits per second, 4 Mbit/s.
     */
    private static final int BIT_RATE = 4000000;

    /** EGL context shared by the window and encoder surfaces. */
    private EglCore eglCore;
    /** Holder of the Surface that is rendered to. */
    private volatile SurfaceHolder surfaceHolder;
    /** Used to post actions into GL thread. */
    private volatile MazeGLActivity.RenderHandler renderHandler;

    private final float[] identityMatrix;
    private Point surfaceSize;
    /**
     * Maze area in surface pixels with a top-left origin, set by initLevel; layout coordinates are
     * offsets from its corner.
     */
    private Rect viewport;
    /**
     * Part of the encoder frame, inside its right half, that receives the game scene; set in
     * startEncoder.
     */
    private Rect encoderViewport;
    /**
     * Part of the encoder frame, inside its left half, that receives the camera preview; set once
     * the camera reports a preview size.
     */
    private Rect cameraViewport;
    /** Rectangular block sprites. */
    private Sprite2d[] blockSprites;
    /**
     * Layout scaled to the viewport; it is null from setLayout until initLevel succeeds.
     */
    private RegionLayout layout;
    private float lineWidth;
    /**
     * Cursor square in layout coordinates, with y growing downward, used for hit tests;
     * cursorSprite holds the same spot in GL coordinates.
     */
    private RectF cursor;
    /**
     * Set by initLevel and cleared by the first hit event in moveCursor, so each level reports at
     * most one event.
     */
    private boolean cursorActive;
    /**
     * Set at the end of onSurfaceChanged; until then updateAndDraw does not draw.
     */
    private boolean drawReady;
    /**
     * White rectangles inset by lineWidth on each side of the matching block, which leaves a black
     * wall around each cell.
     */
    private Sprite2d[] innerSprites;
    private Sprite2d endSprite;
    private Sprite2d cursorSprite;
    private Sprite2d dimSprite;
    /**
     * Covers the whole surface; it is textured in prepareGl and sized in onSurfaceChanged.
     */
    private Sprite2d backgroundSprite = new Sprite2d(new Drawable2d(Drawable2d.Prefab.RECTANGLE));

    private FlatShadedProgram flatProgram;
    private MediaPlayer screamerPlayer;
    private Bitmap overlayBitmap;
    private LoopingAudioPlayer playback;
    /**
     * Set by startScreamer; from then on drawFrame hides the maze behind the video or overlay
     * image.
     */
    private boolean overlayVisible;
    /**
     * Guarded by readyLock; true from the moment run has built the handler and EGL core until
     * cleanup ends.
     */
    private boolean ready = false;
    private Object readyLock = new Object();
    /**
     * GL texture names; releaseGl deletes those above zero and then sets them to -1.
     */
    private int backgroundTexture;
    private Texture2dProgram backgroundProgram;
    private int overlayTexture;
    private Texture2dProgram overlayProgram;
    private SurfaceTexture videoTexture;
    private int videoTextureId;
    private Texture2dProgram videoProgram;
    /**
     * Last positive size reported by the screamer player; the video is drawn only once this is
     * known.
     */
    private Point videoSize;
    /**
     * Set when the screamer player reports an error or fails to prepare; start and pause then fall
     * back to the looping audio player.
     */
    private boolean videoFailed;
    private Surface videoSurface;
    private FrontCamera camera;
    private File outputFile;
    /**
     * Layout waiting for initLevel, which needs both this and surfaceSize; cleared once it has
     * been applied.
     */
    private RegionLayout pendingLayout;
    /** Number of nanoseconds available for frame processing. */
    private long frameBudgetNanos;
    /**
     * Start time and frame count of the current 120-frame window, updated in renderFrame.
     */
    private long fpsWindowStart;
    private int frameCount;
    /**
     * Orthographic projection in surface pixels with the origin at the bottom-left, set in
     * onSurfaceChanged.
     */
    private float[] projectionMatrix = new float[16];
    private long lastFrameTime;
    /**
     * Toggles while recording: true after a frame that also went to the encoder, so the next frame
     * goes to the window only.
     */
    private boolean rendering;
    /**
     * Encoder frame height and half its width, taken from chooseRenderSize; the frame is 2 *
     * halfWidth wide, with one panel in each half.
     */
    private final int renderHeight;
    private final int halfWidth;
    private WindowSurface windowSurface;
    private WindowSurface encoderSurface;
    /** Notified when encoding finishes or fails. */
    private EncoderSession.Callback encoderCallback;
    private EncoderSession encoderSession;
    private MazeGLActivity.ActivityHandler listener;
    /**
     * True only after startEncoder has succeeded.
     */
    private boolean recording;
    /**
     * Set by onSurfaceChanged, or by prepareCamera when skip is false; startCameraPreview does
     * nothing before then.
     */
    private boolean previewReady;
    private Bitmap backgroundBitmap;
    private Texture2dProgram cameraProgram;
    private SurfaceTexture cameraTexture;
    private final Sprite2d cameraSprite = new Sprite2d(new Drawable2d(Drawable2d.Prefab.RECTANGLE));
    /**
     * Projection in camera preview pixels, rebuilt for every encoded frame.
     */
    private float[] cameraProjection = new float[16];
    private final Sprite2d videoSprite = new Sprite2d(new Drawable2d(Drawable2d.Prefab.RECTANGLE));

    /**
     * Scratch points and sets that isCoveredBy reuses on each call, so no objects are allocated
     * per move; they hold no state between calls.
     */
    protected PointF topLeft = new PointF();
    protected PointF topRight = new PointF();
    protected PointF bottomLeft = new PointF();
    protected PointF bottomRight = new PointF();
    protected Set<PointF> cornerPoints = new HashSet<PointF>();
    protected Set<PointF> cornersInside = new HashSet<PointF>();
    private LoggerSP logger;

    /**
     * Only stores the inputs and fixes the render size; GL work waits for run, which creates the
     * EGL core on this thread.
     */
    public RenderThread(SurfaceHolder surfaceHolder, MazeGLActivity.ActivityHandler listener, Bitmap background, File outputFile, long frameBudgetNanos, DisplayMetrics displayMetrics, FrontCamera camera) {
        this.surfaceHolder = surfaceHolder;
        this.listener = listener;
        this.backgroundBitmap = background;
        this.outputFile = outputFile;
        this.frameBudgetNanos = frameBudgetNanos;
        this.camera = camera;
        this.encoderViewport = new Rect();
        this.cameraViewport = new Rect();
        identityMatrix = new float[16];
        android.opengl.Matrix.setIdentityM(identityMatrix, 0);

        Point renderSize = chooseRenderSize(displayMetrics);
        renderHeight = renderSize.y;
        halfWidth = renderSize.x / 2;
    }

    /**
     * Picks the first candidate whose area is at most the display area, else the smallest. A
     * 1080x1920 screen (2,073,600 px) gets 1440x960; 800x480 (384,000 px) rejects 1440x960 and
     * gets 720x480; 320x240 fits none and gets 480x320.
     */
    private static Point chooseRenderSize(DisplayMetrics displayMetrics) {
        long area = displayMetrics.heightPixels * displayMetrics.widthPixels;
        Point renderSize = null;
        for (Point size : CANDIDATE_SIZES) {
            if (size.x * size.y <= area) {
                renderSize = size;
                break;
            }
        }
        if (renderSize == null)
            renderSize = CANDIDATE_SIZES[CANDIDATE_SIZES.length - 1];
        return renderSize;
    }

    /** Prepare maze screen elements. */
    private void initLevel() {
        // The two inputs arrive separately, from setLayout and onSurfaceChanged, and whichever
        // comes second does the work. The method also uses overlaySprite and overlayBitmap, so
        // prepareGl must already have run.
        if (surfaceSize == null || pendingLayout == null)
            return;
        viewport = fitAspectRect(surfaceSize.x, surfaceSize.y);
        RegionLayout layout = new RegionLayout(pendingLayout, viewport.width(), viewport.height());
        // The cursor half-size is 1.5% of viewport width, so the square is 3% wide; it starts
        // centred on the layout origin.
        float cursorSize = viewport.width() * 0.015f;
        cursor = new RectF(layout.origin.x - cursorSize, layout.origin.y - cursorSize,
                layout.origin.x + cursorSize, layout.origin.y + cursorSize);
        lineWidth = viewport.width() * LINE_WIDTH_RATIO;
        blockSprites = new Sprite2d[layout.cells.length];
        innerSprites = new Sprite2d[blockSprites.length];
        for (int i = 0; i < layout.cells.length; i++) {
            RectF cell = layout.cells[i];
            Sprite2d blockSprite = new Sprite2d(new Drawable2d(Drawable2d.Prefab.RECTANGLE));
            blockSprite.setColor(0f, 0f, 0f);
            blockSprite.setScale(cell.width(), cell.height());
            // Layout y grows downward from the viewport top, while GL y grows upward from the
            // surface bottom, so y is mirrored. With a 1920 px surface, viewport.top 258 and a
            // cell centre at 100, the sprite sits at 1920 - 358 = 1562.
            blockSprite.setPosition(
                    viewport.left + cell.centerX(),
                    surfaceSize.y - (viewport.top + cell.centerY())
            );
            blockSprites[i] = blockSprite;
            Sprite2d innerSprite = new Sprite2d(new Drawable2d(Drawable2d.Prefab.RECTANGLE));
            innerSprite.setColor(1f, 1f, 1f);
            // The inset is 2 * lineWidth in total, one wall width on each side, and the sprite
            // keeps the block's centre.
            innerSprite.setScale(blockSprite.getScaleX() - lineWidth * 2, blockSprite.getScaleY() - lineWidth * 2);
            innerSprite.setPosition(blockSprite.getPositionX(), blockSprite.getPositionY());
            innerSprites[i] = innerSprite;
        }
        endSprite = new Sprite2d(new Drawable2d(Drawable2d.Prefab.RECTANGLE));
        endSprite.setColor(1f, 0f, 0f);
        endSprite.setScale(layout.endArea.width(), layout.endArea.height());
        endSprite.setPosition(
                viewport.left + layout.endArea.centerX(),
                surfaceSize.y - (viewport.top + layout.endArea.centerY())
        );
        cursorSprite = new Sprite2d(new Drawable2d(Drawable2d.Prefab.RECTANGLE));
        cursorSprite.setColor(0f, 0f, 1f);
        cursorSprite.setScale(cursor.width(), cursor.height());
        cursorSprite.setPosition(
                viewport.left + cursor.centerX(),
                surfaceSize.y - (viewport.top + cursor.centerY())
        );
        dimSprite = new Sprite2d(new Drawable2d(Drawable2d.Prefab.RECTANGLE));
        dimSprite.setColor(0.5f, 0.5f, 0.5f, 0.5f);
        dimSprite.setScale(viewport.width(), viewport.height());
        dimSprite.setPosition(
                viewport.exactCenterX(),
                viewport.exactCenterY()
        );
        // Scales the overlay image to cover the whole surface, cropping the longer side. A 500x500
        // image on 1080x1920 gets max(2.16, 3.84) = 3.84 and becomes 1920x1920.
        float scale = Math.max(
                surfaceSize.x * 1f / overlayBitmap.getWidth(),
                surfaceSize.y * 1f / overlayBitmap.getHeight());
        overlaySprite.setScale(overlayBitmap.getWidth() * scale, overlayBitmap.getHeight() * scale);
        overlaySprite.setPosition(surfaceSize.x / 2, surfaceSize.y / 2);
        // The layout is published and the cursor enabled only after every sprite exists, so
        // moveCursor never sees a half-built level.
        pendingLayout = null;
        this.layout = layout;
        cursorActive = true;
        log("doInitLevel completed");
    }

    /**
     * Draws with whatever viewport is current and with projectionMatrix, so renderFrame reuses it
     * for the encoder frame by changing only the viewport. Later draws cover earlier ones:
     * background, black blocks, white insets, end area, cursor.
     */
    private void drawFrame() {
        GlUtil.checkGlError("draw start");

        GLES20.glClearColor(0.2f, 0.2f, 0.2f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        backgroundSprite.draw(backgroundProgram, projectionMatrix);
        for (Sprite2d blockSprite : blockSprites) {
            blockSprite.draw(flatProgram, projectionMatrix);
        }
        for (Sprite2d innerSprite : innerSprites) {
            innerSprite.draw(flatProgram, projectionMatrix);
        }
        endSprite.draw(flatProgram, projectionMatrix);
        cursorSprite.draw(flatProgram, projectionMatrix);
        if (overlayVisible) {
            GLES20.glEnable(GLES20.GL_BLEND);
            // Blends with premultiplied alpha; the clear that follows blacks out the whole maze,
            // so only the overlay is visible.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // The video is used only when a player exists, has not failed and has reported a size;
            // otherwise the still overlay image is drawn.
            if (screamerPlayer != null && !videoFailed && videoSize != null) {
                videoSprite.setPosition(windowSurface.getWidth() / 2, windowSurface.getHeight() / 2);
                // Fits the video inside the window without cropping: 640x360 on 1080x1920 gives
                // min(1.6875, 5.33) = 1.6875, so it is drawn at about 1080x607.
                float scale = Math.min(
                        windowSurface.getWidth() * 1f / videoSize.x,
                        windowSurface.getHeight() * 1f / videoSize.y
                );
                videoSprite.setScale(scale * videoSize.x, scale * videoSize.y);
                videoSprite.draw(videoProgram, projectionMatrix);
            } else {
                overlaySprite.draw(overlayProgram, projectionMatrix);
            }
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        GlUtil.checkGlError("draw done");
    }

    /**
     * Created in prepareGl with the overlay texture and sized in initLevel.
     */
    private Sprite2d overlaySprite;

    /** Release GL state. */
    private void releaseGl() {
        // Runs from run after the looper ends, while the context is still current. The encoder
        // surface is not released here; the callbacks built in startEncoder release it.
        log("releaseGl");
        GlUtil.checkGlError("releaseGl start");

        int[] textures = new int[1];
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        if (flatProgram != null) {
            flatProgram.release();
            flatProgram = null;
        }
        if (backgroundProgram != null) {
            backgroundProgram.release();
            backgroundProgram = null;
        }
        if (backgroundTexture > 0) {
            textures[0] = backgroundTexture;
            GLES20.glDeleteTextures(1, textures, 0);
            backgroundTexture = -1;
        }
        if (overlayProgram != null) {
            overlayProgram.release();
            overlayProgram = null;
        }
        if (overlayTexture > 0) {
            textures[0] = overlayTexture;
            GLES20.glDeleteTextures(1, textures, 0);
            overlayTexture = -1;
        }
        if (videoProgram != null) {
            videoProgram.release();
            videoProgram = null;
        }
        if (videoTextureId > 0) {
            textures[0] = videoTextureId;
            GLES20.glDeleteTextures(1, textures, 0);
            videoTextureId = -1;
        }
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
        if (videoTexture != null) {
            videoTexture.release();
            videoTexture = null;
        }
        if (cameraProgram != null) {
            cameraProgram.release();
            cameraProgram = null;
        }
        if (cameraTexture != null) {
            cameraTexture.release();
            cameraTexture = null;
        }
        GlUtil.checkGlError("releaseGl done");

        // Detaches the context before run calls eglCore.release.
        eglCore.makeNothingCurrent();
    }

    private void releaseResources() {
        // Frees the players and bitmaps given to the constructor and to setScreamer; the bitmaps
        // are recycled, so callers must not use them afterwards.
        log("releaseResources");
        if (screamerPlayer != null) {
            screamerPlayer.release();
            screamerPlayer = null;
        }
        if (playback != null) {
            playback.release();
            playback = null;
        }
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
    }

    /** Starts recording the rendered frames to the output file. */
    private boolean startEncoder() {
        log("startEncoder");
        // Fits the window's aspect into the right half of the encoder frame. For a 1080x1920
        // window in a 1440x960 frame, the half is 720x960; 960 is not above 720 * 1.78, so h =
        // 960, w = 540, giving the rect (810, 0, 1350, 960).
        encoderViewport.set(fitRectToAspect(windowSurface.getWidth(), windowSurface.getHeight(),
                new Rect(halfWidth, 0, halfWidth * 2, renderHeight)));
        VideoEncoderCore encoderCore;
        try {
            // The encoder frame is 2 * halfWidth by renderHeight. On failure the caller's callback
            // receives a null session and recording stays off.
            encoderCore = new VideoEncoderCore(2 * halfWidth, renderHeight, BIT_RATE, outputFile);
        } catch (IOException e) {
            log("startEncoder failed");
            if (encoderCallback != null) {
                encoderCallback.onFailed(null, e);
            }
            return false;
        }
        // Uses the same eglCore, so the programs and textures made for the window work while this
        // surface is current.
        encoderSurface = new WindowSurface(eglCore, encoderCore.getInputSurface(), true);
        // Held in a local so the callbacks release this exact surface, even after stopEncoder has
        // cleared the field.
        final WindowSurface surface = encoderSurface;
        EncoderSession.Callback endCallback = new EncoderSession.Callback() {
            @Override
            public void onFinished(EncoderSession encoder) {
                surface.release();
            }

            @Override
            public void onFailed(EncoderSession encoder, Throwable error) {
                surface.release();
            }
        };
        // encoderCallback is null if setEncoderCallback was never called; it is passed on as it
        // is.
        encoderSession = new EncoderSession(encoderCore, new EncoderSession.Callback[] { encoderCallback, endCallback });
        return true;
    }

    /** Stops rendering to file recording if not already inactive. */
    private void stopEncoder() {
        // Only drops the references: the session is told to stop, and the end callback releases
        // the surface when the session finishes or fails.
        if (encoderSession != null) {
            log("stopEncoder");
            encoderSession.stopRecording();
            encoderSession = null;
        }
        if (encoderSurface != null) {
            encoderSurface = null;
        }
    }

    void updateAndDraw() {
        // Latches the newest video and camera frames into their textures; updateTexImage must run
        // on the thread whose GL context owns them. This method draws but does not swap buffers.
        if (videoTexture != null)
            videoTexture.updateTexImage();
        if (cameraTexture != null)
            cameraTexture.updateTexImage();
        if (drawReady)
            drawFrame();
    }

    public MazeGLActivity.RenderHandler getRenderHandler() {
        return renderHandler;
    }

    void pauseScreamer() {
        // Pauses the video if it is usable and playing; otherwise it pauses the looping audio if
        // that is playing, so playback must be set whenever the video branch is not taken.
        if (screamerPlayer != null && !videoFailed && screamerPlayer.isPlaying())
            screamerPlayer.pause();
        else if (playback.isPlaying()) {
            playback.pause();
        }
    }

    void shutdown() {
        // Must be called on this thread: quitting the current looper lets run continue into its
        // cleanup.
        log("shutdown");
        stopEncoder();
        Looper.myLooper().quit();
    }

    void startScreamer() {
        // Mirrors pauseScreamer: the video starts if it is usable and not already playing;
        // otherwise the looping audio starts.
        overlayVisible = true;
        if (screamerPlayer != null && !videoFailed && !screamerPlayer.isPlaying())
            screamerPlayer.start();
        else if (!playback.isPlaying()) {
            playback.start();
        }
    }

    void attachSurface() {
        // Needs a valid holder Surface; prepareGl must run before onSurfaceChanged and initLevel.
        prepareGl(surfaceHolder.getSurface());
    }

    public void awaitReady() {
        // Blocks until run has created the render handler and EGL core, so getRenderHandler is
        // non-null afterwards. Interrupts are swallowed and the wait goes on.
        synchronized (readyLock) {
            while (!ready) {
                try {
                    readyLock.wait();
                } catch (InterruptedException ie) { /* keep waiting */ }
            }
        }
    }

    @Override
    public void run() {
        // The looper must exist before the handler is built, so that the handler is bound to this
        // thread.
        Looper.prepare();
        renderHandler = new MazeGLActivity.RenderHandler(this);
        // The recordable flag allows encoder input surfaces to be rendered; no context is shared.
        eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE | EglCore.FLAG_TRY_GLES3);
        synchronized (readyLock) {
            ready = true;
            // notify wakes only one waiter in awaitReady.
            readyLock.notify();
        }
        // Dispatches messages until shutdown quits the looper.
        Looper.loop();
        log("looper quit");
        // Cleanup order: camera first, then media and bitmaps, then GL objects while EGL still
        // exists, then EGL itself.
        if (camera != null)
            camera.close();
        releaseResources();
        releaseGl();
        eglCore.release();
        synchronized (readyLock) {
            ready = false;
        }
    }

    /**
     * Returns size of preview part of GL view.
     */
    public static Point getPanelSize(DisplayMetrics displayMetrics) {
        // Uses the same size choice as the constructor, so a panel is half the encoder frame:
        // 720x960 for a 1440x960 render size.
        Point renderSize = chooseRenderSize(displayMetrics);
        return new Point(renderSize.x / 2, renderSize.y);
    }

    /** Fits rectangle with ratio to view. */
    private Rect fitAspectRect(int width, int height) {
        // Takes the tallest height allowed by both the width and the surface. On 1080x1920, h =
        // min(1404, 1920) = 1404 and w = 1080, giving (0, 258, 1080, 1662).
        int h = (int) Math.min(width * ASPECT_RATIO, height);
        int w = (int) (h / ASPECT_RATIO);
        return new Rect((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
    }

    public void setEncoderCallback(EncoderSession.Callback encoderCallback) {
        this.encoderCallback = encoderCallback;
    }

    public void setScreamer(MediaPlayer screamerPlayer, Bitmap overlayBitmap, LoopingAudioPlayer playback) {
        // Must be called before attachSurface, because prepareGl builds the overlay texture and
        // the video surface from these. screamerPlayer may be null, in which case playback carries
        // the scare sound.
        this.screamerPlayer = screamerPlayer;
        this.overlayBitmap = overlayBitmap;
        this.playback = playback;
    }

    private void startCameraPreview(boolean recording) {
        // Needs a camera, a ready preview texture and the recording flag.
        if (camera == null || !previewReady || !recording)
            return;
        boolean started = false;
        try {
            camera.startPreview(cameraTexture);
            started = true;
        } catch (RuntimeException e) {
            log("startCameraPreview failed");
            // A failed start is reported silently, and the viewport is still computed from
            // whatever preview size the camera reports.
            ACRA.getErrorReporter().handleSilentException(e);
        }
        Point cameraSize = camera.getPreviewSize();
        if (cameraSize != null)
            cameraViewport.set(fitRectToAspect(cameraSize.y, cameraSize.x, new Rect(0, 0, halfWidth, renderHeight)));
        log("camera preview started=" + started + ", size: " + cameraSize);
    }

    public void setLogger(LoggerSP logger) {
        this.logger = logger;
    }

    void setLayout(RegionLayout layout) {
        // Clearing layout first makes the old level unusable until initLevel has built the new
        // one.
        this.pendingLayout = layout;
        this.layout = null;
        initLevel();
    }

    /**
     * dx and dy are in layout pixels, the same units as cursor.
     */
    void moveCursor(float dx, float dy) {
        if (!cursorActive) {
            return;
        }
        cursor.offset(dx, dy);
        // The cursor rect uses layout coordinates with y down and the sprite uses GL coordinates
        // with y up, hence -dy.
        cursorSprite.setPosition(cursorSprite.getPositionX() + dx, cursorSprite.getPositionY() - dy);
        // Order matters: the screamer area wins over the end area, and both win over the maze
        // cells. Only one event fires, because cursorActive goes false after any of them.
        // getScreamerArea may be null.
        if (layout.getScreamerArea() != null && isCoveredBy(cursor, layout.getScreamerArea())) {
            listener.onBallInsideScreamerArea();
            cursorActive = false;
        } else if (isCoveredBy(cursor, layout.getEndArea())) {
            listener.onBallInsideEndArea();
            cursorActive = false;
        } else if (!isCoveredBy(cursor, layout.getCells())) {
            listener.onBallOutsideMaze();
            cursorActive = false;
        }
    }

    private void trackFrameTime(long frameTimeNanos) {
        // The first call only records the time; after that, any gap over one second between frames
        // is logged.
        if (lastFrameTime != 0) {
            long delta = frameTimeNanos - lastFrameTime;
            if (delta > 1_000_000_000) {
                log("Time delta too large: " + (delta / 1e9) + " sec");
            }
        }
        lastFrameTime = frameTimeNanos;
    }

    private boolean isRectInside(RectF rect, RectF container) {
        return container.contains(rect);
    }

    /** True if the rect lies within one cell or each of its corners lies within some cell. */
    private boolean isCoveredBy(RectF rect, RectF... cells) {
        // Fills the shared scratch points with the rect's corners on each call.
        topLeft.set(rect.left, rect.top);
        topRight.set(rect.right, rect.top);
        bottomLeft.set(rect.left, rect.bottom);
        bottomRight.set(rect.right, rect.bottom);
        cornerPoints.clear();
        cornerPoints.add(topLeft);
        cornerPoints.add(topRight);
        cornerPoints.add(bottomLeft);
        cornerPoints.add(bottomRight);
        cornersInside.clear();
        // cornersInside keeps growing across cells, so corners may lie in different cells and
        // still count. RectF.contains treats the right and bottom edges as outside. With no cells,
        // the result is false.
        for (RectF cell : cells) {
            if (isRectInside(rect, cell)) return true;
            for (PointF point : cornerPoints) {
                if (cell.contains(point.x, point.y))
                    cornersInside.add(point);
            }
            // PointF compares by value, so coinciding corners of a zero-width rect collapse in
            // both sets and the size comparison still holds.
            if (cornerPoints.size() == cornersInside.size())
                return true;
        }
        return false;
    }

    /** Initializes GL state that's based on the view Surface. */
    private void prepareGl(Surface surface) {
        // Must run on this thread after setScreamer; it makes the window surface current and
        // builds every texture and program that drawFrame uses.
        log("prepareGl");
        windowSurface = new WindowSurface(eglCore, surface, false);
        windowSurface.makeCurrent();
        backgroundProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
        backgroundTexture = GlUtil.createImageTexture(backgroundBitmap);
        backgroundSprite.setTexture(backgroundTexture);

        overlayProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
        overlayTexture = GlUtil.createImageTexture(overlayBitmap);
        overlaySprite = new Sprite2d(new Drawable2d(Drawable2d.Prefab.RECTANGLE));
        overlaySprite.setTexture(overlayTexture);

        // External-OES texture, as SurfaceTexture requires; each new frame posts to the render
        // handler so that updateAndDraw latches it.
        videoProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
        videoTextureId = videoProgram.createTextureObject();
        videoTexture = new SurfaceTexture(videoTextureId);
        videoSprite.setTexture(videoTextureId);
        videoTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                getRenderHandler().sendFrameAvailable();
            }
        });
        if (screamerPlayer != null) {
            // Sends the player's video output into the texture through a Surface.
            videoSurface = new Surface(videoTexture);
            screamerPlayer.setSurface(videoSurface);
            screamerPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int w, int h) {
                    // Zero sizes are ignored, so drawFrame never divides by a zero video size.
                    if (w > 0 && h > 0) {
                        videoSize = new Point(w, h);
                    }
                }
            });
            screamerPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    log("screamerVideoPlayer error, what=" + what + ", extra=" + extra);
                    videoFailed = true;
                    return true;
                }
            });
            // Prepares synchronously on this thread; any failure switches start and pause to the
            // audio fallback.
            try {
                screamerPlayer.prepare();
                screamerPlayer.seekTo(0);
            } catch (Exception e) {
                log("screamerVideoPlayer prepare failed");
                videoSize = null;
                videoFailed = true;
            }
        }

        flatProgram = new FlatShadedProgram();

        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        // Passes the GL version EglCore obtained to the activity.
        listener.sendGlesVersion(eglCore.getGlVersion());
    }

    void onSurfaceChanged(int width, int height) {
        log("surfaceChanged");
        // The viewport and projection both use surface pixels, so sprite positions and scales are
        // given in pixels.
        GLES20.glViewport(0, 0, width, height);
        android.opengl.Matrix.orthoM(projectionMatrix, 0, 0, width, 0, height, -1, 1);
        surfaceSize = new Point(width, height);
        initLevel();

        // The background stretches over the full surface, ignoring the bitmap's aspect.
        backgroundSprite.setPosition(width / 2, height / 2);
        backgroundSprite.setScale(width, height);

        // The surface now exists, so a preview requested during recording can start.
        previewReady = true;
        startCameraPreview(recording);

        drawReady = true;
    }

    void prepareCamera(SurfaceHolder holder, boolean skip) {
        // Creates the external texture the camera preview streams into. With skip false, the
        // preview is marked ready and starts at once if recording; otherwise it waits for
        // onSurfaceChanged.
        cameraProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
        int textureId = cameraProgram.createTextureObject();
        cameraTexture = new SurfaceTexture(textureId);
        cameraSprite.setTexture(textureId);
        if (!skip) {
            previewReady = true;
            startCameraPreview(recording);
        }
        cameraTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                getRenderHandler().sendFrameAvailable();
            }
        });
    }

    void setRecording(boolean recording) {
        // Repeating the current state does nothing, so the encoder is never started twice.
        if (recording == this.recording)
            return;
        if (recording) {
            startCameraPreview(true);
            // recording stays false when the encoder cannot be created.
            this.recording = startEncoder();
        } else {
            stopEncoder();
            if (camera != null)
                camera.close();
            this.recording = false;
        }
    }

    /** Centers a rectangle with the ratio ratioH / ratioW inside rect. */
    private Rect fitRectToAspect(int ratioW, int ratioH, Rect rect) {
        // If rect is taller than its width times the ratio, the width limits; otherwise the height
        // does. For ratio 640/480 in a 720x960 rect, 960 is not above 720 * 1.333 = 960, so h =
        // 960 and w = 720.
        float aspect = ratioH * 1f / ratioW;
        int w, h;
        if (rect.height() > rect.width() * aspect) {
            w = rect.width();
            h = (int) (rect.width() * aspect);
        } else {
            h = rect.height();
            w = (int) (rect.height() / aspect);
        }
        int x = rect.centerX() - w / 2;
        int y = rect.centerY() - h / 2;
        return new Rect(x, y, x + w, y + h);
    }

    void renderFrame(long frameTimeNanos) {
        trackFrameTime(frameTimeNanos);
        // Skip frames that are already too late
        if (System.nanoTime() - frameTimeNanos > frameBudgetNanos - 2_000_000) {
            // Keeps a 2 ms margin: with a 16.6 ms budget, a frame more than 14.6 ms past its time
            // is dropped. Clearing rendering sends the next drawn frame to the encoder.
            rendering = false;
            return;
        }
        boolean frameDrawed;
        // While recording, frames alternate between window only and window plus encoder, so a 60
        // Hz display yields about 30 encoded frames per second.
        if (!recording || rendering) {
            rendering = false;
            drawFrame();
            frameDrawed = windowSurface.swapBuffers();
        } else {
            rendering = true;
            drawFrame();
            frameDrawed = windowSurface.swapBuffers();
            // Tells the encoder that a frame is coming so it can drain its output.
            encoderSession.frameAvailableSoon();
            encoderSurface.makeCurrent();
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // The window-pixel projection is kept, so the whole window scene shrinks into
            // encoderViewport, which has the window's aspect; the scissor keeps the drawing inside
            // it.
            GLES20.glViewport(encoderViewport.left, encoderViewport.top, encoderViewport.width(), encoderViewport.height());
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(encoderViewport.left, encoderViewport.top, encoderViewport.width(), encoderViewport.height());
            drawFrame();
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            Point cameraSize = camera != null ? camera.getPreviewSize() : null;
            if (cameraSize != null) {
                GLES20.glViewport(cameraViewport.left, cameraViewport.top, cameraViewport.width(), cameraViewport.height());
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                GLES20.glScissor(cameraViewport.left, cameraViewport.top, cameraViewport.width(), cameraViewport.height());
                // The projection is in preview pixels; the sprite is sized height by width and
                // turned 90 degrees so the landscape preview fills the portrait cameraViewport.
                android.opengl.Matrix.orthoM(cameraProjection, 0, 0, cameraSize.x, 0, cameraSize.y, -1, 1);
                cameraSprite.setPosition(cameraSize.x / 2, cameraSize.y / 2);
                cameraSprite.setScale(cameraSize.y, cameraSize.x);
                cameraSprite.setRotation(90.0f);
                cameraSprite.draw(cameraProgram, cameraProjection);
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            }
            // The frame's vsync time becomes the video timestamp.
            encoderSurface.setPresentationTime(frameTimeNanos);
            encoderSurface.swapBuffers();
            // Restores the full-window viewport and the window surface for the next frame.
            GLES20.glViewport(0, 0, windowSurface.getWidth(), windowSurface.getHeight());
            windowSurface.makeCurrent();
        }
        // A failed swap quits the looper, and run then releases everything.
        if (!frameDrawed) {
            log("swapBuffers failed, killing renderer thread");
            shutdown();
            return;
        }
        // The first drawn frame opens a window; after 120 more frames, a new window starts at the
        // current frame time.
        if (fpsWindowStart == 0) {
            fpsWindowStart = frameTimeNanos;
            frameCount = 0;
        } else {
            frameCount++;
            if (frameCount == 120) {
                fpsWindowStart = frameTimeNanos;
                frameCount = 0;
            }
        }
    }

    protected void log(String msg) {
        // logger is used without a check, so setLogger must be called before anything logs,
        // including run's messages after the looper quits.
        Log.i(LOG_TAG, msg);
        logger.log(LOG_TAG + ": " + msg);
    }
}
