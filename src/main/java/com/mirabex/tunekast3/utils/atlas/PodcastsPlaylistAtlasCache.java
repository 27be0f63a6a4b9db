/*
 * Configures an atlas cache for playlist images, sized by UiCalculations.getMediumImagesSize. No
 * key is cached, initialization is lazy, and images are fitted and centred on both axes over a
 * fully transparent clear colour. The distributor is built once with 3 and 5 as its first
 * arguments, and the request queue limit is 15. The size is set in preInit, which the base
 * constructor runs before init.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.graphics.Color;

import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasImageDistributor;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageDecoder.CenteringOptions;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.cache.atlas.SimpleRectangleImageDistributor;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.EnumSet;

@Singleton
public class PodcastsPlaylistAtlasCache extends TunekastAtlasCache {

    private AtlasImageDistributor imageDistributor;
    /**
     * Assigned during the base constructor through preInit. It has no initializer, so the
     * assignment is not overwritten afterwards.
     */
    private int width;

    @Inject
    public PodcastsPlaylistAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {

        super(context, imageDecoder, imageLoader);
    }

    @Override
    protected void preInit() {
        width = UiCalculations.getMediumImagesSize(context);
    }

    @Override
    protected boolean needCache(String imageKey) {
        return false;
    }

    @Override
    protected boolean lazyInitialization() {
        return true;
    }

    @Override
    protected EnumSet<CenteringOptions> getCenteringOptions(String imageKey) {
        return EnumSet.of(CenteringOptions.Fit, CenteringOptions.CenterHorizontal, CenteringOptions.CenterVertical);
    }

    @Override
    protected Integer getClearColor() {
        // All four channels are zero, so cleared areas are fully transparent.
        return Color.argb(0, 0, 0, 0);
    }

    @Override
    public AtlasImageDistributor getImageDistributor() {
        if (imageDistributor == null) {
            // Created on the first call and reused, passing the medium size for both size
            // arguments.
            imageDistributor = new SimpleRectangleImageDistributor(3, 5, width, width);
        }
        return imageDistributor;
    }

    @Override
    protected int getMaxRequestQueueSize() {
        // Same as the base class value.
        return 15;
    }
}
