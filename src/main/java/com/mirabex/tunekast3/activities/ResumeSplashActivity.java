/*
 * onCreate shows the default background at once. When the station profile has a splash url, it
 * then loads and decodes that image on a new thread and posts the bitmap back through
 * handlerWrapper to set it on the main thread. A separate delayed post finishes the activity after
 * SHOW_TIME, whether or not the image has arrived.
 */
package com.mirabex.tunekast3.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * Shown for a moment when the app comes back from the background: the station's splash image (the
 * one the loader cached as "splash.png"), else the default art; then it closes with RESULT_OK.
 */
public class ResumeSplashActivity extends BaseActivity {

	/**
	 * Milliseconds the screen stays open.
	 */
	public static final long SHOW_TIME = 2000L;

	@Inject
	private ImageLoader imageLoader;
	@Inject
	private ImageDecoder imageDecoder;

	@InjectView(R.id.resume_splash_image_view)
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resume_splash);

		Drawable defaultDrawable = MirabexAppUtils.getBackground(this, "default");
		if (defaultDrawable != null) {
			imageView.setImageDrawable(defaultDrawable);
		}

		final StationProfile profile = dataManager.getStationProfile();
		if (profile != null && !TextUtils.isEmpty(profile.getSplashScreenUlr())) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ImageLoader.ImageLoaderResult result = imageLoader.loadImage(profile.getSplashScreenUlr(), SplashActivity.SPLASH_NAME,
							profile.getSplashScreenMd5(), true);
					if (result != null && result.hasRawImage()) {
						// A decode that yields null leaves the default art in place.
						final Bitmap bitmap = imageDecoder.decode(result.getRawImage(), false, false, Bitmap.Config.ARGB_8888);
						handlerWrapper.post(new Runnable() {
							@Override
							public void run() {
								if (bitmap != null) {
									imageView.setImageBitmap(bitmap);
								}
							}
						});
					}
				}
			}).start();
		}

		// This timer starts no matter how the load goes, so a slow load never keeps the screen
		// open longer than 2000 ms.
		handlerWrapper.postDelayed(new Runnable() {
			@Override
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		}, SHOW_TIME);
	}

	@Override
	protected void onLoad() {
	}

	@Override
	protected void onSave() {
	}

	@Override
	protected void onRestore() {
	}
}
