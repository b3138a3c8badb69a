/*
 * Builds every maze level as a rectangle layout at construction and tracks which one is being
 * played. Each table yields centre points, which are flipped in x when the maze type is mirrored.
 * corridor widens each pair of consecutive points into an overlapping rectangle and turns the last
 * point into the end square, and only the final table gets a screamer area. getCurrentLevel
 * returns the prebuilt layout at levelIndex, and nextLevel moves that index forward.
 */
package com.mobile.bizo.scarymaze2;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * The levels of the chosen maze, played in order. Each level is a RegionLayout in viewport-relative
 * units (x and y from 0 to 1 of the viewport's width and height): the corridors, the cursor's start,
 * the end area and, on the last level, the screamer area.
 */
public class LevelManager {
	/** Height / width of the viewport the levels are drawn in (RenderThread.ASPECT_RATIO). */
	protected static final float VIEWPORT_ASPECT = 1.3f;
	/** The screamer area covers the last corridor's final stretch, this many corridor widths long. */
	protected static final float SCREAMER_LENGTH = 3f;

	/**
	 * Each level: the corridor width, then the corridors' centre line (x, y pairs), in units of the
	 * viewport's width (y runs from 0 to 1.3, downwards). The cursor starts at the first point; the
	 * end area is the corridor's square at the last point. Corridors narrow level by level.
	 */
	protected static final float[][] LEVELS = {
			{ 0.14f, 0.12f, 1.15f, 0.88f, 1.15f, 0.88f, 0.15f },
			{ 0.10f, 0.10f, 1.20f, 0.90f, 1.20f, 0.90f, 0.85f, 0.10f, 0.85f, 0.10f, 0.45f, 0.90f, 0.45f,
					0.90f, 0.10f },
			{ 0.06f, 0.08f, 1.22f, 0.92f, 1.22f, 0.92f, 0.92f, 0.25f, 0.92f, 0.25f, 0.60f, 0.75f, 0.60f,
					0.75f, 0.30f, 0.08f, 0.30f, 0.08f, 0.06f } };

	public enum MazeType {
		/** Declaration order is the order the settings screen cycles through. */
		MAZE_ORG(R.drawable.maze_icon_org, false), MAZE_MIRRORED(R.drawable.maze_icon_mirrored, true);

		public final int iconResId;
		/** The levels flipped left to right. */
		public final boolean mirrored;

		MazeType(int iconResId, boolean mirrored) {
			this.iconResId = iconResId;
			this.mirrored = mirrored;
		}
	}

	protected RegionLayout[] levels;
	protected int levelIndex;

	/**
	 * levelIndex is stored as given, so it must lie in 0 to LEVELS.length - 1 for getCurrentLevel
	 * to index the array.
	 */
	public LevelManager(MazeType mazeType, int levelIndex) {
		levels = new RegionLayout[LEVELS.length];
		for (int i = 0; i < LEVELS.length; i++) {
			levels[i] = createLevel(LEVELS[i], mazeType.mirrored, i == LEVELS.length - 1);
		}
		this.levelIndex = levelIndex;
	}

	protected static RegionLayout createLevel(float[] level, boolean mirrored, boolean withScreamer) {
		float width = level[0];
		// There is one point per x, y pair after the leading width: the first table has 7 numbers,
		// which gives 3 points.
		PointF[] points = new PointF[(level.length - 1) / 2];
		for (int i = 0; i < points.length; i++) {
			float x = level[1 + 2 * i];
			// Mirroring flips only x, so 0.12 becomes 0.88 and y stays as it is.
			points[i] = new PointF(mirrored ? 1 - x : x, level[2 + 2 * i]);
		}
		// Each corridor runs between two centre points and is widened by half its width on every
		// side, so neighbours overlap in the square around their shared point.
		RegionLayout.Builder corridors = new RegionLayout.Builder();
		for (int i = 1; i < points.length; i++) {
			RectF corridor = corridor(points[i - 1], points[i], width);
			corridors.addRect(corridor.left, corridor.top, corridor.right, corridor.bottom);
		}
		PointF end = points[points.length - 1];
		RectF screamerArea = null;
		if (withScreamer) {
			PointF before = points[points.length - 2];
			// Example with the last table: width 0.06, end (0.08, 0.06), the point before it
			// (0.08, 0.30). signum gives a step of 0 in x and +1 in y, so the area runs from
			// (0.08, 0.24) to the end and widens to x 0.05 to 0.11, y 0.03 to 0.27, covering the
			// end square.
			float length = SCREAMER_LENGTH * width;
			screamerArea = corridor(new PointF(end.x + Math.signum(before.x - end.x) * length,
					end.y + Math.signum(before.y - end.y) * length), end, width);
		}
		RegionLayout layout = new RegionLayout(points[0], corridors.build(), corridor(end, end, width), screamerArea);
		// Divides y by 1.3, so y in width units (0 to 1.3) becomes a fraction of the viewport
		// height, while x stays a fraction of the width.
		return new RegionLayout(layout, 1f, 1f / VIEWPORT_ASPECT);
	}

	/**
	 * Starts as a zero-size rect at from, grows to cover to, then a negative inset widens every
	 * side by width / 2. When from equals to, the result is the width-sided square around the
	 * point, which is how the end area is made.
	 */
	protected static RectF corridor(PointF from, PointF to, float width) {
		RectF rect = new RectF(from.x, from.y, from.x, from.y);
		rect.union(to.x, to.y);
		rect.inset(-width / 2, -width / 2);
		return rect;
	}

	public RegionLayout getCurrentLevel() {
		return levels[levelIndex];
	}

	/** The last level stays current: it ends in the screamer. */
	public void nextLevel() {
		if (levelIndex < levels.length - 1)
			levelIndex++;
	}

	public int getLevelIndex() {
		return levelIndex;
	}
}
