/*
 * Works the main screen's player through clicks and notification actions on the simulated device.
 * It checks that the play and pause buttons and the playback notification agree. Playback state
 * and songs change asynchronously, so the checks poll with until and a time limit instead of
 * asserting once.
 */
package com.mirabex.tunekast3.ui;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;
import com.mirabex.tunekast3.device.AppTest;
import com.mirabex.tunekast3.views.AutoScrollingTextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's player as a person uses it: play and pause (on screen and in the playback
 * notification), mute, and the song now playing.
 */
public class MainScreenPlayerTest extends AppTest {

	/**
	 * A view counts only when it exists and is shown, which is how the play and pause buttons are
	 * told apart.
	 */
	private static boolean shown(MainActivity main, int id) {
		View view = main.findViewById(id);
		return view != null && view.isShown();
	}

	/**
	 * Reads a text from the latest notification's view, or gives null when there is no such view,
	 * so polls can run before a notification exists.
	 */
	private String notificationText(int id) {
		View view = device.notificationView(device.latestNotification());
		return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void pauseAndPlayFromTheScreenAndTheNotification() throws Exception {
		final MainActivity main = startToMain();
		assertTrue("the stream plays", until(() -> shown(main, R.id.play_button_pause), 30000));
		assertEquals("Pause", notificationText(R.id.notification_player_play_pause));

		device.step("click:play_button_pause");
		assertTrue("paused on screen", until(() -> shown(main, R.id.play_button_play), 5000));
		assertEquals("Play", notificationText(R.id.notification_player_play_pause));
		assertEquals("the song now playing", ((AutoScrollingTextView) main.findViewById(R.id.text_view)).getText().toString(),
				notificationText(R.id.notification_player_text));

		// The notify step taps the notification's play/pause control. The wait then requires both
		// the screen and the notification label to have switched back.
		device.step("notify:notification_player_play_pause");
		assertTrue("playing again", until(() -> shown(main, R.id.play_button_pause)
				&& "Pause".equals(notificationText(R.id.notification_player_play_pause)), 30000));
		assertTrue(main.getAudioServiceController().isPlayingOrBuffering());
	}

	@Test
	public void muteAndUnmuteBackToTheLevelBefore() throws Exception {
		startToMain();
		AudioManager audio = (AudioManager) device.top().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		device.step("click:mute_button_view");
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		device.step("click:mute_button_view");
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void nowPlayingFollowsTheStreamAndItsArtworkOpensTheSongsInfo() throws Exception {
		final MainActivity main = startToMain();
		final AutoScrollingTextView text = (AutoScrollingTextView) main.findViewById(R.id.text_view);
		assertTrue("a song of the stream", until(() -> text.getText().toString().matches("Song \\d - Artist \\d"), 30000));
		final String first = text.getText().toString();
		assertTrue("the stream's next song", until(() -> !first.equals(text.getText().toString())
				&& text.getText().toString().matches("Song \\d - Artist \\d"), 30000));
		// Keeps the "Song N" part of "Song N - Artist N" to check that the info screen opened from
		// the logo shows that same song.
		String song = text.getText().toString().split(" - ")[0];
		device.step("click:station_logo");
		SongInfoActivity info = device.waitFor(SongInfoActivity.class, 5000);
		assertNotNull("the song's info screen", info);
		assertTrue(song, until(() -> song.equals(((TextView) info.findViewById(R.id.song_textview)).getText().toString()), 5000));
	}
}
