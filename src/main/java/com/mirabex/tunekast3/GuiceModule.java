package com.mirabex.tunekast3;

import com.google.inject.AbstractModule;
import com.mirabex.media.IMediaNotifications;
import com.mirabex.media.IMediaPreferences;
import com.mirabex.tunekast3.utils.MediaNotifications;
import com.mirabex.tunekast3.utils.preferences.MediaPreferences;

/**
 * The app's own RoboGuice bindings, named in the string array roboguice_modules (res/values/arrays.xml).
 */
public class GuiceModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(IMediaPreferences.class).to(MediaPreferences.class);
		bind(IMediaNotifications.class).to(MediaNotifications.class);
	}
}
