// Small replacement of the maker's utility library: hands on to Apache HttpClient's RequestConfig.
package com.axhive.apachehttp.client.config;

public final class RequestConfig {

	private RequestConfig() {
	}

	public static org.apache.http.client.config.RequestConfig.Builder custom() {
		return org.apache.http.client.config.RequestConfig.custom();
	}
}
