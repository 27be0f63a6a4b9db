/*
 * Runs the app end to end on AppTest's simulated device and checks the start interstitial, the
 * main screen's banner, and ad sync driven by the stream's metadata. The AdMarvel classes used
 * here answer requests through posts to the main looper, so after each action the tests pump the
 * device for a while before asserting. Metadata titles reach the app as the same local broadcast
 * MediaPlayerService sends, and AdSyncController reads an ad id from them.
 */
package com.mirabex.tunekast3.utils.ads;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.device.AppTest;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.PageMaster;

import org.junit.Test;

import java.lang.reflect.Field;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Ads from the start, on the stand-in ad SDKs and the station server's ad data: the start's
 * interstitial, the main screen's banner, and ad sync from the stream's metadata.
 */
public class AdsTest extends AppTest {

	@Test
	public void interstitialShowsAtTheStartAndTheAppGoesOnAfterItCloses() throws Exception {
		startAndAccept();
		waitForMainOrAd();
		assertNotNull("the interstitial shows", device.waitFor(AdMarvelActivity.class, 5000));
		// Reads back the interstitial data that InterstitialController saved in its preferences;
		// its site id must match the one in the server's current master.
		AdInterstitialData data = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(InterstitialController.class).prefs().loadAdInterstitialData();
		assertEquals("the server's current master sets the interstitial", "site-interstitial", data.getSiteId());
		// Tapping the "Ad" placeholder closes AdMarvelActivity, which reports the close to the
		// interstitial's listener.
		device.step("click:Ad");
		assertNotNull("the main screen is back", device.waitFor(MainActivity.class, 2000));
	}

	@Test
	public void bannerShowsRequestsTheSyncedOneOnAdMetadataAndHidesOnAFailure() throws Exception {
		MainActivity main = startToMain();
		ViewGroup container = (ViewGroup) main.findViewById(R.id.admarvel_view_layout);
		AdMarvelView banner = null;
		// Waits up to 20 × 500 ms = 10 s. The banner is searched for again on every pass because
		// it may be added to the container late and filled later still.
		for (int i = 0; i < 20 && (banner == null || banner.getChildCount() == 0); i++) {
			device.pump(500);
			banner = find(container, AdMarvelView.class);
		}
		assertNotNull("the banner is in its container", banner);
		assertTrue("the banner shows the placeholder", banner.getChildCount() > 0 && container.getVisibility() == View.VISIBLE);

		AdSyncController adSync = RoboGuice.getInjector(main).getInstance(AdSyncController.class);
		String before = adSync.getAdSync();
		// A title without an "ak=" token leaves the synced id unchanged. With the token, the id is
		// read whether it comes before or after the dash, e.g. "Sponsor - ak=standin42" gives
		// "standin42".
		metadata("Artist 2 - Song 2");
		assertEquals("a song is no ad sync", before, adSync.getAdSync());
		metadata("Sponsor - ak=standin42");
		assertEquals("the ad's id after the dash", "standin42", adSync.getAdSync());
		metadata("ak=standin43 - Sponsor");
		assertEquals("the ad's id", "standin43", adSync.getAdSync());
		// Clearing the placeholder means a child present after the pump must come from a request
		// made after the sync.
		banner.removeAllViews();
		device.pump(4000);
		assertTrue("the synced banner is requested and shown", banner.getChildCount() > 0);

		// pageMaster is private in MainActivity, so it is reached by reflection. Its blank site id
		// makes the next banner request fail for a missing site id.
		Field field = MainActivity.class.getDeclaredField("pageMaster");
		field.setAccessible(true);
		PageMaster pageMaster = (PageMaster) field.get(main);
		pageMaster.setAdSiteId("");
		metadata("ak=standin44 - Sponsor");
		device.pump(4000);
		assertEquals("a failed request hides the banner", View.GONE, container.getVisibility());
		// Each step uses a new ak id, and each expects a new request.
		pageMaster.setAdSiteId("site-main");
		metadata("ak=standin45 - Sponsor");
		device.pump(4000);
		assertEquals("the next request shows it again", View.VISIBLE, container.getVisibility());
	}

	/**
	 * Sends the title as MediaPlayerService's metadata broadcast.
	 * LocalBroadcastManager.sendBroadcast delivers through a main-thread handler, so the 200 ms
	 * pump is what lets the receivers run.
	 */
	private void metadata(String title) throws Exception {
		Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED).putExtra(MediaPlayerService.METADATA, title);
		LocalBroadcastManager.getInstance(device.top()).sendBroadcast(intent);
		device.pump(200);
	}

	/**
	 * Depth-first, pre-order search that includes the root view itself. It returns the first view
	 * of the given type or null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
