package com.mirabex.tunekast3.optimization;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;

/**
 * A bitmap drawable of an image with its fully transparent margins cut off, so that images of
 * menu items with different paddings line up.
 */
public class SimpleTrimDrawable extends BitmapDrawable {

	public SimpleTrimDrawable(Context context, Bitmap bitmap) {
		// trim runs before the drawable is built, so the drawable's size is the trimmed size.
		super(context.getResources(), trim(bitmap));
	}

	/**
	 * Loads (and caches under name) the image at url with the md5, and returns it trimmed; null when
	 * it can't be loaded or decoded.
	 */
	public static SimpleTrimDrawable loadSimpleTrimDrawable(Context context, String url, String name, String md5, ImageLoader imageLoader,
			ImageDecoder imageDecoder) {
		ImageLoader.ImageLoaderResult result = imageLoader.loadImage(url, name, md5, true);
		if (result == null || !result.hasRawImage()) {
			LogFactory.get().w(SimpleTrimDrawable.class, "No image: " + name + " url: " + url);
			return null;
		}
		// Decoded as ARGB_8888 so that the alpha channel is there for trim to read.
		Bitmap bitmap = imageDecoder.decode(result.getRawImage(), false, false, Bitmap.Config.ARGB_8888);
		return bitmap == null ? null : new SimpleTrimDrawable(context, bitmap);
	}

	/** The smallest part of bitmap holding all its pixels that are not fully transparent. */
	static Bitmap trim(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One int per pixel: a 1000 x 1000 image needs 4 MB here.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// Start values are outside the image. If no visible pixel is found, right stays -1.
		int left = width, top = height, right = -1, bottom = -1;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The top byte is alpha, and >>> avoids sign extension: 0x80FF0000 >>> 24 = 0x80.
				// Only alpha 0 counts as empty.
				if ((pixels[y * width + x] >>> 24) != 0) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		// A fully transparent image, or one with no transparent margin, is returned as is without
		// copying.
		if (right < 0 || (left == 0 && top == 0 && right == width - 1 && bottom == height - 1)) {
			return bitmap;
		}
		// The bounds are inclusive: left 2 and right 5 give a width of 4.
		return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
	}
}
