package com.mirabex.tunekast3.activities;

import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.device.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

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
		assertTrue("the banner shows", until(() -> device.find("Ad") != null, 8000));
		// both pages of the show's episodes
		assertNotNull(device.find("Episode 3"));
		assertNotNull(device.find("Episode 1"));
	}

	@Test
	public void theSearchBoxFindsPodcastsByTheTypedText() throws Exception {
		MainActivity main = startToMain();
		// the podcast block's search box, scrolled to as a person does
		RecyclerView blocks = (RecyclerView) main.findViewById(R.id.verticalRecycler);
		for (int i = 0; i < blocks.getAdapter().getItemCount() && device.find("podcast_search_edit") == null; i++) {
			blocks.scrollToPosition(i);
			device.pump(500);
		}
		EditText search = (EditText) device.find("podcast_search_edit");
		search.setText("summer");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNotNull(device.waitFor(PodcastActivity.class, 5000));
		device.pump(2000);
		assertNotNull(device.find("The summer hit"));
		assertNull(device.find("Morning Talk"));
	}
}
