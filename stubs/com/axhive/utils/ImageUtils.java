// Small replacement of the maker's utility library: bitmap helpers.
package com.axhive.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.axhive.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

	/** The asset decoded as a BitmapDrawable, or null when it is missing or no image. */
	public static Drawable loadDrawableFromAssets(Context context, String name) {
		try (InputStream in = context.getAssets().open(name)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
		} catch (IOException e) {
			LogFactory.get().w(ImageUtils.class, "Can't load asset " + name, e);
			return null;
		}
	}

	public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}
}
