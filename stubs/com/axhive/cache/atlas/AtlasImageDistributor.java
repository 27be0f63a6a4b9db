// Small replacement of the maker's utility library: lays out the cells of an image atlas.
package com.axhive.cache.atlas;

import android.graphics.Rect;

public abstract class AtlasImageDistributor {

	public abstract int getAtlasWidth();

	public abstract int getAtlasHeight();

	public abstract int getCellCount();

	/** Where cell index (0 .. getCellCount()-1) lies in the atlas. */
	public abstract Rect getCellRect(int index);
}
