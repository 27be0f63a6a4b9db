/*
 * Configures an atlas cache for menu images, sized by UiCalculations.getMenuImagesSize. Every key
 * is cached, initialization is eager, and images are cropped over an opaque black clear colour.
 * Bitmaps are stored as ARGB_4444. The distributor is built once from that size with 18 and 3 as
 * its first arguments. The request queue limit is scaled up from the base value.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.graphics.Bitmap;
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
public class MenuAtlasCache extends TunekastAtlasCache {

    private AtlasImageDistributor imageDistributor;
    /**
     * Set in preInit, which runs inside the base constructor. It has no initializer, so the value
     * survives subclass field initialization.
     */
    private int width;

    @Inject
    public MenuAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {

        super(context, imageDecoder, imageLoader);
    }

    @Override
    protected void preInit() {
        width = UiCalculations.getMenuImagesSize(context);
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
        return EnumSet.of(CenteringOptions.Crop);
    }

    @Override
    protected Integer getClearColor() {
        return Color.argb(255, 0, 0, 0);
    }

    @Override
    protected Bitmap.Config getBitmapFormat() {
        // ARGB_4444 stores 2 bytes per pixel, half of ARGB_8888, at the cost of colour depth.
        return Bitmap.Config.ARGB_4444;
    }

    @Override
    public AtlasImageDistributor getImageDistributor() {
        if (imageDistributor == null) {
            imageDistributor = new SimpleRectangleImageDistributor(18, 3, width, width);
        }
        return imageDistributor;
    }

    @Override
    protected int getMaxRequestQueueSize() {
        // With the base value of 15: 15 * 18 = 270, then 270 / 5 = 54. Multiplying first leaves
        // integer truncation to the last step.
        return super.getMaxRequestQueueSize() * 18 / 5;
    }
}
