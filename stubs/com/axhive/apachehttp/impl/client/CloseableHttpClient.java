// Small replacement of the maker's utility library: wraps an Apache HttpClient client.
package com.axhive.apachehttp.impl.client;

import com.axhive.apachehttp.client.methods.CloseableHttpResponse;

import org.apache.http.client.methods.HttpUriRequest;

import java.io.Closeable;
import java.io.IOException;

public class CloseableHttpClient implements Closeable {

	private final org.apache.http.impl.client.CloseableHttpClient client;

	CloseableHttpClient(org.apache.http.impl.client.CloseableHttpClient client) {
		this.client = client;
	}

	public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
		return new CloseableHttpResponse(client.execute(request));
	}

	@Override
	public void close() throws IOException {
		client.close();
	}
}
