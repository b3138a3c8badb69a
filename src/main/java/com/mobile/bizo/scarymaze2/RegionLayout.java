/*
 * Holds a maze level's geometry: an origin point, the cell rectangles, an end area and an optional
 * screamer area. The copy constructor builds a scaled layout from new objects, and Builder
 * assembles the cell rectangles.
 */
package com.mobile.bizo.scarymaze2;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class RegionLayout {
	protected RectF endArea;
	protected PointF origin;
	protected RectF[] cells;
	protected RectF screamerArea;
	
	public RegionLayout(PointF origin, RectF[] cells, RectF endArea, RectF screamerArea) {
		this.origin = origin;
		this.cells = cells;
		this.endArea = endArea;
		this.screamerArea = screamerArea;
	}
	
	/**
	 * Scales each axis separately. With scaleX 2 and scaleY 0.5, cell (10,10,20,20) becomes
	 * (20,5,40,10). The screamer area stays null if the source had none.
	 */
	public RegionLayout(RegionLayout r, float scaleX, float scaleY) {
		// Every value is copied into new objects, so the source layout is left unchanged. The
		// source's origin, cells and end area must be non-null.
		origin = new PointF(r.getOrigin().x * scaleX, r.getOrigin().y * scaleY);
		cells = new RectF[r.getCells().length];
		for(int i = 0; i < cells.length; i++) {
			cells[i] = new RectF(r.getCells()[i].left * scaleX, r.getCells()[i].top * scaleY, r.getCells()[i].right * scaleX, r.getCells()[i].bottom * scaleY);
		}
		endArea = new RectF(r.getEndArea().left * scaleX, r.getEndArea().top * scaleY, r.getEndArea().right * scaleX, r.getEndArea().bottom * scaleY);
		screamerArea = r.getScreamerArea() != null ?
				new RectF(r.getScreamerArea().left * scaleX, r.getScreamerArea().top * scaleY, r.getScreamerArea().right * scaleX, r.getScreamerArea().bottom * scaleY) :
				null;
	}
	
	public RectF getEndArea() {
		return endArea;
	}

	/**
	 * Returns the internal array, so changes made by callers are visible to the layout.
	 */
	public RectF[] getCells() {
		return cells;
	}

	public RectF getScreamerArea() {
		return screamerArea;
	}

	public PointF getOrigin() {
		return origin;
	}
	
	/**
	 * Collects rectangles either from explicit corners or from a chain of points, where each new
	 * point forms a rectangle with the previous one.
	 */
	public static class Builder {
		private List<RectF> rects = new ArrayList<RectF>();
		private PointF lastPoint;
		
		public Builder addRect(float x0, float y0, float x1, float y1) {
			// The corners are normalised, so the rectangle is valid in whatever order they are
			// given; (10,20,0,5) becomes (0,5,10,20).
			rects.add(new RectF(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1)));
			// The chain continues from the second corner exactly as it was passed, before
			// normalisation.
			lastPoint = new PointF(x1, y1);
			return this;
		}
		
		/**
		 * Example: addPoint(0,0), then (10,5), then (10,20) yields (0,0,10,5) and (10,5,10,20).
		 * The first point only seeds the chain.
		 */
		public Builder addPoint(float x, float y) {
			if(lastPoint != null) {
				addRect(lastPoint.x, lastPoint.y, x, y);
			} else {
				lastPoint = new PointF(x, y);
			}
			return this;
		}
		
		public RectF[] build() {
			return rects.toArray(new RectF[rects.size()]);
		}
	}
}
