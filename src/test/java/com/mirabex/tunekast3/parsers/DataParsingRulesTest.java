package com.mirabex.tunekast3.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;

import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.models.WeatherMaster;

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
 * The rules the parsing rests on: empty answers, missing keys, JSON the app writes itself, the
 * StationProfile params form and the factory's lookup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataParsingRulesTest {

	private final ParserFactory factory = new ParserFactory();

	private static String dataFile(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/stationserver/data", path)), StandardCharsets.UTF_8);
	}

	@Test
	public void emptyOrUnreadableAnswersGiveNoModel() {
		Class<?>[] models = { StationProfile.class, MultistationMaster.class, NavigationControl.class, MenuItem.class,
				CurrentMaster.class, PageMaster.class, SliderMaster.class, AdSyncData.class, BreakingNews.class,
				BreakingNewsItem.class, PrerollAudio.class, WeatherMaster.class, UserInfo.class, TextStation.class,
				GeoIpInfo.class, JSONObject.class };
		for (Class<?> model : models) {
			Parser<?> parser = factory.getParser(model);
			assertNull(model.getSimpleName(), parser.parse(null));
			assertNull(model.getSimpleName(), parser.parse(""));
			assertNull(model.getSimpleName(), parser.parse("<html>Service unavailable</html>"));
		}
		assertNull(factory.getParserWithParams(StationProfile.class).parseWithParams("", Boolean.FALSE));

		// the upload callers read the result without a null check
		UploadAudioResultParser.UploadAudioResult result = factory.getParser(UploadAudioResultParser.UploadAudioResult.class).parse("Bad gateway");
		assertFalse(result.isSuccess());
		assertEquals("Bad gateway", result.getResultDescription());
		assertFalse(factory.getParser(UploadAudioResultParser.UploadAudioResult.class).parse(null).isSuccess());
	}

	@Test
	public void missingKeysGiveDefaults() {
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
		assertTrue(current.equals(factory.getParser(CurrentMaster.class).parse("{\"items\":[{\"line2\":\"Song\"}]}")));
		assertFalse(current.equals(factory.getParser(CurrentMaster.class).parse("{\"items\":[{\"line2\":\"Other\"}]}")));

		MenuItem item = factory.getParser(MenuItem.class).parse("{\"name\":\"Help\"}");
		assertFalse(item.getEventName().supported());
		assertNull(item.getAppRefName());

		MultistationMaster probe = factory.getParser(MultistationMaster.class).parse("{\"list_md5\":\"abc\"}");
		assertNull(probe.getTabs());
		assertNull(probe.getLastPlayedStationId());
		assertNull(factory.getParser(MultistationMaster.class).parse("{}").getListMd5());

		WeatherMaster weather = factory.getParser(WeatherMaster.class).parse("{}");
		assertEquals(2, weather.getDataType());
		assertFalse(weather.hasError());
		assertTrue(factory.getParser(WeatherMaster.class).parse("{\"error\":\"No location\"}").hasError());

		PageMasterItem block = factory.getParser(PageMaster.class).parse("{\"items\":[{\"layout_style\":\"2, x,1\",\"layout_align\":\"center\"},{}]}").getPageItems().get(0);
		assertTrue(Arrays.equals(new int[] { 2, 1 }, block.getParsedLayoutStyle()));
		assertEquals(Gravity.CENTER_HORIZONTAL, block.getParsedLayoutAlign());
		PageMasterItem bare = factory.getParser(PageMaster.class).parse("{\"items\":[{}]}").getPageItems().get(0);
		assertTrue(Arrays.equals(new int[] { 1 }, bare.getParsedLayoutStyle()));
		assertEquals(Gravity.LEFT, bare.getParsedLayoutAlign());
	}

	@Test
	public void jsonTheAppWritesIsReadBack() throws Exception {
		StationProfile profile = factory.getParser(StationProfile.class).parse(dataFile("ws/getStationPrflMaster.php"));
		profile.setStreamUrls(Arrays.asList("http://a.example/1.aac", "http://a.example/2.mp3"));
		profile.setPrerollVideoPrerollAudioEnabled(true);
		StationProfile stored = factory.getParserWithParams(StationProfile.class).parseWithParams(profile.getJsonData(null), Boolean.FALSE);
		assertEquals(profile.getStreamUrls(), stored.getStreamUrls());
		assertTrue(stored.isPrerollVideoPrerollAudioEnabled());
		assertEquals(profile.getPageMasterUrl(), stored.getPageMasterUrl());
		assertEquals(profile.getCallSign(), stored.getCallSign());

		BreakingNewsItem news = new BreakingNewsItem();
		news.setAudioUrl("http://a.example/news.mp3");
		news.setImageMd5("123");
		news.addLine("one");
		news.addLine("two");
		BreakingNewsItem newsBack = factory.getParser(BreakingNewsItem.class).parse(news.getJsonData(null));
		assertEquals(news.getAudioUrl(), newsBack.getAudioUrl());
		assertEquals(news.getImageMd5(), newsBack.getImageMd5());
		assertEquals(news.getLines(), newsBack.getLines());

		PrerollAudio preroll = new PrerollAudio();
		preroll.setAudioId("p");
		preroll.setAudioInterval(90);
		preroll.addTrackingUrl("http://a.example/t");
		PrerollAudio prerollBack = factory.getParser(PrerollAudio.class).parse(preroll.getJsonData(null));
		assertEquals("p", prerollBack.getAudioId());
		assertEquals(90, prerollBack.getAudioInterval());
		assertEquals(preroll.getAudioTrackingUrls(), prerollBack.getAudioTrackingUrls());

		MultistationMaster list = factory.getParser(MultistationMaster.class).parse(dataFile("ws/getStationList.php"));
		list.setLastPlayedStationId("1002");
		MultistationMaster listBack = factory.getParser(MultistationMaster.class).parse(list.getJsonData(null));
		assertEquals("Stand-in Talk", listBack.getLastSelectedMultistationItem().getDisplayStationName());
		assertEquals(3, listBack.getStations().size());
	}

	@Test
	public void stationListGroupsByCityAndGenre() throws Exception {
		MultistationMaster list = factory.getParser(MultistationMaster.class).parse(dataFile("ws/getStationList.php"));
		assertEquals(Arrays.asList("Springfield", "Shelbyville"), list.getCites());
		assertEquals(Arrays.asList("Music", "Talk"), list.getGenres());
		assertEquals(2, list.getStationsByGenre("talk").size());
		assertEquals("1001", list.getStationsByCity("Springfield").get(0).getStationId());
		assertNull(list.getLastSelectedMultistationItem());
		list.setLastPlayedStationId("9999");
		assertNull(list.getLastSelectedMultistationItem());
	}

	@Test
	public void factoryLookup() {
		assertSame(factory.getParser(StationProfile.class), factory.getParserWithParams(StationProfile.class));
		assertSame(factory.getParser(BreakingNewsItem.class), factory.getParser(BreakingNewsItem.class));
		assertTrue(factory.getParser(BreakingNewsItem.class) instanceof BreakingNewsItemJsonParser);
		// MirabexHttpUtils reports "Parser not found" for these
		assertNull(factory.getParser(String.class));
		assertNull(factory.getParserWithParams(MenuItem.class));
	}
}
