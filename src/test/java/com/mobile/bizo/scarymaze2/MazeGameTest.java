/*
 * Plays the game as a user would under Robolectric. The menu's play button yields the intent for
 * MazeGLActivity, and the test reports the surface to the SurfaceView holder's callbacks and finds
 * the render thread's looper by its name. It then sends touch events whose positions come from
 * each level's RegionLayout, so the cursor follows the corridors. settle() runs after every step,
 * idling the render looper and then the main looper, so that messages passed between them and a
 * frame are handled. play() or showSurface() must run before touch(), level() or the walking
 * helpers, since they set surface, maze, render and cursor.
 */
package com.mobile.bizo.scarymaze2;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game as the menu starts it. Robolectric's SurfaceView never reports its surface, so the test
 * does, through the shadow's holder; the clock is set ahead of System.nanoTime so that the
 * Choreographer's frames reach the render thread in time to be drawn, and frames run only when the
 * test lets the clock go on; every media file is a 3 s clip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MazeGameTest {
	/**
	 * Size reported through emitSurfaceChanged; level() builds its 1000 by 1300 layout from WIDTH
	 * alone, so the finger arithmetic follows WIDTH.
	 */
	private static final int WIDTH = 1000, HEIGHT = 1500;

	private MenuActivity menu;
	/**
	 * Null until play() runs; tearDown() uses that to skip closing a game that never started.
	 */
	private ActivityController<MazeGLActivity> controller;
	private MazeGLActivity maze;
	private ShadowSurfaceView.FakeSurfaceHolder holder;
	private SurfaceView surface;
	/**
	 * Looper of the thread named MazeGLrender; it is null until a surface is shown, and while it
	 * is null settle() idles only the main looper.
	 */
	private Looper render;
	/**
	 * Where the test expects the game's cursor, in layout coordinates; it is put back at the
	 * level's origin whenever the game starts a level.
	 */
	private PointF cursor;
	/**
	 * The finger in surface pixels, starting at 0, 0 and never reset; moveCursorTo only adds
	 * offsets to it, because the test moves the cursor by the finger's movement, not its position.
	 */
	private float touchX, touchY;
	/** The maze the test expects the game to play. */
	private LevelManager.MazeType mazeType = LevelManager.MazeType.MAZE_ORG;

	@Before
	public void setUp() {
		// With the Choreographer paused, frames come only when idleFor moves the main looper's
		// clock on.
		ShadowChoreographer.setPaused(true);
		// Example: with nanoTime at 2 s and uptime at 0, the clock moves 2 s plus 5 min, leaving
		// SystemClock five minutes ahead of System.nanoTime.
		ShadowSystemClock.advanceBy(System.nanoTime() - SystemClock.uptimeNanos() + TimeUnit.MINUTES.toNanos(5), TimeUnit.NANOSECONDS);
		// Duration 3000 ms and no preparation delay for every source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		settle();
	}

	@After
	public void tearDown() {
		// Closes the game in the same order as the recreation test: paused, surface destroyed for
		// every callback, then stopped and destroyed.
		if (controller != null) {
			controller.pause();
			for (SurfaceHolder.Callback callback : holder.getCallbacks())
				callback.surfaceDestroyed(holder);
			controller.stop().destroy();
		}
	}

	/** Play in the menu; the game's surface comes up. */
	private void play() {
		menu.findViewById(R.id.menu_play).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(MazeGLActivity.class.getName(), intent.getComponent().getClassName());
		// With a default of true, the check fails unless the extra is present and false.
		assertFalse(intent.getBooleanExtra(MazeGLActivity.RECORD_SCREAMER_EXTRA, true));
		controller = Robolectric.buildActivity(MazeGLActivity.class, intent).setup();
		showSurface();
	}

	/** The game's surface comes up, as Android reports it to the SurfaceView's holder. */
	private void showSurface() {
		maze = controller.get();
		surface = maze.findViewById(R.id.maze_surface);
		holder = shadowOf(surface).getFakeSurfaceHolder();
		// Every callback hears of creation before the size is emitted.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(1, WIDTH, HEIGHT);
		// Searched only after the surface events; the isAlive check keeps a recreated game from
		// picking the looper of its ended predecessor's thread.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if ("MazeGLrender".equals(looper.getThread().getName()) && looper.getThread().isAlive())
				render = looper;
		}
		settle();
		// The finger goes down wherever touchX, touchY already are, while the cursor is expected
		// at the origin.
		cursor = level().getOrigin();
		touch(MotionEvent.ACTION_DOWN);
	}

	/** The render thread and the activity handle what they sent each other, and a frame is drawn. */
	private void settle() {
		// Two rounds, because a message that one looper handles can post to the other, and its
		// answer needs a second pass.
		for (int i = 0; i < 2; i++) {
			if (render != null)
				shadowOf(render).idle();
			// The 20 ms also moves the clock, so a paused Choreographer frame is delivered.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private void touch(int action) {
		long time = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(time, time, action, touchX, touchY, 0));
		settle();
	}

	/** The expected maze's current level as the render thread lays it out (a 1000 x 1300 viewport). */
	private RegionLayout level() {
		// Only the index comes from the game; the layout is rebuilt from mazeType, so a game
		// playing another maze sends the walk off its paths and the level assertions fail.
		int index = maze.levelManager.getLevelIndex();
		return new RegionLayout(new LevelManager(mazeType, index).getCurrentLevel(), WIDTH, WIDTH * 1.3f);
	}

	/** Drags the finger so that the cursor (moving 0.8 of the finger's way) gets to the point. */
	private void moveCursorTo(PointF point) {
		// Example: with the cursor at (100, 200) and the point at (180, 200), the finger moves 80
		// / 0.8 = 100 px right.
		touchX += (point.x - cursor.x) / 0.8f;
		touchY += (point.y - cursor.y) / 0.8f;
		cursor = point;
		touch(MotionEvent.ACTION_MOVE);
	}

	/** Follows the corridors from the start to the end area. */
	private void walkLevel(RegionLayout level) {
		// Waypoints are the centres of the overlaps of consecutive cells, then the end area's
		// centre; two neighbouring waypoints both lie in the same cell, so each straight move
		// stays inside that rectangle.
		List<PointF> way = new ArrayList<>();
		RectF[] cells = level.getCells();
		for (int i = 1; i < cells.length; i++) {
			RectF joint = new RectF();
			joint.setIntersect(cells[i - 1], cells[i]);
			way.add(new PointF(joint.centerX(), joint.centerY()));
		}
		way.add(new PointF(level.getEndArea().centerX(), level.getEndArea().centerY()));
		for (PointF point : way)
			moveCursorTo(point);
	}

	private void walkToTheScreamer() {
		int levels = LevelManager.LEVELS.length;
		// Each walk must advance the index by one, except the last, which launches the screamer
		// and leaves the index at the last level.
		for (int i = 0; i < levels; i++) {
			assertEquals(i, maze.levelManager.getLevelIndex());
			assertFalse(maze.screamerLaunched);
			walkLevel(level());
			cursor = level().getOrigin();
		}
		assertEquals(levels - 1, maze.levelManager.getLevelIndex());
		assertTrue(maze.screamerLaunched);
	}

	@Test
	public void playGoesThroughTheLevelsToTheVideoScreamerThatATouchEnds() {
		play();
		walkToTheScreamer();
		assertTrue(maze.videoPlayer.isPlaying());
		assertFalse(maze.screamerSound.isPlaying());

		// the finger that reached the screamer is lifted: that touch began before it
		touch(MotionEvent.ACTION_UP);
		assertFalse(maze.isFinishing());
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_UP);
		assertTrue(maze.isFinishing());
		assertFalse(maze.videoPlayer.isPlaying());
	}

	@Test
	public void leavingThePathRestartsTheLevel() {
		play();
		walkLevel(level());
		assertEquals(1, maze.levelManager.getLevelIndex());
		cursor = level().getOrigin();
		// Straight up to y = 0 leaves the corridor.
		moveCursorTo(new PointF(cursor.x, 0));
		assertEquals(menu.getString(R.string.maze_outside), ShadowToast.getTextOfLatestToast());
		assertEquals(1, maze.levelManager.getLevelIndex());
		// the cursor is back at the start of the same level
		cursor = level().getOrigin();
		walkLevel(level());
		assertEquals(2, maze.levelManager.getLevelIndex());
	}

	@Test
	public void aRecreatedGameGoesOnFromItsLevel() {
		play();
		walkLevel(level());
		// Android saves the game, destroys it with its surface, and starts it again from the state
		Bundle state = new Bundle();
		controller.pause();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
		controller.saveInstanceState(state).stop().destroy();
		// The new controller gets the old intent and the saved Bundle; showSurface() then finds
		// the new holder and render looper.
		controller = Robolectric.buildActivity(MazeGLActivity.class, maze.getIntent()).setup(state);
		showSurface();
		assertEquals(1, maze.levelManager.getLevelIndex());
		walkLevel(level());
		assertEquals(2, maze.levelManager.getLevelIndex());
	}

	@Test
	public void theScreamerEndsAfterTenSeconds() {
		play();
		walkToTheScreamer();
		// Still open 9.9 s after the screamer and finishing at 10.1 s, so the timeout lies
		// between.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
		assertFalse(maze.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(maze.isFinishing());
	}

	@Test
	public void settingsChoicesReachTheNextGame() {
		menu.findViewById(R.id.menu_settings).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// One click on the maze icon must choose the mirrored maze, and two on the screamer icon
		// the alien picture with sound, as the assertions after play() require.
		settings.findViewById(R.id.settings_maze_icon).performClick();
		settings.findViewById(R.id.settings_screamer_icon).performClick();
		settings.findViewById(R.id.settings_screamer_icon).performClick();
		settings.findViewById(R.id.settings_recording_button).performClick();
		assertTrue(ScaryMazePrefs.isRecording(settings));
		// The label toggles recording off again, so the game below starts unrecorded, which play()
		// checks.
		settings.findViewById(R.id.settings_recording_label).performClick();
		assertFalse(ScaryMazePrefs.isRecording(settings));
		settings.finish();

		// level() now lays out the mirrored maze, so the walk succeeds only if the game plays it.
		mazeType = LevelManager.MazeType.MAZE_MIRRORED;
		play();
		walkToTheScreamer();
		assertNull(maze.videoPlayer);
		assertTrue(maze.screamerBitmap.sameAs(BitmapFactory.decodeResource(maze.getResources(), R.drawable.screamer_alien)));
		assertTrue(maze.screamerSound.isPlaying());
		// the 3 s sound plays again when it ends
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(maze.screamerSound.isPlaying());
		// Back, as a key down and up, closes the game and stops the sound.
		maze.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		maze.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
		assertTrue(maze.isFinishing());
		assertFalse(maze.screamerSound.isPlaying());
	}
}
