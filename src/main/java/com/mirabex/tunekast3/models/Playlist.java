package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of the played-songs list.
 */
public class Playlist implements Serializable {

	private static final long serialVersionUID = -6751906836412926318L;

	/**
	 * Final. getPlaylistCells hands out the live list inside it.
	 */
	private final Cells cells = new Cells();

	public Cells getCells() {
		return cells;
	}

	public ArrayList<CommonCellItem> getPlaylistCells() {
		return cells.items;
	}

	/**
	 * The number of songs in the list.
	 */
	public int calculateTotal() {
		// Counts only the cells held now, so removeLastCellItem lowers it.
		return cells.items.size();
	}

	public void removeLastCellItem() {
		// On an empty page this does nothing instead of throwing.
		if (!cells.items.isEmpty()) {
			cells.items.remove(cells.items.size() - 1);
		}
	}

	/**
	 * The song cells of the page.
	 */
	public static class Cells implements Serializable {

		private static final long serialVersionUID = 3419153866853802763L;

		private final ArrayList<CommonCellItem> items = new ArrayList<CommonCellItem>();
		private String eol;

		/**
		 * "1" marks the last page.
		 */
		public void setEol(String eol) {
			this.eol = eol;
		}
	}
}
