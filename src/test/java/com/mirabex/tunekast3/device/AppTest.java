package com.mirabex.tunekast3.device;

import android.app.Dialog;

import com.mirabex.tunekast3.activities.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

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

	/**
	 * Starts the server on a copy of the station's data, for a test class that changes what the
	 * server answers (its own static startServer, which hides this class's); returns the copy's folder.
	 */
	protected static File serveCopy() throws Exception {
		File copy = Files.createTempDirectory("stationdata").toFile();
		Path from = new File("stubs/stationserver/data").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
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

	/** Starts the app, accepts the terms and the permission hints on screen, and waits for the main screen. */
	protected MainActivity startToMain() throws Exception {
		device = new Device().launch(3000);
		device.step("click:licence_accept");
		for (int i = 0; i < 60 && !device.isTop(MainActivity.class); i++) {
			Dialog dialog = device.showingDialog();
			if (dialog != null && device.find("OK") != null) {
				device.step("click:OK");
			} else {
				device.pump(500);
			}
		}
		MainActivity main = device.waitFor(MainActivity.class, 1000);
		assertNotNull("the main screen opens", main);
		return main;
	}

	/** Lets the app run until the condition holds, for ms at most; tells whether it held. */
	protected boolean until(BooleanSupplier condition, long ms) throws Exception {
		for (long waited = 0; waited < ms && !condition.getAsBoolean(); waited += 100) {
			device.pump(100);
		}
		return condition.getAsBoolean();
	}
}
