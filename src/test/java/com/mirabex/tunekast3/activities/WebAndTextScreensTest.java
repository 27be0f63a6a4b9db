/*
 * Covers the menu's About web page and its text-to-station form. Links tapped in the page pause
 * and restart the radio through the page's audio controller. A dial link leaves the app as a dial
 * intent, and Close returns to the main screen. The text form refuses an empty message with a
 * toast and shows the server's reply after sending.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.webkit.WebView;

import com.mirabex.tunekast3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu's web page with its links and its Close, and a text to the station. */
public class WebAndTextScreensTest extends MenuScreenTest {

	@Test
	public void aWebPageOpensWithItsUrlItsLinksDriveThePlayerAndTheDialerAndCloseGoesBack() throws Exception {
		WebInfoActivity page = openFromMenu("About", WebInfoActivity.class);
		WebView web = (WebView) page.findViewById(R.id.web_info_content);
		assertEquals(server.getBaseUrl() + "/web/about.html", shadowOf(web).getLastLoadedUrl());

		// The app's own scheme links are handled inside the app, driving the radio instead of
		// loading a page.
		device.step("link:mirabex://radio/pause");
		assertTrue("the page's pause link stops the radio", page.audioServiceController.isRadioStopped());
		device.step("link:mirabex://radio/play");
		assertTrue("its play link starts it again", page.audioServiceController.isPlayingOrBuffering());

		device.step("link:tel:5550100");
		// Intents leaving the app are collected by the device in order, so the last one is the
		// dial request.
		Intent dial = device.outside.get(device.outside.size() - 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());

		device.step("click:web_info_close");
		assertTrue("Close goes back to the main screen", device.isTop(MainActivity.class));
	}

	@Test
	public void aTextGoesToTheStationWhichAnswersAndAnEmptyOneIsRefused() throws Exception {
		TextStationActivity text = openFromMenu("Text The Station", TextStationActivity.class);
		device.step("click:text_station_send_button");
		// Sending before typing anything gives only the empty-message toast; nothing is sent.
		assertEquals(text.getString(R.string.text_station_empty_message), ShadowToast.getTextOfLatestToast());

		device.step("type:text_station_message=Play my song please");
		device.step("type:text_station_email=ana+fm@example.net");
		device.step("click:text_station_send_button");
		device.pump(3000);
		// The reply counts the message's characters: the message typed above is 19 characters
		// long.
		assertTrue("the server's answer shows", device.find("Message of 19 characters received from ana+fm@example.net") != null);
	}
}
