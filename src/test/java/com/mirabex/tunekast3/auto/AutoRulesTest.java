/*
 * Robolectric tests of three rules behind the car's screens. The first covers how podcast and
 * episode ids are read back out of media ids. The second checks that a car menu written to temp
 * storage reaches the files when Application.onCreate runs. The third covers how each audio
 * service state maps to a PlaybackStateCompat state, its allowed actions and a UI action code.
 */
package com.mirabex.tunekast3.auto;

import android.support.v4.media.session.PlaybackStateCompat;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.auto.controllers.PodcastsMediaItemController;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The rules the car's menus and screens rest on: the media-id tree, the car menu kept from an
 * earlier version, and the audio state shown to the car.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoRulesTest {

	@Test
	public void episodeAndPodcastIdsAreReadBackFromTheirMediaIds() {
		// An episode id has the form podcast_episode-PODCAST:EPISODE and a podcast folder has the
		// form podcast-ID; any part that is absent reads back as null.
		assertEquals("p1", PodcastsMediaItemController.extractPodcastId("podcast_episode-p1:p1e2"));
		assertEquals("p1e2", PodcastsMediaItemController.extractEpisodeId("podcast_episode-p1:p1e2"));
		assertEquals("p1", PodcastsMediaItemController.extractMultistationId("podcast-p1"));
		assertNull(PodcastsMediaItemController.extractPodcastId("podcast-p1"));
		assertNull(PodcastsMediaItemController.extractEpisodeId("podcast"));
		assertNull(PodcastsMediaItemController.extractMultistationId("podcast"));
	}

	@Test
	public void theCarMenuKeptByAnEarlierVersionIsMovedToFilesAtStartAndReadBackWhole() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		StorageDAO storage = RoboGuice.getBaseApplicationInjector(app).getInstance(StorageDAO.class);
		MediaMenuItem root = new MediaMenuItem();
		root.id = "root";
		MediaMenuItem stream = new MediaMenuItem();
		stream.id = "stream";
		stream.title = "Stand-in FM";
		stream.iconUrl = "http://127.0.0.1/img/station/station1.png";
		root.children.add(stream);
		// The menu is written only with the temp call, and the read below goes to files, so the
		// value can only get there through the onCreate rerun.
		storage.backupSerializableToTemp("AUTO_MENU_STORAGE", root);

		app.onCreate();

		MediaMenuItem read = storage.restoreSerialazableFromFiles("AUTO_MENU_STORAGE");
		assertEquals("root", read.id);
		assertEquals(1, read.children.size());
		assertEquals("Stand-in FM", read.children.get(0).title);
		assertEquals("http://127.0.0.1/img/station/station1.png", read.children.get(0).iconUrl);
	}

	@Test
	public void theAudioStateIsShownToTheCarWithTheActionsItAllows() {
		// Checked index by index. For example, state 1 shows as PLAYING with stop or pause allowed
		// and UI action 10. States 0 and 4 both show as STOPPED but allow different actions.
		int[] states = {0, 1, 2, 3, 4};
		int[] shown = {PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_PLAYING,
				PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_STOPPED};
		long pauseOrStop = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
		long[] actions = {PlaybackStateCompat.ACTION_PLAY, pauseOrStop, pauseOrStop, PlaybackStateCompat.ACTION_PLAY,
				PlaybackStateCompat.ACTION_STOP};
		int[] uiActions = {30, 10, 50, 20, 10};
		for (int i = 0; i < states.length; i++) {
			assertEquals(shown[i], AutoUiController.audioServiceStateToPlayBackState(states[i]));
			assertEquals(actions[i], AutoUiController.audioServiceStateToPlayBackActions(states[i]));
			assertEquals(uiActions[i], AutoUiController.audioServiceStateToUiAction(states[i]));
		}
	}
}
