package com.mirabex.tunekast3.device;

import android.webkit.WebView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The device's web view finishes the pages it is given, as a browser engine does: each page loaded
 * (a URL or data) reaches the client's onPageStarted and onPageFinished on the main thread.
 */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {

	/**
	 * Set up in the constructor, so every web view made in a test gets the started and finished
	 * callbacks without the test asking.
	 */
	public ShadowLoadingWebView() {
		performSuccessfulPageLoadClientCallbacks();
	}
}
