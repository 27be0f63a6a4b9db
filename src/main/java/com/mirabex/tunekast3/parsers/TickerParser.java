/*
 * Downloads an RSS feed and turns it into a Ticker. download fetches the body with OkHttp,
 * RssChannelParser fills an RssChannel from that body with the headline count, and the channel's
 * items are copied into a new Ticker.
 */
package com.mirabex.tunekast3.parsers;

import com.axhive.logging.LogFactory;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.Ticker;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches an RSS feed and keeps its first headlines: parseWithParams(feed url, Integer count).
 * Gives null when the feed can't be fetched.
 */
public class TickerParser implements ParserWithParams<Ticker> {

	private static final int CONNECTION_TIMEOUT = 25000;
	private static final int READ_TIMEOUT = 40000;

	@Override
	public Ticker parseWithParams(String url, Object rssHeadlines) {
		String source = download(url);
		if (source == null) {
			return null;
		}
		RssChannel channel = new RssChannel();
		// The param must be an Integer; any other type throws ClassCastException here.
		new RssChannelParser().parseChannel(source, url, channel, (Integer) rssHeadlines);
		Ticker ticker = new Ticker();
		ticker.getItems().addAll(channel.getItems());
		return ticker;
	}

	private String download(String url) {
		try {
			OkHttpClient client = new OkHttpClient.Builder()
					.followRedirects(true)
					.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
					.readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
					.build();
			Response response = client.newCall(new Request.Builder().url(url).build()).execute();
			try {
				if (response.isSuccessful()) {
					// The return still runs the finally block, so the response is closed on
					// success too; only 2xx codes reach this line.
					return response.body().string();
				}
				LogFactory.get().e(TickerParser.class, "Fetch error " + response.code() + ", url: " + url);
			} finally {
				response.close();
			}
		} catch (Exception e) {
			// Network failures, a malformed URL and read errors are all logged here and turned
			// into null.
			LogFactory.get().e(TickerParser.class, "Fetch error, url: " + url, e);
		}
		return null;
	}
}
