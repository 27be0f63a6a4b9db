// Small replacement of the maker's utility library: decodes image bytes and places images in a rectangle.
package com.axhive.cache.atlas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.EnumSet;

public class ImageDecoder {

	/**
	 * How an image is placed in its rectangle. Fit scales it to lie wholly inside, Crop to cover it
	 * (centred, the overflow cut off); CenterHorizontal/CenterVertical centre a fitted image on that
	 * axis (else it keeps to the left/top). With neither Fit nor Crop the image is stretched to the
	 * rectangle.
	 */
	public enum CenteringOptions {
		Fit, CenterHorizontal, CenterVertical, Crop
	}

	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/** The bytes decoded, or null when they are no image. */
	@SuppressWarnings("deprecation")
	public Bitmap decode(byte[] data, boolean purgeable, boolean mutable, Bitmap.Config config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = purgeable;
		options.inMutable = mutable;
		options.inPreferredConfig = config;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** Draws image into dest on canvas as options ask, never outside dest. */
	public void draw(Bitmap image, Canvas canvas, Rect dest, EnumSet<CenteringOptions> options) {
		canvas.save();
		canvas.clipRect(dest);
		canvas.drawBitmap(image, null, place(image.getWidth(), image.getHeight(), dest, options), paint);
		canvas.restore();
	}

	static Rect place(int width, int height, Rect dest, EnumSet<CenteringOptions> options) {
		boolean crop = options.contains(CenteringOptions.Crop);
		if (!crop && !options.contains(CenteringOptions.Fit)) {
			return dest;
		}
		float sx = dest.width() / (float) width;
		float sy = dest.height() / (float) height;
		float scale = crop ? Math.max(sx, sy) : Math.min(sx, sy);
		int w = Math.round(width * scale);
		int h = Math.round(height * scale);
		int left = dest.left + (crop || options.contains(CenteringOptions.CenterHorizontal) ? (dest.width() - w) / 2 : 0);
		int top = dest.top + (crop || options.contains(CenteringOptions.CenterVertical) ? (dest.height() - h) / 2 : 0);
		return new Rect(left, top, left + w, top + h);
	}
}
