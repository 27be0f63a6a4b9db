// Stand-in for the AdMarvel SDK: a native ad's image.
package com.admarvel.android.ads.nativeads;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class AdMarvelNativeImage {
	private Drawable drawable;
	private Bitmap bitmap;

	public void setDrawableResource(Drawable drawable) {
		this.drawable = drawable;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
