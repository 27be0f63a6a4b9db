/*
 * Checks the main screen's Weather against the device's location. hearWeatherAt sets a location,
 * opens Weather and checks that the web view loaded the server's weather page with those
 * coordinates. It then waits until the service plays that place's clip. A second location after
 * Back shows that page and clip follow the new position. Without a set location, Weather shows the
 * location-services-off message.
 */
package com.mirabex.tunekast3.activities;

import android.webkit.WebView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.device.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's Weather: the station's weather for where the device is, with that place's
 * audio; where the device has no location, the message that location services are off.
 */
public class WeatherScreenTest extends AppTest {

	@Test
	public void theWeatherForWhereTheDeviceIsShowsAndThatPlacesAudioPlays() throws Exception {
		startToMain();
		hearWeatherAt("40.7128", "-74.006", "newyork");
		device.step("back");
		device.waitFor(MainActivity.class, 5000);
		hearWeatherAt("51.5074", "-0.1278", "london");
	}

	private void hearWeatherAt(String lat, String lon, String place) throws Exception {
		device.step("location:" + lat + "," + lon);
		device.step("click:Weather");
		WeatherActivity weather = device.waitFor(WeatherActivity.class, 10000);
		assertNotNull("the weather screen opens", weather);
		String page = shadowOf((WebView) weather.findViewById(R.id.content)).getLastLoadedUrl();
		// The coordinates must appear in the URL exactly as the strings given here, so any change
		// in how the app formats them fails this check.
		assertTrue(page, page.startsWith(server.getBaseUrl() + "/web/weather.html?") && page.contains("lat=" + lat + "&lon=" + lon));
		String clip = server.getBaseUrl() + "/audio/weather-" + place + ".mp3";
		// Both conditions are needed: weather audio is playing, and its URL is this place's clip
		// rather than the previous one.
		assertTrue("the weather's audio for " + place + " plays", until(() -> weather.audioServiceController.isWeatherAudioPlay()
				&& clip.equals(weather.audioServiceController.getCurrentServiceUrl()), 10000));
	}

	@Test
	public void withoutALocationLocationServicesAreOff() throws Exception {
		startToMain();
		device.step("click:Weather");
		assertNotNull(device.find(device.top().getString(R.string.gps_disabled_all_providers)));
	}
}
