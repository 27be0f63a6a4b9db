/*
 * Checks that a buffering mode chosen on the settings screen reaches MediaPreferences and is kept.
 * Tapping radio buttons one and three makes only the last one checked. Both buffer values the
 * player reads then equal entry 2 of their resource arrays, the third choice. Reopening settings
 * from the main screen shows that choice still checked.
 */
package com.mirabex.tunekast3.activities;

import android.widget.RadioButton;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.preferences.MediaPreferences;

import org.junit.Test;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings from the menu: the buffering mode is kept, shown again, and is what the player reads. */
public class SettingsScreenTest extends MenuScreenTest {

	@Test
	public void theChosenBufferingModeIsKeptForThePlayer() throws Exception {
		SettingsActivity settings = openFromMenu("Settings", SettingsActivity.class);
		device.step("click:radioButton1");
		assertTrue("Small shows checked when tapped", radio(settings, R.id.radioButton1).isChecked());
		device.step("click:radioButton3");
		assertTrue("Large shows checked when tapped", radio(settings, R.id.radioButton3).isChecked());
		assertFalse("Small no longer checked", radio(settings, R.id.radioButton1).isChecked());
		// The preferences come from the settings screen's injector, the same source the player
		// reads.
		MediaPreferences player = RoboGuice.getInjector(settings).getInstance(MediaPreferences.class);
		assertEquals(settings.getResources().getStringArray(R.array.total_buffer_size_values)[2],
				String.valueOf(player.getPrefTotalBufferSize()));
		assertEquals(settings.getResources().getStringArray(R.array.buffer_start_play_values)[2],
				String.valueOf(player.getPrefBufferStartPlay()));

		device.step("back");
		device.waitFor(MainActivity.class, 5000);
		// A fresh settings screen must restore the choice from what was stored, not from the
		// previous screen's views.
		settings = openFromMenu("Settings", SettingsActivity.class);
		assertTrue(radio(settings, R.id.radioButton3).isChecked());
	}

	private static RadioButton radio(SettingsActivity settings, int id) {
		return (RadioButton) settings.findViewById(id);
	}
}
