package com.mirabex.tunekast3.models;

/**
 * Where a geo-IP service places the device's address.
 */
public class GeoIpInfo {

	/**
	 * Fields start as null. toString prints "null" for any that were never set.
	 */
	private String ip;
	private String countryCode;
	private String countryName;

	public void setIp(String ip) {
		this.ip = ip;
	}

	/** ISO country code, e.g. "US"; null when the service gave none. */
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * Null when the service gave no code.
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	@Override
	public String toString() {
		return "GeoIpInfo [ip=" + ip + ", countryCode=" + countryCode + ", countryName=" + countryName + "]";
	}
}
