/*
 * Configures an atlas cache for the notification player image. Its size is the
 * notification_player_normal_image_size dimension resource in pixels, which getImageSize exposes
 * to callers. No key is cached, initialization is eager, no centering options apply, and the clear
 * colour is opaque black.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.graphics.Color;

import com.mirabex.tunekast3.R;
import com.axhive.cache.atlas.AtlasImageDistributor;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageDecoder.CenteringOptions;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.cache.atlas.SimpleRectangleImageDistributor;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.EnumSet;

@Singleton
public class NotificationAtlasCache extends TunekastAtlasCache {

    private AtlasImageDistributor imageDistributor;
    private int width;

    @Inject
    public NotificationAtlasCache(Context appContext, ImageDecoder imageDecoder, ImageLoader imageLoader) {

        super(appContext, imageDecoder, imageLoader);
    }

    public int getImageSize() {
        // Returns the size read in preInit. The base constructor calls preInit, so the value is
        // set once the object exists.
        return width;
    }

    @Override
    protected void preInit() {
        // getDimensionPixelSize converts the resource to whole pixels for the current screen
        // density.
        width = context.getResources().getDimensionPixelSize(R.dimen.notification_player_normal_image_size);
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
        // An empty set for every key.
        return EnumSet.noneOf(CenteringOptions.class);
    }

    @Override
    protected Integer getClearColor() {
        return Color.argb(255, 0, 0, 0);
    }

    @Override
    public AtlasImageDistributor getImageDistributor() {
        if (imageDistributor == null) {
            // Built once with the resource size for both size arguments.
            imageDistributor = new SimpleRectangleImageDistributor(1, 1, width, width);
        }
        return imageDistributor;
    }
}
