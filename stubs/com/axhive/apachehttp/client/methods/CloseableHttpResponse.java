// Small replacement of the maker's utility library: wraps an Apache HttpClient response.
package com.axhive.apachehttp.client.methods;

import org.apache.http.StatusLine;

public class CloseableHttpResponse {

	private final org.apache.http.client.methods.CloseableHttpResponse response;

	public CloseableHttpResponse(org.apache.http.client.methods.CloseableHttpResponse response) {
		this.response = response;
	}

	public StatusLine getStatusLine() {
		return response.getStatusLine();
	}
}
