package com.mirabex.tunekast3.device;

import android.app.Activity;
import android.app.Dialog;

import com.admarvel.android.ads.AdMarvelActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.utils.Config;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import roboguice.RoboGuice;

import stationserver.StationServer;

import static org.junit.Assert.assertNotNull;

/**
 * The app as a person starts it, on the station's stand-in server at the address config.properties
 * names (this machine).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * One server per test class, shared by its tests, started before them and stopped after them.
	 */
	protected static StationServer server;
	protected Device device;

	@BeforeClass
	public static void startServer() throws Exception {
		// The data folder is relative to the working directory the tests run in.
		server = new StationServer(new File("stubs/stationserver/data"));
		server.start(Device.stationPort());
	}

	@After
	public void leaveApp() throws Exception {
		// Null when the test never started the app.
		if (device != null) {
			device.shutdown();
		}
	}

	/**
	 * Starts the server on a copy of the station's data, for a test class that changes what the
	 * server answers (its own static startServer, which hides this class's); returns the copy's folder.
	 */
	protected static File serveCopy() throws Exception {
		File copy = Files.createTempDirectory("stationdata").toFile();
		Path from = new File("stubs/stationserver/data").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk gives a folder before its contents, so each folder exists before its
			// files are copied. The first path is the data folder itself, which resolves to the
			// copy's own folder.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path to = copy.toPath().resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(to);
				} else {
					Files.copy(path, to);
				}
			}
		}
		server = new StationServer(copy);
		server.start(Device.stationPort());
		return copy;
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
		startAndAccept();
		return toMain();
	}

	/** Past the permission hints and the interstitial ad the station shows at the start, to the main screen. */
	protected MainActivity toMain() throws Exception {
		waitForMainOrAd();
		// Waits up to three seconds for the interstitial, then closes it with a tap on its Ad
		// view.
		if (device.waitFor(AdMarvelActivity.class, 3000) != null) {
			device.step("click:Ad");
		}
		// Null here fails the test with the message.
		MainActivity main = device.waitFor(MainActivity.class, 1000);
		assertNotNull("the main screen opens", main);
		return main;
	}

	/** Past the permission hints, up to the main screen or the start's interstitial over it. */
	protected void waitForMainOrAd() throws Exception {
		waitPastHints(() -> device.isTop(MainActivity.class) || device.isTop(AdMarvelActivity.class));
	}

	/** Starts the app and accepts the terms on screen. */
	protected void startAndAccept() throws Exception {
		device = new Device().launch(3000);
		device.step("click:licence_accept");
	}

	/** Answers the permission hints with OK until an activity of type is on top (30 s at most). */
	protected <T extends Activity> T waitPastHints(Class<T> type) throws Exception {
		waitPastHints(() -> device.isTop(type));
		// Null when the app ended before type came on top.
		return device.hasEnded() ? null : device.waitFor(type, 1000);
	}

	/** Answers the permission hints with OK until done or the app has ended (30 s at most). */
	protected void waitPastHints(Callable<Boolean> done) throws Exception {
		// At most 60 rounds. Each round either taps OK with a step or waits 500 ms.
		for (int i = 0; i < 60 && !done.call() && !device.hasEnded(); i++) {
			Dialog dialog = device.showingDialog();
			// Only a showing dialog with an OK is answered; any other dialog is waited out.
			if (dialog != null && device.find("OK") != null) {
				device.step("click:OK");
			} else {
				device.pump(500);
			}
		}
	}

	/** Sets what the app's Config reads from config.properties, for this test's app only. */
	protected static void config(String key, String value) throws Exception {
		// Config's private properties field, in the instance the app's injector holds. Robolectric
		// gives each test a new application, so the change lasts for this test only.
		Config config = RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(Config.class);
		Field properties = Config.class.getDeclaredField("properties");
		properties.setAccessible(true);
		((Properties) properties.get(config)).setProperty(key, value);
	}

	/** Lets the app run until the condition holds, for ms at most; tells whether it held. */
	protected boolean until(BooleanSupplier condition, long ms) throws Exception {
		// Polls every 100 ms. The final check means a condition met on the last pump still counts.
		for (long waited = 0; waited < ms && !condition.getAsBoolean(); waited += 100) {
			device.pump(100);
		}
		return condition.getAsBoolean();
	}
}
