/*
 * Plays the maze with recording on, with MediaExtractor, MediaMuxer and Camera shadowed. The
 * extractor serves 9-byte samples for registered files; the muxer writes them and notes each one's
 * track, output time and source time; the camera refuses unlisted preview sizes and notes every
 * opened instance. playToScreamer() goes from the menu through the notice and the permissions into
 * the game and walks every level by LEVELS. touchScreamerAndAwaitPlayer() then ends the screamer
 * and polls until the player starts, after which the tests check the file's directory, name,
 * samples, length, thumbnail, media scan and camera. The shadows' static lists outlive a test and
 * are cleared in setUp().
 */
package com.mobile.bizo.scarymaze2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.*;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.mobile.bizo.videolibrary.FileLocations;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The maze played from the menu with recording on: the screamer's recording is muxed, saved with a
 * thumbnail and opened in the player. What a device's codecs recorded (files/video.mp4, files/audio.mp4)
 * is registered with the extractor below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RecordReactionTest.Extractor.class, RecordReactionTest.Muxer.class, RecordReactionTest.Cameras.class })
public class RecordReactionTest {
	// Microseconds per second, the unit of extractor and muxer times.
	private static final long S = 1000000;

	private ScaryMazeApp app;
	private MazeGLActivity maze;
	private ShadowSurfaceView.FakeSurfaceHolder surface;
	// The finger starts at 500, 500 and finger() adds every move to it.
	private float fingerX = 500, fingerY = 500;

	@Before
	public void setUp() {
		app = (ScaryMazeApp) RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Muxer.samples.clear();
		Extractor.tracks.clear();
	}

	@After
	public void tearDown() {
		// the window goes: its surface is destroyed, which ends the render thread
		if (surface != null)
			for (SurfaceHolder.Callback callback : surface.getCallbacks())
				callback.surfaceDestroyed(surface);
	}

	@Test
	public void screamerIsSavedWithThumbnailAndOpenedInThePlayer() throws Exception {
		addCameras(1920, 1080, 800, 600, 352, 288);
		File audio = new File(app.getFilesDir(), "audio.mp4");
		// Created empty, because the extractor throws for a registered path whose file does not
		// exist.
		new FileOutputStream(audio).close();
		// 30 s of screen at 2 frames a second with a key frame every 3 s, 28 s of sound
		Extractor.add(new File(app.getFilesDir(), "video.mp4"), 30 * S, S / 2, 3 * S);
		Extractor.add(audio, 28 * S, S / 4, S / 4);
		// the saved video is 21 s long, red two seconds before its end
		Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		SimpleDateFormat format = new SimpleDateFormat("'video_'yyyy-MM-dd'T'HH.mm.ss'.mp4'", Locale.US);
		// The saved name holds the time of saving, so every name in the next two minutes gets a 21
		// s duration and a red frame at 19 s.
		for (int s = 0; s < 120; s++) {
			String path = new File(app.getExternalVideoDir(), format.format(new Date(System.currentTimeMillis() + s * 1000L))).getPath();
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "21000");
			ShadowMediaMetadataRetriever.addFrame(path, 19 * S, red);
		}

		playToScreamer();
		assertEquals(audio.getPath(), shadowOf(maze.audioRecorder).getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(maze.audioRecorder).getState());
		// the front camera films at the size closest to the recorded panel (240 x 320 here)
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(352, cameraParameters(1).getPreviewSize().width);

		Intent player = touchScreamerAndAwaitPlayer();
		File video = new File(player.getStringExtra("videopath"));
		assertEquals(app.getExternalVideoDir(), video.getParentFile());
		assertTrue(video.getName().matches("video_\\d{4}-\\d\\d-\\d\\dT\\d\\d\\.\\d\\d\\.\\d\\d\\.mp4"));
		assertFalse(player.getBooleanExtra("internalVideo", true));
		// the last 20 s of screen from the key frame before them (9 s), the sound ending with it
		List<long[]> samples = Muxer.samples;
		// 20 s before the 30 s end is 10 s; the sync sample before it is at 9 s, so video runs
		// from 9 to 29.5 s: (29.5 - 9) / 0.5 + 1 = 42 samples. Sound is shifted by 7 s to end with
		// it at 21 s: 0 to 20.75 s in 0.25 s steps is 84.
		assertEquals(42 + 84, samples.size());
		for (long[] sample : samples)
			assertEquals(sample[0] == 0 ? 9 * S : 7 * S, sample[2] - sample[1]);
		assertEquals(9 * S, samples.get(0)[2]);
		assertEquals(21 * S, samples.get(41)[1] + S / 2);
		assertEquals(21 * S, samples.get(125)[1] + S / 4);
		// Each sample is 9 bytes and the muxer writes nothing else.
		assertEquals(126 * 9, video.length());

