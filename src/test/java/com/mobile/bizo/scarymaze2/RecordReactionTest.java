package com.mobile.bizo.scarymaze2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import com.mobile.bizo.videolibrary.FileLocations;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording the player's reaction: the maze is played from the menu with recording on, and the
 * screamer's recording is muxed, saved with a thumbnail and opened in the player. The camera and
 * microphone are Robolectric's; the media a device's codecs would have written (files/video.mp4 from
 * the screen encoder, files/audio.mp4 from the microphone) is registered with the extractor below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RecordReactionTest.Extractor.class, RecordReactionTest.Muxer.class })
public class RecordReactionTest {
	private static final long S = 1000000;

	private Application app;
	private MazeGLActivity maze;
	private ShadowSurfaceView.FakeSurfaceHolder surface;
	private float fingerX = 500, fingerY = 500;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		Muxer.samples.clear();
		Extractor.tracks.clear();
	}

	@After
	public void tearDown() {
		// the window goes away: its surface is destroyed, which ends the render thread
		if (surface != null)
			for (SurfaceHolder.Callback callback : surface.getCallbacks())
				callback.surfaceDestroyed(surface);
	}

	@Test
	public void screamerIsSavedWithThumbnailAndOpenedInThePlayer() throws Exception {
		addCameras(1920, 1080, 800, 600, 352, 288);
		File audio = new File(app.getFilesDir(), "audio.mp4");
		touch(audio);
		// 30 s of screen at 2 frames a second, a key frame every 3 s; 28 s of sound
		Extractor.add(new File(app.getFilesDir(), "video.mp4"), "video/avc", 30 * S, S / 2, 3 * S);
		Extractor.add(audio, "audio/mp4a-latm", 28 * S, S / 4, S / 4);
		// the saved video's frames: 21 s long, red two seconds before its end
		Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		for (String name : namesFromNow()) {
			String path = new File(((ScaryMazeApp) app).getExternalVideoDir(), name + ".mp4").getPath();
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "21000");
			ShadowMediaMetadataRetriever.addFrame(path, 19 * S, red);
		}

		playToScreamer();
		ShadowMediaRecorder recorder = shadowOf(maze.audioRecorder);
		assertEquals(audio.getPath(), recorder.getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		// the front camera films, at the size closest to the recorded panel (480x160 here)
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera.Size size = cameraParameters(1).getPreviewSize();
		assertEquals(352, size.width);
		assertEquals(288, size.height);

		Intent player = touchScreamerAndAwaitPlayer();
		File video = new File(player.getStringExtra("videopath"));
		assertEquals(((ScaryMazeApp) app).getExternalVideoDir(), video.getParentFile());
		assertTrue(video.getName().matches("video_\\d{4}-\\d\\d-\\d\\dT\\d\\d\\.\\d\\d\\.\\d\\d\\.mp4"));
		assertFalse(player.getBooleanExtra("internalVideo", true));
		assertEquals(ScaryVideoPlayer.class.getName(), player.getComponent().getClassName());

		// the last 20 s of the screen from the key frame before them (9 s), the sound ending with it
		List<long[]> samples = Muxer.samples;
		assertEquals(42 + 84, samples.size());
		for (long[] sample : samples)
			assertEquals(sample[0] == 0 ? 9 * S : 7 * S, sample[2] - sample[1]);
		assertEquals(9 * S, samples.get(0)[2]);
		assertEquals(21 * S, samples.get(41)[1] + S / 2);
		assertEquals(21 * S, samples.get(samples.size() - 1)[1] + S / 4);
		assertEquals(126 * 9, video.length());

		File thumb = new File(FileLocations.getThumbsDir(app), video.getName().replace(".mp4", ".jpg"));
		Bitmap thumbnail = BitmapFactory.decodeFile(thumb.getPath());
		assertTrue(Color.red(thumbnail.getPixel(4, 4)) > 200 && Color.green(thumbnail.getPixel(4, 4)) < 50);
		Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(video.getPath(), scan.getData().getPath());

		VideoView view = Robolectric.buildActivity(ScaryVideoPlayer.class, player).setup().get().findViewById(R.id.video_view);
		assertEquals(video.getPath(), shadowOf(view).getVideoPath());
	}

	@Test
	public void withoutSoundOrFrameTheVideoIsSavedAloneWithTheDefaultThumbnail() throws Exception {
		addCameras(1920, 1080, 640, 480, 352, 288);
		Extractor.add(new File(app.getFilesDir(), "video.mp4"), "video/avc", 10 * S, S / 2, 3 * S);

		playToScreamer();
		// a preferred size wins over the closest one
		assertEquals(640, cameraParameters(1).getPreviewSize().width);
		File video = new File(touchScreamerAndAwaitPlayer().getStringExtra("videopath"));

		// shorter than 20 s: all of it
		assertEquals(20, Muxer.samples.size());
		assertEquals(0, Muxer.samples.get(0)[2]);
		assertEquals(20 * 9, video.length());
		File thumb = new File(FileLocations.getThumbsDir(app), video.getName().replace(".mp4", ".jpg"));
		assertArrayEquals(readAll(app.getResources().openRawResource(R.drawable.default_thumb)),
				readAll(new java.io.FileInputStream(thumb)));
	}

	@Test
	public void videoGoesToTheInternalDirectoryWhenTheExternalOneCannotBeWritten() throws Exception {
		addCameras(640, 480);
		Extractor.add(new File(app.getFilesDir(), "video.mp4"), "video/avc", 10 * S, S / 2, 3 * S);
		File external = ((ScaryMazeApp) app).getExternalVideoDir();
		external.delete();
		touch(external);

		playToScreamer();
		Intent player = touchScreamerAndAwaitPlayer();
		File video = new File(player.getStringExtra("videopath"));
		assertEquals(((ScaryMazeApp) app).getInternalVideoDir(), video.getParentFile());
		assertTrue(video.isFile());
		// no thumbnail and no media scan for an internal video
		assertEquals(0, FileLocations.getThumbsDir(app).list().length);
		for (Intent broadcast : shadowOf(app).getBroadcastIntents())
			assertFalse(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction()));
	}

	@Test
	public void unreadableRecordingEndsTheGameWithAnError() throws Exception {
		addCameras(640, 480);
		// the screen encoder's file is not registered: the extractor cannot read it

		playToScreamer();
		touchScreamer();
		for (int i = 0; i < 500 && !maze.isFinishing(); i++)
			settle();
		assertTrue(maze.isFinishing());
		assertNull(shadowOf(maze).getNextStartedActivity());
		assertEquals(app.getString(R.string.maze_save_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ScaryMazeApp) app).getInternalVideoDir().list().length);
	}

	/** A back camera (id 0) and a front camera (id 1) with the given preview sizes (width, height pairs). */
	private static void addCameras(int... sizes) {
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(id, info);
			Camera.Parameters parameters = cameraParameters(id);
			shadowOf(parameters).initSupportedPreviewSizes();
			for (int i = 0; i < sizes.length; i += 2)
				shadowOf(parameters).addSupportedPreviewSize(sizes[i], sizes[i + 1]);
		}
	}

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
		menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		Intent game = shadowOf(menu).getNextStartedActivity();
		while (shadowOf(menu).getNextStartedActivity() != null)
			; // the permission request before it
		assertTrue(game.getBooleanExtra(MazeGLActivity.RECORD_SCREAMER_EXTRA, false));

		// the game draws a frame at every vsync: frames come only as the clock is advanced
		ShadowChoreographer.setPaused(true);
		maze = Robolectric.buildActivity(MazeGLActivity.class, game).setup().get();
		SurfaceView view = maze.findViewById(R.id.maze_surface);
		surface = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : surface.getCallbacks())
			callback.surfaceCreated(surface);
		// a 1080 x 1920 window: the maze is drawn 1080 wide, a level's unit is 1080 px
		surface.emitSurfaceChanged(0, 1080, 1920);
		settle();

		finger(MotionEvent.ACTION_DOWN, 0, 0);
		for (float[] level : LevelManager.LEVELS) {
			assertFalse(maze.screamerLaunched);
			for (int i = 3; i < level.length; i += 2)
				finger(MotionEvent.ACTION_MOVE, level[i] - level[i - 2], level[i + 1] - level[i - 1]);
		}
		assertTrue(maze.screamerLaunched);
		finger(MotionEvent.ACTION_UP, 0, 0);
	}

	private void touchScreamer() {
		finger(MotionEvent.ACTION_DOWN, 0, 0);
		finger(MotionEvent.ACTION_UP, 0, 0);
	}

	private Intent touchScreamerAndAwaitPlayer() {
		touchScreamer();
		Intent player = null;
		for (int i = 0; i < 500 && player == null; i++) {
			settle();
			player = shadowOf(maze).getNextStartedActivity();
		}
		assertNotNull(player);
		assertTrue(maze.isFinishing());
		return player;
	}

	/** Moves the finger so that the cursor (moved 0.8 times as far) goes by dx, dy level units. */
	private void finger(int action, float dx, float dy) {
		fingerX += dx * 1080 / 0.8f;
		fingerY += dy * 1080 / 0.8f;
		maze.findViewById(R.id.maze_surface).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingerX, fingerY, 0));
		settle();
	}

	/** Lets the render thread, the main thread and the saving task answer each other. */
	private static void settle() {
		for (int i = 0; i < 3; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
					shadowOf(looper).idle();
			// a frame passes: the view's traversal lets the waiting messages through
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The names a video saved within the next two minutes can have. */
	private static List<String> namesFromNow() {
		List<String> names = new ArrayList<>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss", Locale.US);
		long now = System.currentTimeMillis();
		for (int s = 0; s < 120; s++)
			names.add("video_" + format.format(new Date(now + s * 1000L)));
		return names;
	}

	private static void touch(File file) throws IOException {
		new FileOutputStream(file).close();
	}

	private static byte[] readAll(java.io.InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}

	/**
	 * A device's extractor for the files registered here: one track of samples every step, the
	 * sync ones every syncStep, each sample 9 bytes (a track tag and its time).
	 */
	@Implements(MediaExtractor.class)
	public static class Extractor {
		static final Map<String, MediaFormat> tracks = new HashMap<>();
		private MediaFormat format;
		private long time;

		static void add(File file, String mime, long duration, long step, long syncStep) {
			MediaFormat format = new MediaFormat();
			format.setString(MediaFormat.KEY_MIME, mime);
			format.setLong(MediaFormat.KEY_DURATION, duration);
			format.setLong("step", step);
			format.setLong("sync", syncStep);
			tracks.put(file.getPath(), format);
		}

		@Implementation
		protected void setDataSource(String path) throws IOException {
			format = tracks.get(path);
			if (format == null)
				throw new IOException("Failed to instantiate extractor.");
		}

		@Implementation
		protected int getTrackCount() {
			return 1;
		}

		@Implementation
		protected MediaFormat getTrackFormat(int index) {
			return format;
		}

		@Implementation
		protected void selectTrack(int index) {
		}

		@Implementation
		protected void seekTo(long timeUs, int mode) {
			long sync = format.getLong("sync");
			long before = Math.min(timeUs, format.getLong(MediaFormat.KEY_DURATION) - 1) / sync * sync;
			time = mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && timeUs - before > sync / 2 ? before + sync : before;
		}

		@Implementation
		protected int readSampleData(ByteBuffer buffer, int offset) {
			if (getSampleTime() < 0)
				return -1;
			buffer.clear();
			buffer.position(offset);
			buffer.put(format.getString(MediaFormat.KEY_MIME).startsWith("video") ? (byte) 0 : (byte) 1).putLong(time);
			buffer.limit(offset + 9).position(offset);
			return 9;
		}

		@Implementation
		protected long getSampleTime() {
			return time < format.getLong(MediaFormat.KEY_DURATION) ? time : -1;
		}

		@Implementation
		protected int getSampleFlags() {
			return time % format.getLong("sync") == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
		}

		@Implementation
		protected boolean advance() {
			time += format.getLong("step");
			return getSampleTime() >= 0;
		}
	}

	/** A device's muxer: writes the samples to the file, and tells the test each one's track, time and source time. */
	@Implements(MediaMuxer.class)
	public static class Muxer {
		static final List<long[]> samples = new ArrayList<>();
		private FileOutputStream out;
		private int tracks;

		@Implementation
		protected void __constructor__(String path, int format) throws IOException {
			out = new FileOutputStream(path);
		}

		@Implementation
		protected int addTrack(MediaFormat format) {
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
			assertEquals(track, data[0]);
			samples.add(new long[] { track, info.presentationTimeUs, ByteBuffer.wrap(data, 1, 8).getLong() });
		}

		@Implementation
		protected void stop() throws IOException {
			out.close();
		}

		@Implementation
		protected void release() {
		}

		@Implementation
		protected void finalize() {
		}
	}
}
