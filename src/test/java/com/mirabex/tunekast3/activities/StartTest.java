package com.mirabex.tunekast3.activities;

import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.device.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The start: terms accepted on screen, the station profile from the server, the main screen with
 * the station's name.
 */
public class StartTest extends AppTest {

	@Test
	public void startOpensTheMainScreenWithTheStation() throws Exception {
		MainActivity main = startToMain();
		assertEquals("Stand-in FM", ((TextView) main.findViewById(R.id.station_title)).getText().toString());
	}
}
