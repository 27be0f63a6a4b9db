/*
 * Tests of the content parsers against answers from the fixture's server. Answers are fetched from
 * paths under base and parsed either through the factory's parsers or through the get helper,
 * which does both steps. Each test checks a few fields per model, plus the rules around them: how
 * many items a list keeps, what an index past the end gives, how errors and missing feeds come
 * back, and whether stored JSON restores a model. RSS feeds are read with RssChannelParser
 * straight from a byte stream, capped by a maximum item count.
 */
package com.mirabex.tunekast3.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.CarouselCellMaster;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.Lyrics;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.mirabex.tunekast3.models.YoutubeChannel;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The content models parsed from the station stand-in's answers.
 */
public class ContentParsersTest extends StationServerFixture {

	@Test
	public void cellMastersComeWithTheirItemsAndRawAnswer() throws Exception {
		String answer = fetch(base + "/ws/content/getCommonCells.php");
		CommonCellMaster common = factory.getParser(CommonCellMaster.class).parse(answer);
		// Two cells were parsed. Index 1 is the second, whose action URL points at song s3's info
		// on the same server.
		assertEquals(2, common.size());
		assertEquals(base + "/ws/content/getSongInfo.php?song_id=s3", common.getItem(1).getCellAtnUrl());
		// Given null, getJsonData hands back the answer exactly as it was parsed.
		assertEquals(answer, common.getJsonData(null));

		// get fetches the URL and parses the answer into the given class in one call.
		CarouselCellMaster carousel = get(CarouselCellMaster.class, base + "/ws/content/getCarouselCells.php");
		assertEquals("64", carousel.getItem(0).getCellImageWidth());
		assertEquals(base + "/web/content.html", carousel.getItem(1).getCellAtnUrl());
		assertEquals("web", get(WebViewCellMaster.class, base + "/ws/content/getWebViewCells.php").getItem(0).getCellAtnDest());

		AdCellMaster ad = get(AdCellMaster.class, base + "/ws/content/getAdCells.php");
		assertEquals("Sponsored", ad.getTitleLayout());
		assertEquals("partner-1", ad.getItem(0).getAdDisplayPartnerId());
		// The parameters stay one raw string, with pairs split by || and keys separated from
		// values by =>.
		assertEquals("position=>main||size=>300x250", ad.getItem(0).getAdDisplayParameters());
	}

	@Test
	public void playlistIsTrimmedFromItsEnd() throws Exception {
		Playlist playlist = get(Playlist.class, base + "/ws/content/getPlaylistMaster.php");
		// Three cells are counted. After the last is removed, two remain, so index
		// calculateTotal() - 1 = 1 holds Song 2.
		assertEquals(3, playlist.calculateTotal());
		assertEquals("Artist 3", playlist.getPlaylistCells().get(0).getCellSubtitle());
		playlist.removeLastCellItem();
		assertEquals("Song 2", playlist.getPlaylistCells().get(playlist.calculateTotal() - 1).getCellTitle());
	}

	@Test
	public void scheduleLyricsAndTicker() throws Exception {
		Schedule schedule = get(Schedule.class, base + "/ws/content/getScheduleMaster.php");
		assertEquals(7, schedule.getDays().size());
		// The seventh day, at index 6, carries day number 6.
		assertEquals(6, schedule.getDays().get(6).getNumOfDay());
		assertEquals("18:00", schedule.getDays().get(4).getScheduleItems().get(1).getStartTime());

		Lyrics lyrics = get(Lyrics.class, base + "/ws/content/getLyrics.php");
		assertEquals("Artist 3", lyrics.getArtist());
		assertTrue(lyrics.getText().startsWith("The radio plays all night long\n"));

		// the ticker's parser fetches its feed itself and keeps the first headlines
		ParserWithParams<Ticker> ticker = factory.getParserWithParams(Ticker.class);
		// The 3 caps the number of items kept from the fetched feed.
		Ticker headlines = ticker.parseWithParams(base + "/rss/headlines.xml", 3);
		assertEquals(3, headlines.getItems().size());
		assertEquals("Roadworks on the ring road until Friday", headlines.getItems().get(1).getTitle());
		// A feed that is not there gives null, rather than an empty ticker or an exception.
		assertNull(ticker.parseWithParams(base + "/rss/missing.xml", 3));
	}

