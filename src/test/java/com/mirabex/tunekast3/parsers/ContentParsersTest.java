package com.mirabex.tunekast3.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stationserver.StationServer;

/**
 * The content models parsed by ParserFactory's parsers from the station stand-in's answers, and the
 * rules the parsing rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContentParsersTest {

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

	static String fetch(String path) throws Exception {
		try (Response response = new OkHttpClient().newCall(new Request.Builder().url(base + path).build()).execute()) {
			assertTrue(path, response.isSuccessful());
			return response.body().string();
		}
	}

	private <T> T parse(Class<T> clazz, String path) throws Exception {
		return factory.getParser(clazz).parse(fetch(path));
	}

	@Test
	public void cellMastersComeWithTheirItemsAndRawAnswer() throws Exception {
		String answer = fetch("/ws/content/getCommonCells.php");
		CommonCellMaster common = factory.getParser(CommonCellMaster.class).parse(answer);
		assertEquals(2, common.size());
		assertEquals("Song 3", common.getItem(1).getCellTitle());
		assertEquals(base + "/ws/content/getSongInfo.php", common.getItem(1).getCellAtnUrl());
		assertEquals(answer, common.getJsonData(null));
		assertTrue(common.getLoadComplete());
		// the polling compares a fresh answer with the shown one: same cells, same master
		CommonCellMaster again = factory.getParser(CommonCellMaster.class).parse(answer);
		assertEquals(common, again);
		again.setNeedRefresh(true);
		assertNotEquals(common, again);

		CarouselCellMaster carousel = parse(CarouselCellMaster.class, "/ws/content/getCarouselCells.php");
		assertEquals(2, carousel.size());
		assertEquals("64", carousel.getItem(0).getCellImageWidth());
		assertEquals(base + "/web/content.html", carousel.getItem(1).getCellAtnUrl());

		WebViewCellMaster webView = parse(WebViewCellMaster.class, "/ws/content/getWebViewCells.php");
		assertEquals("web", webView.getItem(0).getCellAtnDest());

		AdCellMaster ad = parse(AdCellMaster.class, "/ws/content/getAdCells.php");
		assertEquals("Sponsored", ad.getTitleLayout());
		assertEquals("partner-1", ad.getItem(0).getAdDisplayPartnerId());
		assertEquals("position=>main||size=>300x250", ad.getItem(0).getAdDisplayParameters());
	}

	@Test
	public void playlistScheduleSongInfoAndLyrics() throws Exception {
		Playlist playlist = parse(Playlist.class, "/ws/content/getPlaylistMaster.php");
		assertEquals(3, playlist.calculateTotal());
		assertTrue(playlist.getCells().isEol());
		assertEquals("Artist 3", playlist.getPlaylistCells().get(0).getCellSubtitle());
		playlist.removeLastCellItem();
		assertEquals("Song 2", playlist.getPlaylistCells().get(playlist.calculateTotal() - 1).getCellTitle());

		Schedule schedule = parse(Schedule.class, "/ws/content/getScheduleMaster.php");
		assertEquals(7, schedule.getDays().size());
		assertEquals(6, schedule.getDays().get(6).getNumOfDay());
		assertEquals("Friday night mix", schedule.getDays().get(4).getScheduleItems().get(1).getTitle());
		assertEquals("18:00", schedule.getDays().get(4).getScheduleItems().get(1).getStartTime());

		SongInfo songInfo = parse(SongInfo.class, "/ws/content/getSongInfo.php");
		assertEquals("Song 3", songInfo.getLine2());
		assertEquals("Songs on the album", songInfo.getLine7());
		assertEquals(3, songInfo.getSize());
		assertEquals("Song 2", songInfo.getSong(1));
		assertEquals(base + "/img/content/cover.png", songInfo.getCoverArt());
		assertEquals("", songInfo.getVideoUrl());

		Lyrics lyrics = parse(Lyrics.class, "/ws/content/getLyrics.php");
		assertEquals("Artist 3", lyrics.getArtist());
		assertTrue(lyrics.getText().startsWith("The radio plays all night long\n"));
	}

	@Test
	public void storedSongInfoKeepsTheUrlItWasFetchedFrom() throws Exception {
		// SongInfoActivity sets the URL after the fetch and refetches from the restored one
		SongInfo songInfo = parse(SongInfo.class, "/ws/content/getSongInfo.php");
		songInfo.setUrl(base + "/ws/content/getSongInfo.php");
		assertTrue(songInfo.getLoadComplete());

		SongInfo restored = factory.getParser(SongInfo.class).parse(songInfo.getJsonData(null));
		assertEquals(base + "/ws/content/getSongInfo.php", restored.getUrl());
		assertEquals(songInfo.getLine4(), restored.getLine4());
		assertEquals(songInfo.getAudioUrl(), restored.getAudioUrl());
		assertEquals(3, restored.getSize());
	}

	@Test
	public void podcastListAndYoutubeChannel() throws Exception {
		Podcast podcast = parse(Podcast.class, "/ws/content/getPodcastMaster.php");
		assertEquals(2, podcast.getSize());
		assertEquals(base + "/ws/content/getPodcastEpisodes2.php", podcast.getPodcastItem(1).getNxtScrnUrl());
		assertEquals("", podcast.getPodcastItem(1).getPodcastDescription());
		assertNull(podcast.getPodcastItem(2));

		YoutubeChannel channel = parse(YoutubeChannel.class, "/youtube/v3/search.json");
		// the channel's own search result is no video
		assertEquals(2, channel.getSize());
		assertEquals("vid00000002", channel.getEpisode(1).getVideoId());
		assertEquals(base + "/img/content/podcast.png", channel.getEpisode(0).getImageUrl());
		assertEquals(base + "/img/content/cover.png", channel.getEpisode(1).getImageUrl());
		assertEquals("UCstation000000000000001", channel.getChannelId());
		assertEquals(3, channel.getPageInfoTotalResults());
		assertFalse(channel.isEol());
		assertFalse(channel.hasError());

		YoutubeChannel failed = factory.getParser(YoutubeChannel.class)
				.parse("{\"error\":{\"code\":403,\"message\":\"quota exceeded\"}}");
		assertTrue(failed.hasError());
		assertEquals("403", failed.getErrorCode());
		assertEquals(0, failed.getSize());
	}

	@Test
	public void rssItemsTakeTheirImageFromImageThumbnailOrDescription() throws Exception {
		String url = base + "/rss/news.xml";
		RssChannel channel = new RssChannel();
		new RssChannelParser().parserChannelFromStream(stream(fetch("/rss/news.xml")), url, channel, 10);

		List<RssItem> items = channel.getItems();
		assertEquals(3, items.size());
		assertEquals("New morning show starts on Monday", items.get(0).getTitle());
		assertEquals(base + "/web/content.html#morning", items.get(0).getLink());
		assertEquals("Station News", items.get(0).getSource());
		assertEquals("news-2", items.get(1).getGuid());
		assertEquals(base + "/rss/img/news.png", items.get(0).getImages().get(0).url);
		RssItem.ImageInfo thumbnail = items.get(1).getImages().get(0);
		assertEquals(base + "/img/content/cover.png", thumbnail.url);
		assertEquals(64, thumbnail.height);
		assertEquals(URLEncoder.encode(thumbnail.url), thumbnail.md5);
		// a relative image is taken from the feed's folder
		assertEquals(base + "/rss/img/news.png", items.get(2).getImages().get(0).url);

		RssChannel limited = new RssChannel();
		new RssChannelParser().parserChannelFromStream(stream(fetch("/rss/news.xml")), url, limited, 2);
		assertEquals(2, limited.getItems().size());
	}

	@Test
	public void atomEntriesTakeTheAlternateLinkAndTheContentOrSummaryImage() throws Exception {
		String url = base + "/rss/social.xml";
		RssChannel channel = new RssChannel();
		new RssChannelParser().parserChannelFromStream(stream(fetch("/rss/social.xml")), url, channel, 10);

		List<RssItem> entries = channel.getItems();
		assertEquals(2, entries.size());
		assertEquals("Live from the studio tonight", entries.get(0).getTitle());
		// rel="enclosure" is no link of the entry, a link without rel is
		assertEquals(base + "/web/content.html#live", entries.get(0).getLink());
		assertEquals(base + "/web/content.html#thanks", entries.get(1).getLink());
		assertEquals(base + "/img/content/cover.png", entries.get(0).getImages().get(0).url);
		assertEquals(base + "/rss/img/news.png", entries.get(1).getImages().get(0).url);
	}

	@Test
	public void tickerFetchesItsFeedAndKeepsTheFirstHeadlines() throws Exception {
		ParserWithParams<Ticker> parser = factory.getParserWithParams(Ticker.class);
		Ticker ticker = parser.parseWithParams(base + "/rss/headlines.xml", 3);
		assertEquals(3, ticker.getItems().size());
		assertEquals("Roadworks on the ring road until Friday", ticker.getItems().get(1).getTitle());
		assertEquals(base + "/web/content.html#3", ticker.getItems().get(2).getLink());

		assertNull(parser.parseWithParams(base + "/rss/missing.xml", 3));
	}

	@Test
	public void emptyAnswersGiveNoModelAndMissingKeysGiveEmptyTexts() {
		Class<?>[] models = {CommonCellMaster.class, CarouselCellMaster.class, WebViewCellMaster.class, AdCellMaster.class,
				Playlist.class, Schedule.class, SongInfo.class, Lyrics.class, Podcast.class, YoutubeChannel.class};
		for (Class<?> model : models) {
			Parser<?> parser = factory.getParser(model);
			assertNull(model.getSimpleName(), parser.parse(null));
			assertNull(model.getSimpleName(), parser.parse(""));
			assertNull(model.getSimpleName(), parser.parse("<html>Not found</html>"));
		}

		// cell items compare field by field and a null field would throw
		CommonCellMaster cells = factory.getParser(CommonCellMaster.class).parse("{\"cells\":[{\"cell_id\":\"c1\"}]}");
		assertEquals("", cells.getItem(0).getCellTitle());
		assertEquals(cells, factory.getParser(CommonCellMaster.class).parse("{\"cells\":[{\"cell_id\":\"c1\"}]}"));
		assertNotEquals(cells, factory.getParser(CommonCellMaster.class).parse("{\"cells\":[{\"cell_id\":\"c2\"}]}"));

		// a day without a name is kept, as day -1
		Schedule schedule = factory.getParser(Schedule.class).parse("{\"days\":[{\"programs\":[{\"title\":\"News\"}]}]}");
		assertEquals(-1, schedule.getDays().get(0).getNumOfDay());
		assertEquals("", schedule.getDays().get(0).getScheduleItems().get(0).getStartTime());

		// a page without a next page is the last one, whatever "eol" says
		assertTrue(factory.getParser(Playlist.class).parse("{\"eol\":\"0\"}").getCells().isEol());
		assertFalse(factory.getParser(Playlist.class).parse("{\"eol\":\"0\",\"nxt_list_url\":\"" + base + "/p2\"}").getCells().isEol());
	}

	private static ByteArrayInputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}
}
