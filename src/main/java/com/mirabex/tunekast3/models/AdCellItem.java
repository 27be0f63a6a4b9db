/*
 * Holds five string settings for one ad cell and gives the object value semantics. equals and
 * hashCode both walk the same five fields, so two items with equal strings are interchangeable in
 * hash-based collections. Every field starts null, and each setter stores its argument unchanged
 * with no validation.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;

public class AdCellItem implements Serializable {

	/**
	 * For serialization
	 */
	private static final long serialVersionUID = 3354830081137925768L;

	/**
	 * All five fields stay null until their setter runs; null is a legal value that equals and
	 * hashCode treat as its own case.
	 */
	private String            adDisplaySiteId;
	private String            adDisplayPartnerId;
	private String            adDisplayParameters;
	private String            adDisplayPoll;
	private String            adType;

	/**
	 * @return the adDisplaySiteId
	 */
	public String getAdDisplaySiteId() {
		return adDisplaySiteId;
	}

	/**
	 * @param adDisplaySiteId
	 *            the adDisplaySiteId to set
	 */
	public void setAdDisplaySiteId(String adDisplaySiteId) {
		this.adDisplaySiteId = adDisplaySiteId;
	}

	/**
	 * @return the adDisplayPartnerId
	 */
	public String getAdDisplayPartnerId() {
		return adDisplayPartnerId;
	}

	/**
	 * @param adDisplayPartnerId
	 *            the adDisplayPartnerId to set
	 */
	public void setAdDisplayPartnerId(String adDisplayPartnerId) {
		this.adDisplayPartnerId = adDisplayPartnerId;
	}

	/**
	 * @return the adDisplayParameters
	 */
	public String getAdDisplayParameters() {
		return adDisplayParameters;
	}

	/**
	 * @param adDisplayParameters
	 *            the adDisplayParameters to set
	 */
	public void setAdDisplayParameters(String adDisplayParameters) {
		this.adDisplayParameters = adDisplayParameters;
	}

	/**
	 * @return the adDisplayPoll
	 */
	public String getAdDisplayPoll() {
		return adDisplayPoll;
	}

	/**
	 * @param adDisplayPoll
	 *            the adDisplayPoll to set
	 */
	public void setAdDisplayPoll(String adDisplayPoll) {
		this.adDisplayPoll = adDisplayPoll;
	}

	/**
	 * @return the adType
	 */
	public String getAdType() {
		return adType;
	}

	/**
	 * @param adType
	 *            the adType to set
	 */
	public void setAdType(String adType) {
		this.adType = adType;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Mixes the five fields in a fixed order with the usual multiply-by-31 scheme, and a null
		// field adds 0. An item with every field null hashes to 31 to the fifth power, 28629151.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((adDisplayParameters == null) ? 0 : adDisplayParameters.hashCode());
		result = prime * result + ((adDisplayPartnerId == null) ? 0 : adDisplayPartnerId.hashCode());
		result = prime * result + ((adDisplayPoll == null) ? 0 : adDisplayPoll.hashCode());
		result = prime * result + ((adDisplaySiteId == null) ? 0 : adDisplaySiteId.hashCode());
		result = prime * result + ((adType == null) ? 0 : adType.hashCode());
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
		// The classes must match exactly, so an instance of any subclass never equals an
		// AdCellItem.
		if (getClass() != obj.getClass()) {
			return false;
		}
		AdCellItem other = (AdCellItem) obj;
		// Each field is compared null-safely: null matches only null, and otherwise String.equals
		// decides, case-sensitively. The first mismatch returns false.
		if (adDisplayParameters == null) {
			if (other.adDisplayParameters != null) {
				return false;
			}
		} else if (!adDisplayParameters.equals(other.adDisplayParameters)) {
			return false;
		}
		if (adDisplayPartnerId == null) {
			if (other.adDisplayPartnerId != null) {
				return false;
			}
		} else if (!adDisplayPartnerId.equals(other.adDisplayPartnerId)) {
			return false;
		}
		if (adDisplayPoll == null) {
			if (other.adDisplayPoll != null) {
				return false;
			}
		} else if (!adDisplayPoll.equals(other.adDisplayPoll)) {
			return false;
		}
		if (adDisplaySiteId == null) {
			if (other.adDisplaySiteId != null) {
				return false;
			}
		} else if (!adDisplaySiteId.equals(other.adDisplaySiteId)) {
			return false;
		}
		if (adType == null) {
			if (other.adType != null) {
				return false;
			}
		} else if (!adType.equals(other.adType)) {
			return false;
		}
		// Reached only when all five fields matched.
		return true;
	}

}
