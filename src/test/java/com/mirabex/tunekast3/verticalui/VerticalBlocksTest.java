package com.mirabex.tunekast3.verticalui;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;
import com.mirabex.tunekast3.device.AppTest;
import com.mirabex.tunekast3.views.AutoScrollingTextView;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The vertical blocks of the station's page master on the main screen, refreshed by polling, and
 * a tap on a block's item.
 */
public class VerticalBlocksTest extends AppTest {

	private static Path currentMaster;

	@BeforeClass
	public static void startServer() throws Exception {
		currentMaster = new File(serveCopy(), "ws/getCurrentMaster.php").toPath();
	}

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

		// the server's current master changes; the stream's next title makes the app ask again
		String json = new String(Files.readAllBytes(currentMaster), StandardCharsets.UTF_8);
		Files.write(currentMaster, json.replace("Song 1", "Song 2").replace("\"c1\"", "\"c2\"").getBytes(StandardCharsets.UTF_8));
		final AutoScrollingTextView playing = (AutoScrollingTextView) main.findViewById(R.id.text_view);
		assertTrue("the player shows the new song", until(() -> "Song 2 - Artist 1".equals(playing.getText().toString()), 30000));
		assertEquals("and so does the block", "Song 2", ((TextView) main.findViewById(R.id.current_playing_title)).getText().toString());

		device.step("click:current_playing_title");
		assertNotNull("the song's info", device.waitFor(SongInfoActivity.class, 5000));
	}
}
