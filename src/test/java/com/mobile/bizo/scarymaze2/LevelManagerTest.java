/*
 * Checks the level geometry in pixels. Each level is scaled to 1000 by 1300 and tested for where
 * the cursor starts, whether corridors are wide enough and overlap enough to pass, where the end
 * and screamer areas lie, and how nextLevel stops at the last level.
 */
package com.mobile.bizo.scarymaze2;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The levels as RenderThread plays them: scaled to a viewport 1.3 times as high as wide, with a
 * cursor 0.03 of the width square.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelManagerTest {
	private static final float WIDTH = 1000;
	/**
	 * 30 pixels for the 1000-pixel width.
	 */
	private static final float CURSOR = WIDTH * 0.03f;

	private static RegionLayout level(LevelManager.MazeType type, int index) {
		// Scales the relative layout to pixels; level 0 starts at (120, 1150).
		return new RegionLayout(new LevelManager(type, index).getCurrentLevel(), WIDTH, WIDTH * 1.3f);
	}

	@Test
	public void cursorStartsInsideFirstCorridorAwayFromTheEnds() {
		for (LevelManager.MazeType type : LevelManager.MazeType.values()) {
			for (int i = 0; i < LevelManager.LEVELS.length; i++) {
				RegionLayout level = level(type, i);
				// Example, level 0: the cursor spans x 105 to 135, y 1135 to 1165, inside the
				// first corridor's x 50 to 950, y 1080 to 1220.
				RectF cursor = new RectF(level.getOrigin().x - CURSOR / 2, level.getOrigin().y - CURSOR / 2,
						level.getOrigin().x + CURSOR / 2, level.getOrigin().y + CURSOR / 2);
				assertTrue(type + " " + i, level.getCells()[0].contains(cursor));
				assertFalse(type + " " + i, RectF.intersects(level.getEndArea(), cursor));
				assertTrue(type + " " + i, level.getScreamerArea() == null || !RectF.intersects(level.getScreamerArea(), cursor));
			}
		}
	}

	@Test
	public void corridorsLeadTheCursorToTheEndArea() {
		for (LevelManager.MazeType type : LevelManager.MazeType.values()) {
			for (int i = 0; i < LevelManager.LEVELS.length; i++) {
				RegionLayout level = level(type, i);
				RectF[] cells = level.getCells();
				for (int c = 0; c < cells.length; c++) {
					// Each corridor's narrow side must exceed 1.5 cursors (45 px); the last
					// level's 0.06 width gives 60 px.
					assertTrue(Math.min(cells[c].width(), cells[c].height()) > CURSOR * 1.5f);
					// the cursor passes from one corridor to the next through their shared square
					RectF joint = new RectF();
					// Neighbouring corridors must overlap by more than a cursor each way; with
					// width 0.06 the shared square is 60 by 60 px.
					assertTrue(c == 0 || (joint.setIntersect(cells[c - 1], cells[c])
							&& joint.width() > CURSOR && joint.height() > CURSOR));
				}
				RectF end = level.getEndArea();
				assertTrue(type + " " + i, cells[cells.length - 1].contains(end));
				assertTrue(end.width() > CURSOR && end.height() > CURSOR);
			}
		}
	}

	@Test
	public void lastLevelEndsInTheScreamer() {
		int last = LevelManager.LEVELS.length - 1;
		for (LevelManager.MazeType type : LevelManager.MazeType.values()) {
			for (int i = 0; i < last; i++)
				assertNull(level(type, i).getScreamerArea());
			RegionLayout level = level(type, last);
			assertNotNull(level.getScreamerArea());
			// the screamer area wins over the end area, so reaching the end shows the screamer
			assertTrue(level.getScreamerArea().contains(level.getEndArea()));
			// The screamer area must stay inside the last corridor, so the cursor can reach all of
			// it.
			assertTrue(level.getCells()[level.getCells().length - 1].contains(level.getScreamerArea()));
		}
	}

	@Test
	public void nextLevelAdvancesUpToTheLastLevel() {
		LevelManager levels = new LevelManager(LevelManager.MazeType.MAZE_ORG, 0);
		RegionLayout first = levels.getCurrentLevel();
		levels.nextLevel();
		assertEquals(1, levels.getLevelIndex());
		assertTrue(first != levels.getCurrentLevel());
		// From index 1, LEVELS.length more calls would pass the end, but the index stays at the
		// last one, 2.
		for (int i = 0; i < LevelManager.LEVELS.length; i++)
			levels.nextLevel();
		assertEquals(LevelManager.LEVELS.length - 1, levels.getLevelIndex());
		assertNotNull(levels.getCurrentLevel().getScreamerArea());
	}
}
