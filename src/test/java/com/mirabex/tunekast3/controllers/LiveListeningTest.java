package com.mirabex.tunekast3.controllers;

import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelActivity;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.device.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Listening live as the main screen starts it: the breaking news not yet heard, then the audio ad
 * before the stream, then the live stream with its now-playing text, shown once the start's
 * interstitial that covered all that is closed; stopped and started again, the news already heard
 * is not played again, and the stream plays on with no buffering again.
 */
public class LiveListeningTest extends AppTest {

	/** The media contexts the player goes through while playing, for ms at most, until the live stream (0). */
	private List<Integer> playedUntilLive(AudioServiceController controller, long ms) throws Exception {
		List<Integer> played = new ArrayList<>();
		// Stops once the live stream (0) has been reached and is playing, or after ms. Polls every
		// 250 ms.
		for (long waited = 0; waited < ms && !(played.contains(0) && controller.isPlaying()); waited += 250) {
			device.pump(250);
			int context = controller.getMediaServiceFacade().getContext();
			// A context is recorded only while playing or buffering, and only when it differs from
			// the last one recorded. 4, 4, 2, 0, 0 gives [4, 2, 0].
			if (controller.isPlayingOrBuffering() && (played.isEmpty() || played.get(played.size() - 1) != context)) {
				played.add(context);
			}
		}
		return played;
	}

	@Test
	public void newsThenAdThenTheLiveStream() throws Exception {
		startAndAccept();
		waitForMainOrAd();
		// The app's AudioServiceController, the first object its ObjectManager holds.
		AudioServiceController controller = (AudioServiceController) RoboGuice.getInjector(RuntimeEnvironment.getApplication())
				.getInstance(ObjectManager.class).get(0);

		// 4: breaking news, 2: the audio ad before the stream, 0: the live stream, while the start's
		// interstitial covers the main screen; closed then, the main screen shows the stream's title
		assertEquals(Arrays.asList(4, 2, 0), playedUntilLive(controller, 40000));
		// The audio has reached the live stream while the start's interstitial is still on top.
		assertTrue("the interstitial is still up", device.isTop(AdMarvelActivity.class));
		MainActivity main = toMain();
		device.pump(3000);
		assertTrue(((TextView) main.findViewById(R.id.current_playing_title)).getText().toString().startsWith("Song "));

		device.step("click:play_button_pause");
		assertFalse(controller.isPlayingOrBuffering());
		device.step("click:play_button_play");
		// Played again, only the live stream plays: the news already heard and the ad are not
		// repeated.
		assertEquals(Arrays.asList(0), playedUntilLive(controller, 20000));

		// the stream plays on as the speaker plays it, with no buffering again: car mode shows the player's state
		device.auto("now");
		TextView state = (TextView) main.findViewById(R.id.car_mode_state_text);
		// Checked every 250 ms for 15 s; any other state fails and names the moment.
		for (int ms = 0; ms < 15000; ms += 250) {
			device.pump(250);
			assertEquals("after " + ms + " ms", main.getString(R.string.car_mode_state_playing), state.getText().toString());
		}
	}
}
