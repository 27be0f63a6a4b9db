package com.mirabex.tunekast3.activities;

import com.mirabex.tunekast3.device.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Podcasts from the menu (with their banner) and from the main screen's search box.
 */
public class PodcastActivityTest extends AppTest {

	@Test
	public void podcastsFromTheMenuOpenAShowsEpisodes() throws Exception {
		startToMain();
		device.step("click:menu_button_view").step("click:Podcasts");
		assertNotNull(device.waitFor(PodcastActivity.class, 5000));
		assertTrue("the banner shows", until(() -> device.find("Ad") != null, 8000));
		assertNotNull(device.find("Music Stories"));
		device.step("click:Morning Talk");
		assertNotNull(device.waitFor(PodcastEpisodeActivity.class, 5000));
		// The episode list shows its own banner, waited for separately.
		assertTrue("the banner shows", until(() -> device.find("Ad") != null, 8000));
		// both pages of the show's episodes
		assertNotNull(device.find("Episode 3"));
		assertNotNull(device.find("Episode 1"));
	}

	@Test
	public void theSearchBoxFindsPodcastsByTheTypedTextAndAnEmptySearchSendsNothing() throws Exception {
		startToMain();
		assertTrue(search("summer"));
		assertNotNull(device.find("The summer hit"));
		assertNull(device.find("Morning Talk"));
		// Back returns to the main screen, so the next search starts from its box.
		device.step("back");

		assertTrue(search("morning"));
		assertNotNull(device.find("Morning Talk"));
		assertNull(device.find("The summer hit"));
		device.step("back");

		// An empty search opens no podcast list within the 3 s wait.
		assertFalse("an empty search opens nothing", search(""));
	}

	/** The main screen's podcast search box, scrolled to, typed into and sent with the keyboard's Search key: tells whether results show. */
	private boolean search(String text) throws Exception {
		device.step("scroll:podcast_search_edit");
		device.step("type:podcast_search_edit=" + text);
		device.step("enter:podcast_search_edit");
		// The wait returns null when no list opens, so false here means nothing was sent.
		boolean opened = device.waitFor(PodcastActivity.class, 3000) != null;
		device.pump(1000);
		return opened;
	}
}
