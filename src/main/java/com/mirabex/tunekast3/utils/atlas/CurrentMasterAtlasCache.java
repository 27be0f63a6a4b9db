/*
 * Configures an atlas cache for large images. The base constructor calls preInit before init, and
 * preInit takes the size from UiCalculations.getLargeImagesSize. Every key is cached,
 * initialization is not lazy, and images are fitted and centred on both axes over an opaque white
 * clear colour.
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
public class CurrentMasterAtlasCache extends TunekastAtlasCache {

    private AtlasImageDistributor imageDistributor;
    /**
     * Written by preInit during the base constructor. It has no initializer, so Java's field
     * initialization after super() does not reset it.
     */
    private int width;

    @Inject
    public CurrentMasterAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {

        super(context, imageDecoder, imageLoader);
    }

    @Override
    protected void preInit() {
        width = UiCalculations.getLargeImagesSize(context);
    }

    @Override
    protected boolean needCache(String imageKey) {
        return true;
    }

    @Override
    protected boolean lazyInitialization() {
        return false;
    }

    @Override
    protected EnumSet<CenteringOptions> getCenteringOptions(String imageKey) {
        return EnumSet.of(CenteringOptions.Fit, CenteringOptions.CenterHorizontal, CenteringOptions.CenterVertical);
    }

    @Override
    protected Integer getClearColor() {
        return Color.argb(255, 255, 255, 255);
    }

    @Override
    public AtlasImageDistributor getImageDistributor() {
        if (imageDistributor == null) {
            // Created on the first call and reused afterwards, passing width for both size
            // arguments.
            imageDistributor = new SimpleRectangleImageDistributor(1, 6, width, width);
        }
        return imageDistributor;
    }
}
