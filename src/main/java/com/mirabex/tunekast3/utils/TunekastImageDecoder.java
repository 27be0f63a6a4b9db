package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

/**
 * Image decoder of the app: bytes that are no image give the station's "not available" image (its
 * no-cover image, else the bundled loading image) instead of nothing.
 */
@Singleton
public class TunekastImageDecoder extends ImageDecoder {

	/**
	 * Volatile so that a bitmap set by preloading is seen by decode calls on other threads.
	 */
	private volatile Bitmap notAvailableImage;

	/**
	 * Decodes the "not available" image once per station profile: the no-cover file the loader
	 * stored (SHARED_NO_COVER_FILE_NAME), else R.drawable.loading.
	 */
	public void preloadNotAvalableImage(Context context) {
		String noCoverFileName = PreferenceManager.getDefaultSharedPreferences(context).getString("SHARED_NO_COVER_FILE_NAME", "");
		// An empty name skips the file, and a file that can't be decoded also gives null, so both
		// fall back to the resource.
		Bitmap image = TextUtils.isEmpty(noCoverFileName) ? null : BitmapFactory.decodeFile(noCoverFileName);
		if (image == null) {
			image = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading);
		}
		LogFactory.get().i(TunekastImageDecoder.class, "Not available image: " + (image == null ? "none" : image.getWidth() + "x" + image.getHeight()));
		// If even the resource gives null, decode returns null for bytes that are no image.
		notAvailableImage = image;
	}

	@Override
	public Bitmap decode(byte[] data, boolean purgeable, boolean mutable, Bitmap.Config config) {
		Bitmap image = data == null ? null : super.decode(data, purgeable, mutable, config);
		if (image == null && notAvailableImage != null) {
			// Each caller gets its own copy, so the shared bitmap is never handed out. A null
			// config becomes ARGB_8888.
			image = notAvailableImage.copy(config != null ? config : Bitmap.Config.ARGB_8888, mutable);
		}
		return image;
	}
}
