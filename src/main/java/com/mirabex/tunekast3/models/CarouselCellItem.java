/*
 * Holds eight strings for one carousel cell: cellId, an image reference with its width, height and
 * md5, the text, and the cellAtnUrl and cellAtnDest pair. Setters store values unchanged. equals
 * and hashCode cover all eight fields, so two cells are equal only when every string matches. No
 * serialVersionUID is declared, so Java serialization derives one from the class structure, and
 * adding or renaming a field changes it.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class CarouselCellItem implements Serializable {

	/**
	 * Every field starts null, and nothing requires a value before use.
	 */
	private String            cellId;
	private String            cellImg;
	/**
	 * Width and height are kept as strings; nothing here parses them or checks that they are
	 * numbers.
	 */
	private String            cellImageWidth;
	private String            cellImageHeight;
	/**
	 * Stored alongside cellImg and included in equals, so a changed digest alone makes two cells
	 * differ.
	 */
	private String            cellImgMd5;
	private String            cellText;
	private String            cellAtnUrl;
	private String            cellAtnDest;

	/**
	 * @return the cellId
	 */
	public String getCellId() {
		return cellId;
	}

	/**
	 * @param cellId
	 *            the cellId to set
	 */
	public void setCellId(String cellId) {
		this.cellId = cellId;
	}

	/**
	 * @return the cellImg
	 */
	public String getCellImg() {
		return cellImg;
	}

	/**
	 * @param cellImg
	 *            the cellImg to set
	 */
	public void setCellImg(String cellImg) {
		this.cellImg = cellImg;
	}

	/**
	 * @return the cellImageWidth
	 */
	public String getCellImageWidth() {
		return cellImageWidth;
	}

	/**
	 * @param cellImageWidth
	 *            the cellImageWidth to set
	 */
	public void setCellImageWidth(String cellImageWidth) {
		this.cellImageWidth = cellImageWidth;
	}

	/**
	 * @return the cellImageHeight
	 */
	public String getCellImageHeight() {
		return cellImageHeight;
	}

	/**
	 * @param cellImageHeight
	 *            the cellImageHeight to set
	 */
	public void setCellImageHeight(String cellImageHeight) {
		this.cellImageHeight = cellImageHeight;
	}

	public String getCellImgMd5() {
		return cellImgMd5;
	}

	public void setCellImgMd5(String cellImgMd5) {
		this.cellImgMd5 = cellImgMd5;
	}

	/**
	 * @return the cellText
	 */
	public String getCellText() {
		return cellText;
	}

	/**
	 * @param cellText
	 *            the cellText to set
	 */
	public void setCellText(String cellText) {
		this.cellText = cellText;
	}

	/**
	 * @return the cellAtnUrl
	 */
	public String getCellAtnUrl() {
		return cellAtnUrl;
	}

	/**
	 * @param cellAtnUrl
	 *            the cellAtnUrl to set
	 */
	public void setCellAtnUrl(String cellAtnUrl) {
		this.cellAtnUrl = cellAtnUrl;
	}

	/**
	 * @return the cellAtnDest
	 */
	public String getCellAtnDest() {
		return cellAtnDest;
	}

	/**
	 * @param cellAtnDest
	 *            the cellAtnDest to set
	 */
	public void setCellAtnDest(String cellAtnDest) {
		this.cellAtnDest = cellAtnDest;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints every field, with nulls shown as "null".
		return "VerticalUiCellItem [cellId=" + cellId + ", cellImg=" + cellImg
				+ ", cellImageWidth=" + cellImageWidth + ", cellImageHeight="
				+ cellImageHeight + ", cellImgMd5=" + cellImgMd5
				+ ", cellText=" + cellText + ", cellAtnUrl=" + cellAtnUrl
				+ ", cellAtnDest=" + cellAtnDest + "]";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Combines all eight fields in a fixed order with the multiply-by-31 scheme, and a null
		// field adds 0. A cell with every field null hashes to 31 to the eighth power, which
		// overflows int and wraps to -1807454463.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cellAtnDest == null) ? 0 : cellAtnDest.hashCode());
		result = prime * result + ((cellAtnUrl == null) ? 0 : cellAtnUrl.hashCode());
		result = prime * result + ((cellId == null) ? 0 : cellId.hashCode());
		result = prime * result + ((cellImg == null) ? 0 : cellImg.hashCode());
		result = prime * result + ((cellImageWidth == null) ? 0 : cellImageWidth.hashCode());
		result = prime * result + ((cellImageHeight == null) ? 0 : cellImageHeight.hashCode());
		result = prime * result + ((cellImgMd5 == null) ? 0 : cellImgMd5.hashCode());
		result = prime * result + ((cellText == null) ? 0 : cellText.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// The same reference is equal without comparing any field.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The classes must match exactly, so subclasses never compare equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		CarouselCellItem other = (CarouselCellItem) obj;
		// Fields are checked null-safely in the same order as hashCode: null matches only null,
		// and strings are compared case-sensitively. The first difference returns false.
		if (cellAtnDest == null) {
			if (other.cellAtnDest != null) {
				return false;
			}
		} else if (!cellAtnDest.equals(other.cellAtnDest)) {
			return false;
		}
		if (cellAtnUrl == null) {
			if (other.cellAtnUrl != null) {
				return false;
			}
		} else if (!cellAtnUrl.equals(other.cellAtnUrl)) {
			return false;
		}
		if (cellId == null) {
			if (other.cellId != null) {
				return false;
			}
		} else if (!cellId.equals(other.cellId)) {
			return false;
		}
		if (cellImg == null) {
			if (other.cellImg != null) {
				return false;
			}
		} else if (!cellImg.equals(other.cellImg)) {
			return false;
		}
		if (cellImageWidth == null) {
			if (other.cellImageWidth != null) {
				return false;
			}
		} else if (!cellImageWidth.equals(other.cellImageWidth)) {
			return false;
		}
		if (cellImageHeight == null) {
			if (other.cellImageHeight != null) {
				return false;
			}
		} else if (!cellImageHeight.equals(other.cellImageHeight)) {
			return false;
		}
		if (cellImgMd5 == null) {
			if (other.cellImgMd5 != null) {
				return false;
			}
		} else if (!cellImgMd5.equals(other.cellImgMd5)) {
			return false;
		}
		if (cellText == null) {
			if (other.cellText != null) {
				return false;
			}
		} else if (!cellText.equals(other.cellText)) {
			return false;
		}
		// Reached only when all eight fields matched.
		return true;
	}

}
