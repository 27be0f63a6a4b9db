package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read once from assets/config.properties.
 */
@Singleton
public class Config {

	private final Properties properties = new Properties();

	@Inject
	public Config(Context context) {
		// A missing or unreadable file leaves properties empty: getProperty then gives null or the
		// default, and isEnabled gives false.
		try {
			InputStream in = context.getAssets().open("config.properties");
			try {
				properties.load(in);
			} finally {
				// Closed even when load throws.
				in.close();
			}
		} catch (IOException e) {
			LogFactory.get().e(Config.class, "can't load config.properties", e);
		}
	}

	/** The value of key, or null when it is not set. */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/** True only when key is set to "true" (any case). */
	public boolean isEnabled(String key) {
		return Boolean.parseBoolean(properties.getProperty(key));
	}
}
