package com.mirabex.tunekast3;

import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.mirabex.media.IMediaNotifications;
import com.mirabex.media.IMediaPreferences;
import com.mirabex.tunekast3.location.GoogleLocationProvider;
import com.mirabex.tunekast3.utils.MediaNotifications;
import com.mirabex.tunekast3.utils.TunekastImageDecoder;
import com.mirabex.tunekast3.utils.atlas.CurrentMasterAtlasCache;
import com.mirabex.tunekast3.utils.atlas.OneImageAtlasCache;
import com.mirabex.tunekast3.utils.atlas.PodcastsPlaylistAtlasCache;
import com.mirabex.tunekast3.utils.preferences.MediaPreferences;

/**
 * The app's own RoboGuice bindings, named in the string array roboguice_modules (res/values/arrays.xml).
 */
public class GuiceModule extends AbstractModule {

	@Override
	protected void configure() {
		// Interfaces of the media library get the app's own implementations.
		bind(IMediaPreferences.class).to(MediaPreferences.class);
		bind(IMediaNotifications.class).to(MediaNotifications.class);

		// One image downloader (one thread pool, one file cache) and one decoder for the app.
		bind(ImageLoader.class).in(Singleton.class);
		// No scope here, so each injection gets a new decoder unless the class sets its own scope.
		bind(ImageDecoder.class).to(TunekastImageDecoder.class);

		// The image atlases the screens ask for by name: large square current-master cells, podcast
		// playlist cells, and the screen-wide title images.
		bind(AtlasCache.class).annotatedWith(Names.named("current_master")).to(CurrentMasterAtlasCache.class);
		bind(AtlasCache.class).annotatedWith(Names.named("podcasts_playlist")).to(PodcastsPlaylistAtlasCache.class);
		bind(AtlasCache.class).annotatedWith(Names.named("titles")).to(OneImageAtlasCache.class);

		// LocationProvider and the location updates service share the one fused-location client.
		bind(GoogleLocationProvider.class).in(Singleton.class);
	}
}