		Bitmap thumb = BitmapFactory.decodeFile(FileLocations.getThumbFile(app, video.getName().replace(".mp4", ".jpg")).getPath());
		// A tolerant check, as the thumbnail is decoded from a JPEG.
		assertTrue(Color.red(thumb.getPixel(4, 4)) > 200 && Color.green(thumb.getPixel(4, 4)) < 50);
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The last broadcast asks the media scanner for the saved video.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
		assertEquals(video.getPath(), broadcasts.get(broadcasts.size() - 1).getData().getPath());
		VideoView view = Robolectric.buildActivity(ScaryVideoPlayer.class, player).setup().get().findViewById(R.id.video_view);
		assertEquals(video.getPath(), shadowOf(view).getVideoPath());
	}

	@Test
	public void withoutAFrameTheThumbnailIsTheDefaultOne() throws Exception {
		addCameras(640, 480);
		// No sound registered and no metadata frame for the saved file, so the default thumbnail
		// is expected.
		Extractor.add(new File(app.getFilesDir(), "video.mp4"), 10 * S, S / 2, 3 * S);
		playToScreamer();
		File video = new File(touchScreamerAndAwaitPlayer().getStringExtra("videopath"));
		try (InputStream thumb = new FileInputStream(FileLocations.getThumbFile(app, video.getName().replace(".mp4", ".jpg")))) {
			assertArrayEquals(app.getResources().openRawResource(R.drawable.default_thumb).readAllBytes(), thumb.readAllBytes());
		}
	}

	@Test
	public void soundlessVideoGoesToTheInternalDirectoryWhenTheExternalOneIsNotWritable() throws Exception {
		addCameras(1920, 1080, 640, 480, 352, 288);
		Extractor.add(new File(app.getFilesDir(), "video.mp4"), 10 * S, S / 2, 3 * S);
		File external = app.getExternalVideoDir();
		// A plain file where the external directory was, so nothing can be written inside it.
		external.delete();
		new FileOutputStream(external).close();

		playToScreamer();
		// a preferred size wins over the closest one
		assertEquals(640, cameraParameters(1).getPreviewSize().width);
		File video = new File(touchScreamerAndAwaitPlayer().getStringExtra("videopath"));
		assertEquals(app.getInternalVideoDir(), video.getParentFile());
		// all of a video shorter than 20 s, and no sound
		assertEquals(20, Muxer.samples.size());
		assertEquals(0, Muxer.samples.get(0)[2]);
		assertEquals(20 * 9, video.length());
		// no thumbnail and no media scan for an internal video
		assertEquals(0, FileLocations.getThumbsDir(app).list().length);
		for (Intent broadcast : shadowOf(app).getBroadcastIntents())
			assertNotEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcast.getAction());
	}

	@Test
	public void aVideoSizeThatThePreviewRefusesLeavesTheCameraFree() throws Exception {
		addCameras(640, 480);
		// the front camera records 1280 x 720, which it cannot preview
		cameraParameters(1).set("video-size-values", "1280x720");
		Extractor.add(new File(app.getFilesDir(), "video.mp4"), 10 * S, S / 2, 3 * S);
		// cameraParameters() opens cameras too; clearing here leaves only the game's opens to
		// check.
		Cameras.opened.clear();
		playToScreamer();
		touchScreamerAndAwaitPlayer();
		assertFalse(Cameras.opened.isEmpty());
		// Every camera the game opened was released, even though setting its parameters threw.
		for (Camera camera : Cameras.opened)
			assertTrue(shadowOf(camera).isReleased());
	}

	/** A back camera (id 0) and a front one (id 1) with these preview sizes (width, height pairs). */
	private static void addCameras(int... sizes) {
		// Both cameras get the same preview list; sizes must come in pairs, or sizes[i + 1] runs
		// past the end.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
			ShadowCamera.ShadowParameters parameters = shadowOf(cameraParameters(id));
			parameters.initSupportedPreviewSizes();
			for (int i = 0; i < sizes.length; i += 2)
				parameters.addSupportedPreviewSize(sizes[i], sizes[i + 1]);
		}
	}

	// Opens, reads and releases; the Parameters object is used after the release.
	private static Camera.Parameters cameraParameters(int id) {
		Camera camera = Camera.open(id);
		Camera.Parameters parameters = camera.getParameters();
		camera.release();
		return parameters;
	}

	/** From the menu with recording on to the screamer, through every level of the maze. */
	private void playToScreamer() {
		ScaryMazePrefs.setRecording(app, true);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.menu_play).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, request.requestedPermissions);
		// Grants in the shadow application, then calls the result method directly, as the system
		// would after a grant.
		shadowOf(app).grantPermissions(request.requestedPermissions);
		menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		Intent game = shadowOf(menu).getNextStartedActivity();
		// Empties the queue of started intents, which the later poll for the player reads.
		while (shadowOf(menu).getNextStartedActivity() != null)
			; // the permission request before it

		// the game draws a frame at each vsync: frames come only as the clock advances
		ShadowChoreographer.setPaused(true);
		maze = Robolectric.buildActivity(MazeGLActivity.class, game).setup().get();
		surface = ((ShadowSurfaceView) Shadow.extract(maze.findViewById(R.id.maze_surface))).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : surface.getCallbacks())
			callback.surfaceCreated(surface);
		// a 1080 x 1920 window: the maze is drawn 1080 wide, which is a level's unit
		surface.emitSurfaceChanged(0, 1080, 1920);
		settle();

		// Down with no movement; the game keeps the cursor where it is.
		finger(MotionEvent.ACTION_DOWN, 0, 0);
		for (float[] level : LevelManager.LEVELS) {
			assertFalse(maze.screamerLaunched);
			// Each level's points are read as x, y pairs from index 1, and the finger moves by the
			// difference of consecutive pairs; element 0 is not used by this walk.
			for (int i = 3; i < level.length; i += 2)
				finger(MotionEvent.ACTION_MOVE, level[i] - level[i - 2], level[i + 1] - level[i - 1]);
		}
		assertTrue(maze.screamerLaunched);
		// Lifts the finger that reached the screamer, so the next down and up is a fresh touch.
		finger(MotionEvent.ACTION_UP, 0, 0);
	}

	private Intent touchScreamerAndAwaitPlayer() {
		finger(MotionEvent.ACTION_DOWN, 0, 0);
		finger(MotionEvent.ACTION_UP, 0, 0);
		Intent player = null;
		// the saving task runs on its own thread: it is waited for, up to half a minute
		for (long end = System.currentTimeMillis() + 30000; player == null && System.currentTimeMillis() < end; ) {
			settle();
			player = shadowOf(maze).getNextStartedActivity();
		}
		assertEquals(ScaryVideoPlayer.class.getName(), player.getComponent().getClassName());
		assertTrue(maze.isFinishing());
		return player;
	}

	/** Moves the finger so that the cursor (moved 0.8 times as far) goes by dx, dy level units. */
	private void finger(int action, float dx, float dy) {
		// Example: dx = 0.1 units moves the finger 0.1 × 1080 / 0.8 = 135 px.
		fingerX += dx * 1080 / 0.8f;
		fingerY += dy * 1080 / 0.8f;
		maze.findViewById(R.id.maze_surface).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingerX, fingerY, 0));
		settle();
	}

	/** Lets the render thread, the main thread (a frame at a time) and the saving task answer each other. */
	private static void settle() {
		// Three rounds of idling every live looper but the main one, then 20 ms of the main one,
		// so replies can pass back and forth.
		for (int i = 0; i < 3; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
					shadowOf(looper).idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A device's extractor for the files registered here: one track with a sample every step, a
	 * sync one every syncStep; a sample is 9 bytes, the track (0 video, 1 sound) and its time.
	 */
	@Implements(MediaExtractor.class)
	public static class Extractor {
		/**
		 * Path to {duration, step, sync step, track id}; the id is 0 for a name starting with
		 * "video", otherwise 1.
		 */
		static final Map<String, long[]> tracks = new HashMap<>();
		private long[] track;
		private long time;

		static void add(File file, long duration, long step, long syncStep) {
			tracks.put(file.getPath(), new long[] { duration, step, syncStep, file.getName().startsWith("video") ? 0 : 1 });
		}

		@Implementation
		protected void setDataSource(String path) throws IOException {
			track = tracks.get(path);
			// An unregistered path or a missing file fails as a device extractor does.
			if (track == null || !new File(path).exists())
				throw new IOException("Failed to instantiate extractor.");
		}

		@Implementation
		protected MediaFormat getTrackFormat(int index) {
			MediaFormat format = new MediaFormat();
			format.setLong(MediaFormat.KEY_DURATION, track[0]);
			return format;
		}

		@Implementation
		protected void seekTo(long timeUs, int mode) {
			// Rounds down to a sync sample, clamped below the duration; closest-sync mode goes to
			// the next one when more than half a sync step past. Example: 10 s with a 3 s step
			// gives 9 s, since 1 s is not over 1.5 s.
			long before = Math.min(timeUs, track[0] - 1) / track[2] * track[2];
			time = mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && timeUs - before > track[2] / 2 ? before + track[2] : before;
		}

		@Implementation
		protected int readSampleData(ByteBuffer buffer, int offset) {
			if (getSampleTime() < 0)
				return -1;
			buffer.clear();
			buffer.position(offset);
			// One track byte, then the 8-byte time, with the buffer left at the offset and limited
			// to those 9 bytes.
			buffer.put((byte) track[3]).putLong(time).limit(offset + 9).position(offset);
			return 9;
		}

		@Implementation
		protected long getSampleTime() {
			// -1 past the duration marks the end of the track.
			return time < track[0] ? time : -1;
		}

		@Implementation
		protected int getSampleFlags() {
			return time % track[2] == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
		}

		@Implementation
		protected boolean advance() {
			time += track[1];
			return getSampleTime() >= 0;
		}
	}

	/** A device's camera: it refuses a preview size that it does not list; each one opened is noted. */
	@Implements(Camera.class)
	public static class Cameras extends ShadowCamera {
		static final List<Camera> opened = new ArrayList<>();

		@Implementation
		protected static Camera open(int id) {
			Camera camera = ShadowCamera.open(id);
			opened.add(camera);
			return camera;
		}

		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			// Unlisted preview sizes are refused, which the last test relies on.
			if (!parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize()))
				throw new RuntimeException("setParameters failed");
			super.setParameters(parameters);
		}
	}

	/** A device's muxer: writes the samples to the file, noting each one's track, time and source time. */
	@Implements(MediaMuxer.class)
	public static class Muxer {
		static final List<long[]> samples = new ArrayList<>();
		private FileOutputStream out;
		private int tracks;

		@Implementation
		protected void __constructor__(String path, int format) throws IOException {
			// Creates or truncates the output file at the path.
			out = new FileOutputStream(path);
		}

		@Implementation
		protected int addTrack(MediaFormat format) {
			// Indexes follow the order of addition, so the check below requires the video track
			// first.
			return tracks++;
		}

		@Implementation
		protected void start() {
		}

		@Implementation
		protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) throws IOException {
			byte[] data = new byte[info.size];
			buffer.position(info.offset);
			buffer.get(data);
			out.write(data);
			// The sample's first byte, its extractor track, must match the muxer track.
			assertEquals(track, data[0]);
			// Notes the track, the output time and the source time read back from bytes 1 to 8.
			samples.add(new long[] { track, info.presentationTimeUs, ByteBuffer.wrap(data, 1, 8).getLong() });
		}

		@Implementation
		protected void stop() throws IOException {
			out.close();
		}

		@Implementation
		protected void release() {
		}

	}
}
