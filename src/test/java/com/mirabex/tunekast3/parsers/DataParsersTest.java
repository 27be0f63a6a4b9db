/*
 * Fetches each kind of station data over HTTP with the fixture's get and fetch helpers and checks
 * the models built by ParserFactory's parsers. Each test begins with the station profile and
 * follows the URLs it carries to the menu, page, now-playing, slider, news, preroll, ad-sync,
 * weather, traffic and station-list answers. Expected values therefore depend on what the server
 * at base returns. The last test posts multipart uploads and a text message and parses what comes
 * back.
 */
package com.mirabex.tunekast3.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.WeatherMaster;

import org.junit.Test;

import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The station's data, fetched from the stand-in server the way the app follows it (the profile
 * names every further URL) and parsed by ParserFactory's parsers.
 */
public class DataParsersTest extends StationServerFixture {

	/**
	 * Profile of station id 1 in JSON format; every other URL used below is read from this answer.
	 */
	private StationProfile masterProfile() throws Exception {
		return get(StationProfile.class, base + "/ws/getStationPrflMaster.php?sid=1&msg_fmt=json");
	}

	@Test
	public void profileLeadsToMenuAndMainScreen() throws Exception {
		StationProfile profile = masterProfile();
		assertTrue(profile.getLoadComplete());
		assertEquals("1001", profile.getStationId());
		assertEquals("Stand-in FM", profile.getDisplayStationName());
		assertEquals(StationProfile.STATION_TYPE_LIVE, profile.getStationType());
		// Stream URLs come back absolute, under base, and in the order the answer lists them.
		assertEquals(Arrays.asList(base + "/stream/live.mp3", base + "/stream/live.aac"), profile.getStreamUrls());
		assertEquals(0xFF1A2A5A, profile.getMenuBgColor());

		NavigationControl menu = get(NavigationControl.class, profile.getNavigationControlUrl());
		assertEquals(17, menu.getSize());
		// One menu item counts as an ad, so 17 items give 16 without it.
		assertEquals(16, menu.getSizeWithoutAd());
		assertEquals(base + "/ws/setTextStation.php", menu.findByNameOrAppRefName("textstation").getNextScreenUrl());
		assertTrue(menu.findByNameOrAppRefName("Podcasts").getEventName().supported());
		// supported() separates events the app handles from those it doesn't: Podcasts is handled,
		// schedule is not.
		assertFalse(menu.findByNameOrAppRefName("schedule").getEventName().supported());

		PageMaster page = get(PageMaster.class, profile.getPageMasterUrl());
		assertEquals("main", page.getPageName());
		// The third page item is the RSS text block, and its layout style parses into three
		// numbers.
		PageMasterItem news = page.getPageItems().get(2);
		assertEquals("rss_text", news.getLayoutContent());
		assertEquals(base + "/rss/news.xml", news.getLayoutPollUrl());
		assertEquals(3, news.getParsedLayoutStyle().length);
	}

	@Test
	public void profileLeadsToNowPlayingNewsAndAds() throws Exception {
		StationProfile profile = masterProfile();

		CurrentMaster current = get(CurrentMaster.class, profile.getCurrentUrl());
		assertEquals(1, current.getSize());
		// The title is checked against a pattern, not a fixed string, so any single-digit song
		// number passes.
		assertTrue(current.getCurrentMasterItem(0).playDisplayableGetTitle().matches("Song \\d"));
		assertEquals(30000, current.getPollingTime());
		// Polling the URL the answer gives returns an equal CurrentMaster, so equals compares
		// content and not identity.
		assertTrue(current.equals(get(CurrentMaster.class, current.getPollingURL())));

		SliderMaster slider = get(SliderMaster.class, profile.getSliderUrl());
		assertEquals(2, slider.getSliderMasterItems().size());
		assertEquals("audio", slider.getSliderMasterItem(0).getCellAtnType());
		assertEquals(base + "/stream/live.aac", slider.getSliderMasterItem(0).getCellAtnUrl());

		BreakingNews news = get(BreakingNews.class, profile.getBreakingNewsUrl());
		assertEquals(600, news.getInterval());
		// The item's lines are joined with a newline.
		assertEquals("Breaking news\nMain street is closed for the parade", news.itemAt(0).getLinesAsString());

		PrerollAudio preroll = get(PrerollAudio.class, profile.getPrerollAudioUrl());
		assertEquals(base + "/audio/preroll.mp3", preroll.getAudioUrl());
		assertEquals(3600, preroll.getAudioInterval());
		assertEquals(base + "/ws/trackPreroll.php", preroll.getFirstNotEmptyTrackingUrl());

		AdSyncData adSync = get(AdSyncData.class, profile.getAdSyncUrl());
		assertEquals("standin42", adSync.getAdSyncIdParam());
		assertEquals(300, adSync.getAdSyncPool());
	}

