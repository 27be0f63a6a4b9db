// Stand-in for the AdMarvel SDK: a native ad's image; with no ad network here nothing shows it.
package com.admarvel.android.ads.nativeads;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class AdMarvelNativeImage {

	public void setDrawableResource(Drawable drawable) {
	}

	public void setBitmap(Bitmap bitmap) {
	}
}
