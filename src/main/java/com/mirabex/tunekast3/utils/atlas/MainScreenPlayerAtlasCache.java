/*
 * Configures an atlas cache for the main screen player image. Its size is a third of the display
 * width, capped at 640 pixels. No key is cached, initialization is lazy, and images are fitted and
 * centred over a fully transparent clear colour. The request queue limit is fixed at 15. The size
 * is computed in preInit, which the base constructor calls before init.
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
public class MainScreenPlayerAtlasCache extends TunekastAtlasCache {

    private AtlasImageDistributor imageDistributor;
    private int width;

    @Inject
    public MainScreenPlayerAtlasCache(Context appContext, ImageDecoder imageDecoder, ImageLoader imageLoader) {
        super(appContext, imageDecoder, imageLoader);
    }

    @Override
    protected void preInit() {
        // Example: a 1080-pixel-wide display gives 360, while a 2160-pixel one gives 720, which
        // the cap below lowers to 640. Integer division drops any remainder.
        width = context.getResources().getDisplayMetrics().widthPixels / 3;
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
        return true;
    }

    @Override
    protected EnumSet<CenteringOptions> getCenteringOptions(String imageKey) {
        return EnumSet.of(CenteringOptions.Fit, CenteringOptions.CenterHorizontal, CenteringOptions.CenterVertical);
    }

    @Override
    protected Integer getClearColor() {
        return Color.argb(0, 0, 0, 0);
    }

    @Override
    public AtlasImageDistributor getImageDistributor() {
        if (imageDistributor == null) {
            // Built once from the capped width and reused on later calls.
            imageDistributor = new SimpleRectangleImageDistributor(1, 1, width, width);
        }
        return imageDistributor;
    }

    @Override
    protected int getMaxRequestQueueSize() {
        // Equals the value the base class already returns.
        return 15;
    }
}
