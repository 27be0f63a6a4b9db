/*
 * Starts one local station server per test class, serving files from stubs/stationserver/data, and
 * hands subclasses its base URL. Subclasses also get fetch, which fails the test on any
 * non-success status and returns the body text. They also get get, which fetches a URL and parses
 * the body with ParserFactory's parser for the given class.
 */
package com.mirabex.tunekast3.parsers;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stationserver.StationServer;

/**
 * Runs the station stand-in server for a test class and hands its answers to ParserFactory's parsers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public abstract class StationServerFixture {

	private static StationServer server;
	static String base;
	final ParserFactory factory = new ParserFactory();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StationServer(new File("stubs/stationserver/data"));
		// Port 0 lets the system choose a free port, so base can only be read after start.
		server.start(0);
		base = server.getBaseUrl();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static String fetch(Request request) throws Exception {
		try (Response response = new OkHttpClient().newCall(request).execute()) {
			assertTrue(request.url().toString(), response.isSuccessful());
			return response.body().string();
		}
	}

	static String fetch(String url) throws Exception {
		return fetch(new Request.Builder().url(url).build());
	}

	<T> T get(Class<T> clazz, String url) throws Exception {
		return factory.getParser(clazz).parse(fetch(url));
	}
}
