/*
 * Checks that the main screen's recycler lists exactly the expected kinds of block from the page
 * master. It then waits for the player's title to change through polling, checks that the
 * current-playing block follows, and finally taps that block to open the song's info.
 */
package com.mirabex.tunekast3.verticalui;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;
import com.mirabex.tunekast3.device.AppTest;
import com.mirabex.tunekast3.views.AutoScrollingTextView;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The vertical blocks of the station's page master on the main screen, refreshed by polling, and
 * a tap on a block's item.
 */
public class VerticalBlocksTest extends AppTest {

	/**
	 * Collects each line's controller class name into a set, so order and repeats do not matter,
	 * while a missing or extra kind of block breaks the equality. The cast fails if the adapter is
	 * of another type.
	 */
	private static Set<String> blockControllers(RecyclerView list) {
		Set<String> names = new HashSet<>();
		for (VerticalUiLine line : ((MainScreenRecyclerAdapter) list.getAdapter()).getAllLines()) {
			names.add(line.getController().getClass().getSimpleName());
		}
		return names;
	}

	@Test
	public void blocksOfThePageMasterRefreshedByPollingAndTapped() throws Exception {
		final MainActivity main = startToMain();
		final RecyclerView list = (RecyclerView) main.findViewById(R.id.verticalRecycler);
		final Set<String> expected = new HashSet<>(Arrays.asList("CurrentPlayingBlockController", "PlaylistBlockController",
				"TextRssBlockController", "PodcastBlockController", "AdBlockController", "CarouselBlockController",
				"WebViewBlockController", "FakeBlockController"));
		assertTrue("each block of the page master", until(() -> blockControllers(list).equals(expected), 20000));

		// the stream's next title makes the app ask again
		final AutoScrollingTextView playing = (AutoScrollingTextView) main.findViewById(R.id.text_view);
		// The pattern matches, for example, "Song 3 - Artist".
		assertTrue("a song plays", until(() -> playing.getText().toString().matches("Song \\d - .*"), 30000));
		final String first = playing.getText().toString();
		assertTrue("the player shows the next song", until(() -> !first.equals(playing.getText().toString()), 30000));
		// The block shows the title part, so the player's text must start with it plus " - ", e.g.
		// block "Song 4" with player "Song 4 - …".
		assertTrue("and so does the block", until(() -> playing.getText().toString()
				.startsWith(((TextView) main.findViewById(R.id.current_playing_title)).getText() + " - "), 5000));

		device.step("click:current_playing_title");
		assertNotNull("the song's info", device.waitFor(SongInfoActivity.class, 5000));
	}
}
