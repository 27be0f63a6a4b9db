/*
 * Checks that a key present in the app's settings, sampleRate, has a value, and that an absent key
 * reads as null and as not enabled.
 */
package com.mirabex.tunekast3.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Config reads the app's assets/config.properties.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ConfigTest {

	@Test
	public void readsTheAppSettings() {
		// The Robolectric application gives Config access to the app's assets.
		Config config = new Config(RuntimeEnvironment.getApplication());
		assertNotNull(config.getProperty("sampleRate"));
		assertNull(config.getProperty("noSuchKey"));
		// an optional module without its key stays off
		assertFalse(config.isEnabled("noSuchKey"));
	}
}
