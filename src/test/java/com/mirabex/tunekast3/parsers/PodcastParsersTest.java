package com.mirabex.tunekast3.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastCellMaster;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastSearchResult;
import com.mirabex.tunekast3.models.PodcastSearchResultItem;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stationserver.StationServer;

/**
 * The podcast models (episode pages, search results, podcast cells, download items) parsed from the
 * station stand-in's answers, and the rules their parsing rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PodcastParsersTest {

	private static StationServer server;
	private static String base;
	private final ParserFactory factory = new ParserFactory();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StationServer(new File("stubs/stationserver/data"));
		server.start(0);
		base = server.getBaseUrl();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private <T> T parse(Class<T> clazz, String url) throws Exception {
		try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
			assertTrue(url, response.isSuccessful());
			return factory.getParser(clazz).parse(response.body().string());
		}
	}

	@Test
	public void episodePagesLeadToTheLastPageAndCarryThePreRolls() throws Exception {
		PodcastEpisode first = parse(PodcastEpisode.class, base + "/ws/content/getPodcastEpisodes1.php");
		assertEquals("p1", first.getPodcastId());
		assertEquals(2, first.getSize());
		assertEquals("Guests in the studio", first.getEpisodes().get(0).getEpisodeDescription());
		assertFalse(first.isEol());
		assertEquals(base + "/stream/live.aac", first.getPreRollAudioUrl());
		assertEquals("ONE", PodcastEpisode.stateName(first.getPreRollVideoPreRollAudio()));
		AdInterstitialData ad = first.extractPreRollVideoData();
		assertEquals("partner-1", ad.getPartnerId());
		assertEquals("genre=>talk||age=>30", ad.getParameters());

		PodcastEpisode second = parse(PodcastEpisode.class, first.getNextListUrl());
		assertTrue(second.isEol());
		assertEquals("p1e1", second.getEpisodes().get(0).getId());

		// no "eol" and no next page: the last page; no pre-roll keys: neither pre-roll (0 would be both)
		PodcastEpisode other = parse(PodcastEpisode.class, base + "/ws/content/getPodcastEpisodes2.php");
		assertTrue(other.isEol());
		assertEquals(-1, other.getPreRollVideoPreRollAudio());
		assertNull(other.extractPreRollVideoData());
	}

	@Test
	public void searchResultsAndPodcastCellsOpenTheirScreens() throws Exception {
		PodcastSearchResult result = parse(PodcastSearchResult.class, base + "/ws/content/searchPodcasts.php?search_text=talk");
		assertEquals(2, result.getItems().size());
		PodcastSearchResultItem podcast = result.getItems().get(0);
		assertTrue(podcast.isPodcastEpisodesType());
		Bundle podcastExtras = new Bundle();
		podcast.setupBundle(factory, podcastExtras, false);
		assertEquals(base + "/ws/content/getPodcastEpisodes1.php", podcastExtras.getString("SHARED_NEXT_SCREEN_URL"));

		// an episode row hands EpisodeActivity its DownloadItem as JSON
		PodcastSearchResultItem episode = result.getItems().get(1);
		assertTrue(episode.isEpidodesType());
		Bundle extras = new Bundle();
		episode.setupBundle(factory, extras, false);
		DownloadItem item = ((DownloadItemParser) factory.getParser(DownloadItem.class)).parse(extras.getString("DownloadItem"));
		assertEquals("p2e2", item.getId());
		assertEquals("p2", item.getPodcastId());
		assertEquals(base + "/stream/live.aac", item.getEpisode().getAudioUrl());
		assertEquals(base + "/img/content/cover.png", item.getPodcastImgUrl());
		assertEquals("How it was written", item.getPodcastDescription());
		assertNull(item.getAdInterstitialData());

		String answer = new OkHttpClient().newCall(new Request.Builder().url(base + "/ws/content/getPodcastCells.php").build())
				.execute().body().string();
		PodcastCellMaster cells = factory.getParser(PodcastCellMaster.class).parse(answer);
		assertEquals(2, cells.size());
		assertEquals("Music Stories", cells.getItem(1).listGetName());
		assertEquals(answer, cells.getJsonData(null));
		assertEquals(cells, factory.getParser(PodcastCellMaster.class).parse(answer));
	}

	@Test
	public void downloadItemSurvivesSerializeAndParse() throws Exception {
		PodcastEpisode page = parse(PodcastEpisode.class, base + "/ws/content/getPodcastEpisodes1.php");
		Episode episode = page.getEpisodes().get(1);
		DownloadItem item = new DownloadItem();
		item.setEpisode(episode);
		item.setPodcastId(page.getPodcastId());
		item.setPodcastName(page.getPodcastName());
		item.setPodcastImgUrl(page.getImgUrl());
		item.setPodcastImgMd5(page.getImgUrlMd5());
		item.setPodcastImgWidth(page.getImgWidth());
		item.setPodcastPreRollAudioUrl(page.getPreRollAudioUrl());
		item.setPodcastPreRollVideoPeriod(page.getPreRollVideoRestartTimeout());
		item.setPodcastPreRollAudioVideoState(page.getPreRollVideoPreRollAudio());
		item.setAdInterstitialData(page.extractPreRollVideoData());
		item.setFilePath("/data/downloads/p1e2.mp3");
		item.setDownloadComplete(true);

		DownloadItemParser parser = (DownloadItemParser) factory.getParser(DownloadItem.class);
		JSONObject json = parser.serialize(item, null);
		DownloadItem back = parser.parse(json.toString());
		assertEquals("p1e2", back.getId());
		assertEquals(episode.getEpisodeTitle(), back.getEpisode().getEpisodeTitle());
		assertEquals("28:15", back.getEpisode().getDuration());
		assertEquals(page.getImgUrlMd5(), back.getPodcastImgMd5());
		assertEquals("64", back.getPodcastImgWidth());
		assertEquals(600, back.getPodcastPreRollVideoPeriod());
		assertEquals(1, back.getPodcastPreRollAudioVideoState());
		assertEquals("site-1", back.getAdInterstitialData().getSiteId());
		assertEquals("partner-1", back.getAdInterstitialData().getPartnerId());
		assertEquals(2, back.getAdInterstitialData().getAdLibType());
		assertEquals("/data/downloads/p1e2.mp3", back.getFilePath());
		assertTrue(back.isDownloadComplete());
		assertFalse(back.hasDownloadErrors());
		assertFalse(back.checkFileExist());

		// EpisodeActivity finishes on a missing item or episode
		assertNull(parser.parse(null));
		assertNull(parser.parse(""));
		DownloadItem bare = parser.parse("{}");
		assertNull(bare.getEpisode());
		assertEquals(-1, bare.getPodcastPreRollAudioVideoState());
		assertNull(bare.getAdInterstitialData());
	}
}
