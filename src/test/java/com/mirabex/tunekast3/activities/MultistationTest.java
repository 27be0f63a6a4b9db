package com.mirabex.tunekast3.activities;

import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.device.AppTest;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * A multistation app's start: the station list from the server, a station picked, its profile and
 * the main screen; the station is remembered for the next start.
 */
public class MultistationTest extends AppTest {

	@Test
	public void aPickedStationOpensAndIsRemembered() throws Exception {
		config("multistation", "1");
		startAndAccept();
		assertNotNull(waitPastHints(MultistationActivity.class));
		device.step("click:Stand-in Talk");

		MainActivity main = toMain();
		assertNotNull(main);
		assertEquals("Stand-in Talk", ((TextView) main.findViewById(R.id.station_title)).getText().toString());
		StorageDAO storage = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(StorageDAO.class);
		assertEquals("1002", storage.restoreData(MultistationMaster.class).getLastPlayedStationId());
	}
}