	@Test
	public void weatherAndTrafficAudioAnswers() throws Exception {
		StationProfile profile = masterProfile();
		WeatherMaster weather = get(WeatherMaster.class, profile.getWeatherAudioUrl());
		assertFalse(weather.hasError());
		assertEquals(1, weather.getDataType());
		assertEquals(base + "/audio/forecast-springfield.mp3", weather.getForecastAudioUrl());
		WeatherMaster trafficAudio = get(WeatherMaster.class, profile.getTrafficAudioUrl());
		assertEquals(0, trafficAudio.getDataType());
		assertEquals(2, trafficAudio.size());
	}

	@Test
	public void stationListChoosesTheSecondStation() throws Exception {
		StationProfile profile = masterProfile();
		MultistationMaster list = get(MultistationMaster.class, profile.getStationListUrl());
		assertEquals(3, list.getStations().size());
		assertEquals(Arrays.asList("Stations", "Cities", "Genre"), Arrays.asList(list.getTabs()));
		assertEquals(32, list.getListMd5().length());
		// With data=md5 the station list gives the same hash but no stations.
		MultistationMaster probe = get(MultistationMaster.class, profile.getStationListUrl() + "?data=md5");
		assertEquals(list.getListMd5(), probe.getListMd5());
		assertTrue(probe.getStations().isEmpty());

		MultistationItem talk = list.getStationByStationId("1002");
		assertEquals(base + "/img/station/station2.png", talk.getIcon());
		// The next-screen URL of station 1002 is another profile, fetched and parsed the same way
		// as the master one.
		StationProfile second = get(StationProfile.class, talk.getNxtSrnUrl());
		assertEquals("Stand-in Talk", second.getDisplayStationName());
		assertEquals(StationProfile.STATION_TYPE_PODCAST_PLAYER, second.getStationType());
		assertEquals(base + "/stream/live.aac", second.getStreamUrl(0));
		// Station 2001 is flagged as a podcast in the list itself, without fetching its profile.
		assertTrue(list.getStationByStationId("2001").isPodcast());
	}

	@Test
	public void uploadAnswers() throws Exception {
		// A multipart form with a name, the audio format and a base64 body sent as a file part
		// named audio.
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("fname", "Ann")
				.addFormDataPart("audio_fmt", "aac")
				.addFormDataPart("audio", "record.base64", RequestBody.create(MediaType.parse("application/octet-stream"), "AAECAwQ="))
				.build();
		String answer = fetch(new Request.Builder().url(base + "/ws/setAudioMessageMaster.php?sid=1").post(body).build());
		UploadAudioResultParser.UploadAudioResult result = factory.getParser(UploadAudioResultParser.UploadAudioResult.class).parse(answer);
		assertTrue(result.isSuccess());
		assertEquals("ok", result.getResultCode());
		assertTrue(result.getResultDescription(), result.getResultDescription().contains("audio"));
		// This successful answer carries no reference number.
		assertNull(result.getRefNumber());

		// Without the audio part the server refuses; the parser still returns a result, and that
		// result reports failure.
		RequestBody noAudio = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("fname", "Ann").build();
		String refused = fetch(new Request.Builder().url(base + "/ws/setAudioMessageMaster.php").post(noAudio).build());
		assertFalse(factory.getParser(UploadAudioResultParser.UploadAudioResult.class).parse(refused).isSuccess());

		TextStation text = get(TextStation.class, base + "/ws/setTextStation.php?msg=Hello&email=ann%40example.com");
		assertTrue(text.isSuccess());
		// msg=Hello is five characters long, and the answer's message reports that count.
		assertTrue(text.getMessage(), text.getMessage().contains("5 characters"));
		// An empty msg is refused.
		assertFalse(get(TextStation.class, base + "/ws/setTextStation.php?msg=&email=ann%40example.com").isSuccess());
	}
}
