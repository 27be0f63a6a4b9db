/*
 * On the app's second start, expects the station's pre-roll video to show through AdMarvelActivity
 * before the live stream. It checks that no stream plays while the video is up and that the stream
 * starts within about 10 s after the video is closed.
 */
package com.mirabex.tunekast3.utils.ads;

import com.admarvel.android.ads.AdMarvelActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.device.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The station's pre-roll video (the profile's video ad, shown through the ad SDK's interstitial)
 * at a start after the first, before the live stream.
 */
public class PreRollTest extends AppTest {

	@Test
	public void videoPreRollAtTheNextStartPlaysBeforeTheStream() throws Exception {
		MainActivity first = startToMain();
		// Taken once from the application's injector and checked across both starts.
		AudioServiceController audio = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AudioServiceController.class);
		first.finish();
		device.pump(2000);
		startAndAccept();
		waitForMainOrAd();
		assertNotNull("the pre-roll video shows", device.waitFor(AdMarvelActivity.class, 5000));
		// Holds the video for 3 s so that a stream starting late under it is also caught.
		device.pump(3000);
		assertFalse("no stream under the video", audio.isRadioPlaying());
		device.step("click:Ad");
		assertNotNull(device.waitFor(MainActivity.class, 2000));
		// Up to 20 × 500 ms = 10 s for playback to begin.
		for (int i = 0; i < 20 && !audio.isRadioPlaying(); i++) {
			device.pump(500);
		}
		assertTrue("the stream starts after the video", audio.isRadioPlaying());
	}
}