	@Test
	public void storedSongInfoKeepsTheUrlItWasFetchedFrom() throws Exception {
		// SongInfoActivity sets the URL after the fetch and refetches from the restored one
		String url = base + "/ws/content/getSongInfo.php?song_id=s3";
		SongInfo songInfo = get(SongInfo.class, url);
		// The URL is set before serializing, so the stored JSON carries it.
		songInfo.setUrl(url);
		assertTrue(songInfo.getLoadComplete());

		SongInfo restored = factory.getParser(SongInfo.class).parse(songInfo.getJsonData(null));
		assertEquals(url, restored.getUrl());
		assertEquals("Artist 3", restored.getLine4());
		assertEquals(base + "/stream/live.mp3", restored.getAudioUrl());
		assertEquals("Song 2", restored.getSong(1));
	}

	@Test
	public void podcastListAndYoutubeChannel() throws Exception {
		Podcast podcast = get(Podcast.class, base + "/ws/content/getPodcastMaster.php");
		assertEquals(2, podcast.getSize());
		assertEquals(base + "/ws/content/getPodcastEpisodes2.php", podcast.getPodcastItem(1).getNxtScrnUrl());
		// Index 2 is past the two podcasts and yields null, not an exception.
		assertNull(podcast.getPodcastItem(2));

		YoutubeChannel channel = get(YoutubeChannel.class, base + "/youtube/v3/search.json");
		// the channel's own search result is no video
		assertEquals(2, channel.getSize());
		assertEquals("vid00000002", channel.getEpisode(1).getVideoId());
		assertEquals("UCstation000000000000001", channel.getChannelId());
		// The parsed channel reports that its list has ended.
		assertTrue(channel.isEol());

		// An error answer still parses into a channel, and its numeric code comes back as the
		// string 403.
		YoutubeChannel failed = factory.getParser(YoutubeChannel.class)
				.parse("{\"error\":{\"code\":403,\"message\":\"quota exceeded\"}}");
		assertTrue(failed.hasError());
		assertEquals("403", failed.getErrorCode());
	}

	@Test
	public void feedItemsCarryTitleLinkSourceAndGuid() throws Exception {
		List<RssItem> items = channel("/rss/news.xml", 10).getItems();
		assertEquals(3, items.size());
		assertEquals("New morning show starts on Monday", items.get(0).getTitle());
		assertEquals(base + "/web/content.html#morning", items.get(0).getLink());
		assertEquals("Station News", items.get(0).getSource());
		assertEquals("news-2", items.get(1).getGuid());
		// With a cap of 2, only the first two of the feed's three items are kept.
		assertEquals(2, channel("/rss/news.xml", 2).getItems().size());

		List<RssItem> entries = channel("/rss/social.xml", 10).getItems();
		assertEquals("Live from the studio tonight", entries.get(0).getTitle());
		// rel="enclosure" is no link of the entry, a link without rel is
		assertEquals(base + "/web/content.html#live", entries.get(0).getLink());
		assertEquals(base + "/web/content.html#thanks", entries.get(1).getLink());
	}

	@Test
	public void aFeedItemsDescriptionIsItsImageOnlyWhenItHoldsOne() throws Exception {
		// The feed is given inline, so it can hold a plain-text description and an image-URL
		// description side by side.
		RssChannel channel = new RssChannel();
		new RssChannelParser().parserChannelFromStream(new ByteArrayInputStream(("<rss version=\"2.0\"><channel><title>News</title>"
				+ "<item><title>Plain</title><description>Call the station to win two tickets.</description></item>"
				+ "<item><title>Picture</title><description>" + base + "/rss/img/news.png</description></item>"
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8)), base + "/rss/news.xml", channel, 10);
		assertTrue("plain text is no image", channel.getItems().get(0).getImages().isEmpty());
		// A description that is only an image URL becomes the item's first image.
		assertEquals(base + "/rss/img/news.png", channel.getItems().get(1).getImages().get(0).url);
	}

	/**
	 * Fetches the feed under base and hands its UTF-8 bytes to the parser with the full URL and
	 * the item cap. It returns the channel the parser filled.
	 */
	private static RssChannel channel(String path, int maxItems) throws Exception {
		RssChannel channel = new RssChannel();
		new RssChannelParser().parserChannelFromStream(
				new ByteArrayInputStream(fetch(base + path).getBytes(StandardCharsets.UTF_8)), base + path, channel, maxItems);
		return channel;
	}
}
