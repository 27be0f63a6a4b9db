/*
 * Configures an atlas cache sized to the full display width, capped at 640 pixels. No key is
 * cached, initialization is eager, no centering options apply, and the clear colour is opaque
 * black. The size is computed in preInit before the base constructor calls init, and the
 * distributor is built from it on first request.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.graphics.Color;

import com.axhive.cache.atlas.AtlasImageDistributor;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageDecoder.CenteringOptions;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.cache.atlas.SimpleRectangleImageDistributor;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.EnumSet;

@Singleton
public class OneImageAtlasCache extends TunekastAtlasCache {

    private AtlasImageDistributor imageDistributor;
    private int width;

    @Inject
    public OneImageAtlasCache(Context appContext, ImageDecoder imageDecoder, ImageLoader imageLoader) {
        super(appContext, imageDecoder, imageLoader);
    }

    @Override
    protected void preInit() {
        // Example: a 480-pixel display keeps 480, while a 1080-pixel display is capped to 640.
        width = context.getResources().getDisplayMetrics().widthPixels;
        // cap the image size
        if (width > 640) {
            width = 640;
        }
    }

    @Override
    protected boolean needCache(String imageKey) {
        return false;
    }

    @Override
    protected boolean lazyInitialization() {
        return false;
    }

    @Override
    protected EnumSet<CenteringOptions> getCenteringOptions(String imageKey) {
        // An empty set regardless of the key.
        return EnumSet.noneOf(CenteringOptions.class);
    }

    @Override
    protected Integer getClearColor() {
        return Color.argb(255, 0, 0, 0);
    }

    @Override
    public AtlasImageDistributor getImageDistributor() {
        if (imageDistributor == null) {
            // Created on the first call and reused, with the capped width for both size arguments.
            imageDistributor = new SimpleRectangleImageDistributor(1, 1, width, width);
        }
        return imageDistributor;
    }
}
