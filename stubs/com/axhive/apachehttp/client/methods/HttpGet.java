// Small replacement of the maker's utility library: Apache HttpClient's HttpGet under this name.
package com.axhive.apachehttp.client.methods;

public class HttpGet extends org.apache.http.client.methods.HttpGet {

	public HttpGet(String uri) {
		super(uri);
	}
}
