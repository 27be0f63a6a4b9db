package com.mirabex.tunekast3.device;

import android.app.Dialog;

import com.admarvel.android.ads.AdMarvelActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import roboguice.RoboGuice;

import stationserver.StationServer;

import static org.junit.Assert.assertNotNull;

/**
 * The app as a person starts it, on the station's stand-in server at the address config.properties
 * names (this machine).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static StationServer server;
	protected Device device;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StationServer(new File("stubs/stationserver/data"));
		server.start(Device.stationPort());
	}

	@After
	public void closeApp() throws Exception {
		if (device != null) {
			// the app's own stop, so its stream ends before the next test's app starts
			RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AudioServiceController.class).stopAnyAudio();
			device.pump(1500);
			device.close();
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Starts the app, accepts the terms and the permission hints on screen, waits for the main
	 * screen and taps away the interstitial ad the station shows at the start.
	 */
	protected MainActivity startToMain() throws Exception {
		startToMainWithAd();
		if (device.waitFor(AdMarvelActivity.class, 3000) != null) {
			device.step("click:Ad");
		}
		MainActivity main = device.waitFor(MainActivity.class, 1000);
		assertNotNull("the main screen opens", main);
		return main;
	}

	/** As startToMain, up to the main screen or the start's interstitial over it. */
	protected void startToMainWithAd() throws Exception {
		device = new Device().launch(3000);
		device.step("click:licence_accept");
		for (int i = 0; i < 60 && !device.isTop(MainActivity.class) && !device.isTop(AdMarvelActivity.class); i++) {
			Dialog dialog = device.showingDialog();
			if (dialog != null && device.find("OK") != null) {
				device.step("click:OK");
			} else {
				device.pump(500);
			}
		}
	}
}
