/*
 * Pairs a sync id string with an integer pool and offers two notions of equality. equals ignores
 * case in the id and also compares the pool, while fullEquals compares the id exactly and ignores
 * the pool. hashCode folds case in the id so it stays consistent with equals.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

public class AdSyncData {
	private String adSyncId;
	private int    adSyncPool;

	/**
	 * @return the adSyncId
	 */
	public String getAdSyncId() {
		return adSyncId;
	}

	/**
	 * @return the adSyncPool
	 */
	public int getAdSyncPool() {
		return adSyncPool;
	}

	/**
	 * @param adSyncPool
	 *            the adSyncPool to set
	 */
	public void setAdSyncPool(int adSyncPool) {
		this.adSyncPool = adSyncPool;
	}

	public String getAdSyncIdParam() {
		// Strips a leading "ak=" prefix, so "ak=12" gives "12". Null, empty, "12" and "AK=12" all
		// give an empty string, because the prefix check is case-sensitive.
		return TextUtils.isEmpty(adSyncId) || !adSyncId.startsWith("ak=") ? "" : adSyncId.substring(3);
	}

	/**
	 * @param adSyncId
	 *            the adSyncId to set
	 */
	public void setAdSyncId(String adSyncId) {
		this.adSyncId = adSyncId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "AdSyncData [Id=" + adSyncId + ", pool=" + adSyncPool + "]";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((adSyncId == null) ? 0 : caseInsensitiveHash(adSyncId));
		// The pool is hashed as is, while the id is hashed ignoring case, as equals compares it.
		result = prime * result + adSyncPool;
		return result;
	}

	/**
	 * Passes each character through upper then lower case before the standard 31-based string
	 * hash. Ids that differ only in case, such as "Ab" and "aB", therefore both hash to 31*97+98 =
	 * 3105.
	 */
	private static int caseInsensitiveHash(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); i++) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		}
		return h;
	}

	/**
	 * Case-sensitive on the id and blind to the pool, so ids "ab" and "AB" differ here while
	 * equals treats them as the same.
	 */
	public boolean fullEquals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AdSyncData other = (AdSyncData) obj;
		if (adSyncId == null) {
			if (other.adSyncId != null) {
				return false;
			}
		} else if (!adSyncId.equals(other.adSyncId)) {
			return false;
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AdSyncData other = (AdSyncData) obj;
		if (adSyncId == null) {
			if (other.adSyncId != null) {
				return false;
			}
		} else if (!adSyncId.equalsIgnoreCase(other.adSyncId)) {
			return false;
		}
		if (adSyncPool != other.adSyncPool) {
			return false;
		}
		return true;
	}

}
