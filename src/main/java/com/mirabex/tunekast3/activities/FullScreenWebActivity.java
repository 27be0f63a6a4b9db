package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * A web page over the whole screen, without title or status bar: where the YouTube player is not
 * available the video plays on its web page here.
 */
public class FullScreenWebActivity extends BaseWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so both lines come before
		// super.onCreate. Android throws if a feature is requested after content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getUrlFromIntent() {
		return getIntent().getStringExtra(CONTENT_URL);
	}
}
