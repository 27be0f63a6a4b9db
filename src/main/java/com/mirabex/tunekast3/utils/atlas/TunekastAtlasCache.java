/*
 * Base for the app's atlas caches. The constructor stores the context, calls the subclass hook
 * preInit, then calls init with the loader and decoder, so subclasses compute their sizes first.
 * It supplies shared defaults: ARGB_4444 empty bitmaps, a request queue limit of 15 and a thread
 * pool size of 5. It also draws the placeholder image, taken from a file named in default shared
 * preferences or else the bundled loading drawable. When the file is used, its MD5 from
 * preferences is recorded back.
 */
package com.mirabex.tunekast3.utils.atlas;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class TunekastAtlasCache extends AtlasCache {

    protected Context context;


    public TunekastAtlasCache(Context context, ImageDecoder imageDecoder, ImageLoader imageLoader) {

        // Set before preInit because subclasses read context there.
        this.context = context;
        // Runs inside the superclass constructor, before subclass field initializers. Subclass
        // fields written here must have no initializer, or they would be reset afterwards.
        preInit();

        init(imageLoader, imageDecoder);
    }

    protected abstract void preInit();

    @Override
    protected Bitmap.Config getEmptyBitmapFormat() {
        return Bitmap.Config.ARGB_4444;
    }

    @Override
    protected void drawLoadingImage(Canvas canvas, Rect destRect) {

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String noCoverFileName = defaultSharedPreferences.getString("SHARED_NO_COVER_FILE_NAME", "");
        String noCoverMD5 = defaultSharedPreferences.getString("SHARED_NO_COVER_FILE_MD5", "");
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        // Cleared first, so the used-MD5 key is only set again when this draw actually uses the
        // file. The editor is committed in the finally block.
        editor.remove("SHARED_NO_COVER_USED_MD5");

        InputStream loadingImageStream;
        if (TextUtils.isEmpty(noCoverFileName)) {
            loadingImageStream = context.getResources().openRawResource(R.drawable.loading);
            noCoverMD5 = ""; // disable caching of raw resource
        }
        else {
            // Any failure to open the file, such as a missing path, falls back to the bundled
            // drawable.
            try {
                loadingImageStream = new FileInputStream(noCoverFileName);
            }
            catch(Exception e) {
                loadingImageStream = context.getResources().openRawResource(R.drawable.loading);
                noCoverMD5 = ""; // disable caching of raw resource
            }
        }

        try {
            Bitmap bm = BitmapFactory.decodeStream(loadingImageStream);
            // A file that opens but does not decode gives null. The stream is closed and decoding
            // is retried with the bundled drawable, which also disables recording the MD5.
            if (bm == null) {
                try {
                    loadingImageStream.close();
                }
                catch (IOException e) {
                    LogFactory.get().w(TunekastAtlasCache.class, "Can't close stream", e);
                }
                loadingImageStream = context.getResources().openRawResource(R.drawable.loading);
                noCoverMD5 = ""; // disable caching of raw resource
                bm = BitmapFactory.decodeStream(loadingImageStream);
            }
            // The source rectangle covers the whole bitmap, so drawBitmap scales all of it into
            // destRect.
            Rect srcRect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
            canvas.drawBitmap(bm, srcRect, destRect, null);
            // The pixels are already drawn into the canvas, so the decoded bitmap is released at
            // once.
            bm.recycle();

            // if loaded not from raw resource
            if (!TextUtils.isEmpty(noCoverMD5)) {
                editor.putString("SHARED_NO_COVER_USED_MD5", noCoverMD5);
            }

            System.gc();
        }
        finally {
            try {
                // Closes whichever stream is current, including the fallback one.
                loadingImageStream.close();
            }
            catch (IOException e) {
                LogFactory.get().w(TunekastAtlasCache.class, "Can't close stream", e);
            }
            // Commits the removal and any new MD5 even when drawing threw.
            editor.commit();
        }
    }

    @Override
    protected int getMaxRequestQueueSize() {
        return 15;
    }

    @Override
    protected int getThreadPoolSize() {
        return 5;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    /**
     * Returns the largest value, floored at 0: (3, 7, 5) gives 7, while no arguments or only
     * negative ones give 0.
     */
    protected int getMaxValue(int... values) {
        int max = 0;

        for (int i = 0; i < values.length; i++) {
            if (values[i] > max) {
                max = values[i];
            }
        }

        return max;
    }

}
