/*
 * Exercises ParserFactory without any server. It checks which model classes have parsers, what
 * null, empty or non-JSON input gives, which defaults fill keys an answer leaves out, and whether
 * JSON a model writes itself parses back. The station-list case reads its JSON from the data file
 * under stubs/stationserver, taken relative to the working directory.
 */
package com.mirabex.tunekast3.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;

import com.mirabex.tunekast3.models.AdCellMaster;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.CarouselCellMaster;
import com.mirabex.tunekast3.models.CommonCellMaster;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.models.WeatherMaster;
import com.mirabex.tunekast3.models.WebViewCellMaster;
import com.mirabex.tunekast3.models.YoutubeChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The rules the parsing rests on: the factory's lookup, empty answers, missing keys and JSON the
 * app writes itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataParsingRulesTest {

	/**
	 * JUnit makes a new test instance for each test method, so each test gets its own factory and
	 * none carries state over.
	 */
	private final ParserFactory factory = new ParserFactory();

	@Test
	public void everyFetchedModelHasAParserAndAnEmptyAnswerGivesNoModel() {
		Class<?>[] models = { StationProfile.class, MultistationMaster.class, NavigationControl.class, CurrentMaster.class,
				PageMaster.class, SliderMaster.class, AdSyncData.class, BreakingNews.class, BreakingNewsItem.class,
				PrerollAudio.class, WeatherMaster.class, UserInfo.class, GeoIpInfo.class, AdCellMaster.class, SongInfo.class,
				Podcast.class, CommonCellMaster.class, CarouselCellMaster.class, WebViewCellMaster.class, Playlist.class,
				YoutubeChannel.class, JSONObject.class };
		// Each parser must return null for null input itself, so a model added to this list needs
		// a parser that handles null.
		for (Class<?> model : models) {
			// StorageDAO passes null for a key it never stored
			assertNull(model.getSimpleName(), factory.getParser(model).parse(null));
		}
		// Non-JSON text such as an error page also gives null, not an exception.
		assertNull(factory.getParser(StationProfile.class).parse("<html>Service unavailable</html>"));
		// The variant that takes parameters also answers an empty string with null.
		assertNull(factory.getParserWithParams(StationProfile.class).parseWithParams("", Boolean.FALSE));
		// MirabexHttpUtils reports "Parser not found" for these
		assertNull(factory.getParser(String.class));
		assertNull(factory.getParserWithParams(SongInfo.class));

		// the upload callers read the result without a null check
		UploadAudioResultParser.UploadAudioResult result = factory.getParser(UploadAudioResultParser.UploadAudioResult.class).parse("Bad gateway");
		// The upload result parser returns a result even for text that isn't its format: the
		// result is a failure whose description is the raw text.
		assertFalse(result.isSuccess());
		assertEquals("Bad gateway", result.getResultDescription());
		// Null input also gives a failed result rather than null.
		assertFalse(factory.getParser(UploadAudioResultParser.UploadAudioResult.class).parse(null).isSuccess());
	}

	@Test
	public void missingKeysGiveDefaults() {
		// An empty object still counts as a complete load, and every field the checks below read
		// takes its default.
		StationProfile profile = factory.getParser(StationProfile.class).parse("{}");
		assertTrue(profile.getLoadComplete());
		assertEquals("", profile.getCurrentUrl());
		assertTrue(profile.getStreamUrls().isEmpty());
		assertTrue(profile.isRadioAutoOn());
		assertEquals(2, profile.getAdPrerollLibType());
		assertEquals(StationProfile.DEFAULT_MENU_BG_COLOR, profile.getMenuBgColor());
		assertEquals(StationProfile.MenuTypes.DEFAULT, profile.getMenuType());

		// CurrentMaster.equals needs every text field set
		CurrentMaster current = factory.getParser(CurrentMaster.class).parse("{\"items\":[{\"line2\":\"Song\"}]}");
		// Two parses of the same text are equal and a different line2 makes them unequal, so
		// equals compares the parsed text.
		assertTrue(current.equals(factory.getParser(CurrentMaster.class).parse("{\"items\":[{\"line2\":\"Song\"}]}")));
		assertFalse(current.equals(factory.getParser(CurrentMaster.class).parse("{\"items\":[{\"line2\":\"Other\"}]}")));

		MenuItem item = factory.getParser(NavigationControl.class).parse("{\"items\":[{\"name\":\"Help\"}]}").getMenuItems().get(0);
		// An item that has only a name has no supported event and a null app reference.
		assertFalse(item.getEventName().supported());
		assertNull(item.getAppRefName());

		// A probe answer that holds only list_md5 leaves the tabs and the last played station
		// null; an empty object gives a null hash.
		MultistationMaster probe = factory.getParser(MultistationMaster.class).parse("{\"list_md5\":\"abc\"}");
		assertNull(probe.getTabs());
		assertNull(probe.getLastPlayedStationId());
		assertNull(factory.getParser(MultistationMaster.class).parse("{}").getListMd5());

		WeatherMaster weather = factory.getParser(WeatherMaster.class).parse("{}");
		// Empty weather defaults to data type 2 with no error, while an error key makes hasError
		// true.
		assertEquals(2, weather.getDataType());
		assertFalse(weather.hasError());
		assertTrue(factory.getParser(WeatherMaster.class).parse("{\"error\":\"No location\"}").hasError());

		PageMasterItem block = factory.getParser(PageMaster.class).parse("{\"items\":[{\"layout_style\":\"2, x,1\",\"layout_align\":\"center\"},{}]}").getPageItems().get(0);
		// Worked example: "2, x,1" keeps the numbers 2 and 1 and drops x, giving {2, 1}; "center"
		// maps to Gravity.CENTER_HORIZONTAL.
		assertTrue(Arrays.equals(new int[] { 2, 1 }, block.getParsedLayoutStyle()));
		assertEquals(Gravity.CENTER_HORIZONTAL, block.getParsedLayoutAlign());
		PageMasterItem bare = factory.getParser(PageMaster.class).parse("{\"items\":[{}]}").getPageItems().get(0);
		// With no layout_style the style is a single 1, and with no layout_align the alignment is
		// Gravity.LEFT.
		assertTrue(Arrays.equals(new int[] { 1 }, bare.getParsedLayoutStyle()));
		assertEquals(Gravity.LEFT, bare.getParsedLayoutAlign());
	}

	@Test
	public void breakingNewsItemSentWithTheMetadataIsReadBack() {
		BreakingNewsItem news = new BreakingNewsItem();
		news.setAudioUrl("http://a.example/news.mp3");
		news.setImageMd5("123");
		news.addLine("one");
		news.addLine("two");
		// getJsonData(null) writes the item as JSON, and the BreakingNewsItem parser reads it back
		// with the URL, the MD5 and the lines intact.
		BreakingNewsItem newsBack = factory.getParser(BreakingNewsItem.class).parse(news.getJsonData(null));
		assertEquals(news.getAudioUrl(), newsBack.getAudioUrl());
		assertEquals(news.getImageMd5(), newsBack.getImageMd5());
		assertEquals(news.getLines(), newsBack.getLines());
	}

	@Test
	public void stationListGroupsByCityAndGenre() throws Exception {
		// The path is relative, so the test has to run from the directory that holds stubs.
		String answer = new String(Files.readAllBytes(Paths.get("stubs/stationserver/data/ws/getStationList.php")), StandardCharsets.UTF_8);
		MultistationMaster list = factory.getParser(MultistationMaster.class).parse(answer);
		assertEquals(Arrays.asList("Springfield", "Shelbyville"), list.getCites());
		assertEquals(Arrays.asList("Music", "Talk"), list.getGenres());
		assertEquals(2, list.getStationsByGenre("talk").size());
		assertEquals("1001", list.getStationsByCity("Springfield").get(0).getStationId());
		// With no last-played station the lookup gives null, and an id that is not in the list
		// also gives null rather than some default item.
		assertNull(list.getLastSelectedMultistationItem());
		list.setLastPlayedStationId("9999");
		assertNull(list.getLastSelectedMultistationItem());
	}
}
