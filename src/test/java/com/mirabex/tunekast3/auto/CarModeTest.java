/*
 * Starts the app to its main screen and connects the car through Device, which broadcasts
 * media_connected. It then checks that car mode shows and that its exit button takes it away.
 */
package com.mirabex.tunekast3.auto;

import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.device.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Car mode on the phone: Android Auto's connection turns the main screen to CarModePlayer.
 */
public class CarModeTest extends AppTest {

	@Test
	public void theMainScreenTurnsToCarModeWhenTheCarConnectsAndBackOnExit() throws Exception {
		MainActivity main = startToMain();
		device.auto("now");
		View exit = main.findViewById(R.id.car_mode_exit_button);
		assertNotNull("car mode shows", exit);
		assertTrue(exit.isShown() && main.isCarModeShown());
		assertTrue(main.findViewById(R.id.car_mode_state_text).isShown());
		device.step("click:car_mode_exit_button");
		assertFalse(main.isCarModeShown());
		// Leaving car mode takes its views out of the hierarchy, not just out of sight.
		assertEquals(null, main.findViewById(R.id.car_mode_exit_button));
	}
}
