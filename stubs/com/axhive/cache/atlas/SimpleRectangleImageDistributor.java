// Small replacement of the maker's utility library: an atlas of equal cells in a grid.
package com.axhive.cache.atlas;

import android.graphics.Rect;

public class SimpleRectangleImageDistributor extends AtlasImageDistributor {

	private final int columns;
	private final int rows;
	private final int cellWidth;
	private final int cellHeight;

	public SimpleRectangleImageDistributor(int columns, int rows, int cellWidth, int cellHeight) {
		this.columns = columns;
		this.rows = rows;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
	}

	@Override
	public int getAtlasWidth() {
		return columns * cellWidth;
	}

	@Override
	public int getAtlasHeight() {
		return rows * cellHeight;
	}

	@Override
	public int getCellCount() {
		return columns * rows;
	}

	@Override
	public Rect getCellRect(int index) {
		int left = (index % columns) * cellWidth;
		int top = (index / columns) * cellHeight;
		return new Rect(left, top, left + cellWidth, top + cellHeight);
	}
}
