package launcher;

import com.mirabex.tunekast3.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stationserver.StationServer;

/**
 * The program's start (README: Start): the station's stand-in server on this machine, then the app
 * from its launcher activity on the device (Device does the device's part, no more), then the
 * person's steps from -Dsteps, ';' apart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void run() throws Exception {
		StationServer server = new StationServer(new File("stubs/stationserver/data"));
		// The server is started before the app is launched, so the station port already answers
		// when the app first calls it.
		server.start(Device.stationPort());
		try {
			Device device = new Device().launch(3000);
			// An unset or empty -Dsteps gives one empty entry. That entry, like blanks from ";;"
			// or a trailing ';', is skipped below.
			for (String step : System.getProperty("steps", "").split(";")) {
				if (step.trim().isEmpty()) {
					continue;
				}
				if (device.hasEnded()) {
					System.out.println("[launcher] the app has ended; not done: " + step.trim());
					break;
				}
				device.step(step.trim());
			}
		} finally {
			// The server is stopped even when launch or a step throws.
			server.stop();
		}
	}
}
