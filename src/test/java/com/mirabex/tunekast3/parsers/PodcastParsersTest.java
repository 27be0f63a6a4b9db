/*
 * Checks that ParserFactory's parsers turn the local station server's JSON answers into podcast
 * models. It covers episode pages with their pre-roll settings, search results and podcast cells
 * that fill screen extras, and a DownloadItem written and read back. Every fetch goes through the
 * inherited get or fetch, so the server that StationServerFixture starts must be running. Expected
 * URLs are built from base, the address the server reports.
 */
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
import org.junit.Test;

/**
 * The podcast models (episode pages, download items) parsed from the station stand-in's answers,
 * and the rules their parsing rests on.
 */
public class PodcastParsersTest extends StationServerFixture {

	/**
	 * Follows a two-page episode list: the URL the first page carries is fetched as the second
	 * page, and only the second page reports eol.
	 */
	@Test
	public void episodePagesLeadToTheLastPageAndCarryThePreRolls() throws Exception {
		PodcastEpisode first = get(PodcastEpisode.class, base + "/ws/content/getPodcastEpisodes1.php");
		assertEquals("p1", first.getPodcastId());
		assertEquals(2, first.getSize());
		assertEquals("Guests in the studio", first.getEpisodes().get(0).getEpisodeDescription());
		assertFalse(first.isEol());
		assertEquals(base + "/ws/getPrerollAudio.php", first.getPreRollAudioUrl());
		// 1 is the combined pre-roll state of a page that has the pre-roll keys; the other page
		// below gives -1 because it has none of them.
		assertEquals(1, first.getPreRollVideoPreRollAudio());
		// The parameters string comes back in the served key=>value||key=>value form, unsplit.
		AdInterstitialData ad = first.extractPreRollVideoData();
		assertEquals("partner-1", ad.getPartnerId());
		assertEquals("genre=>talk||age=>30", ad.getParameters());

		// The next-list URL is handed straight to OkHttp, which accepts only absolute URLs, so the
		// parser must keep it as a full address on the server.
		PodcastEpisode second = get(PodcastEpisode.class, first.getNextListUrl());
		assertTrue(second.isEol());
		assertEquals("p1e1", second.getEpisodes().get(0).getId());

		// no "eol" and no next page: the last page; no pre-roll keys: neither pre-roll (0 would be both)
		PodcastEpisode other = get(PodcastEpisode.class, base + "/ws/content/getPodcastEpisodes2.php");
		assertTrue(other.isEol());
		assertEquals(-1, other.getPreRollVideoPreRollAudio());
		assertNull(other.extractPreRollVideoData());
	}

	/**
	 * A search result row decides what its screen receives. A podcast row puts its episode-list
	 * URL under SHARED_NEXT_SCREEN_URL. An episode row puts a serialized DownloadItem under
	 * DownloadItem.
	 */
	@Test
	public void searchResultsAndPodcastCellsOpenTheirScreens() throws Exception {
		PodcastSearchResult result = get(PodcastSearchResult.class, base + "/ws/content/searchPodcasts.php");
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
		// Reading the extra back through the same DownloadItemParser checks that the row writes
		// JSON this parser accepts.
		DownloadItem item = ((DownloadItemParser) factory.getParser(DownloadItem.class)).parse(extras.getString("DownloadItem"));
		assertEquals("p2", item.getPodcastId());
		assertEquals(base + "/media/p2e2.mp3", item.getEpisode().getAudioUrl());

		String answer = fetch(base + "/ws/content/getPodcastCells.php");
		PodcastCellMaster cells = factory.getParser(PodcastCellMaster.class).parse(answer);
		assertEquals("Music Stories", cells.getItem(1).listGetName());
		// getJsonData(null) returns exactly the text the cells were parsed from.
		assertEquals(answer, cells.getJsonData(null));
	}

	/**
	 * Builds a DownloadItem from the second episode of page one, with its podcast's image and
	 * pre-roll settings, a file path and a completed flag. It then serializes and parses the item
	 * to check that each of these fields survives the round trip.
	 */
	@Test
	public void downloadItemSurvivesSerializeAndParse() throws Exception {
		PodcastEpisode page = get(PodcastEpisode.class, base + "/ws/content/getPodcastEpisodes1.php");
		Episode episode = page.getEpisodes().get(1);
		DownloadItem item = new DownloadItem();
		item.setEpisode(episode);
		item.setPodcastId(page.getPodcastId());
		item.setPodcastImgUrl(page.getImgUrl());
		item.setPodcastImgMd5(page.getImgUrlMd5());
		item.setPodcastImgWidth(page.getImgWidth());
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
		assertEquals(page.getImgUrlMd5(), back.getPodcastImgMd5());
		// The image width comes back as the string "64", so it is kept as text and not as a
		// number.
		assertEquals("64", back.getPodcastImgWidth());
		assertEquals(600, back.getPodcastPreRollVideoPeriod());
		assertEquals(1, back.getPodcastPreRollAudioVideoState());
		assertEquals("site-1", back.getAdInterstitialData().getSiteId());
		assertEquals(2, back.getAdInterstitialData().getAdLibType());
		assertEquals("/data/downloads/p1e2.mp3", back.getFilePath());
		assertTrue(back.isDownloadComplete());
		assertFalse(back.hasDownloadErrors());
		// checkFileExist is false because the path was only set and no file was ever written
		// there.
		assertFalse(back.checkFileExist());

		// EpisodeActivity finishes on a missing item or episode
		assertNull(parser.parse(""));
		DownloadItem bare = parser.parse("{}");
		assertNull(bare.getEpisode());
		assertEquals(-1, bare.getPodcastPreRollAudioVideoState());
		assertNull(bare.getAdInterstitialData());
	}
}
