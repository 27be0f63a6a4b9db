/*
 * Hosts a full-screen WebView that loads a URL when the activity resumes, shows a loading
 * indicator while pages load, and closes the activity by first loading a blank default page.
 * onCreate builds the WebView, its client and the link resolver, and reads the URL. onResume loads
 * the URL and starts the auto-close timer, and any key or touch resets that timer. Back and the
 * close button set a flag and load the blank page, and the client's onPageFinished sees the flag
 * and finishes the activity. Subclasses change the layout, view ids, URL source and client through
 * the protected getters.
 */
package com.mirabex.tunekast3.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.UriContentController;
import com.axhive.logging.LogFactory;

import roboguice.inject.InjectView;

public class BaseWebActivity extends BaseAdActivity {

	public static final String CONTENT_URL = "content_url";
	public static final String CONTENT_TITLE = "content_title";
	public static final String CONTENT_SHOW_SHARE = "content_url_share";
	public static final String AUDIO_URL = "audio_url";
	public static final String AUDIO_TYPE = "audio_type";

	protected String url;
	protected WebView webView;
	/**
	 * Used by shouldOverrideUrlLoading to decide whether a link that is not an internal audio
	 * command is handled outside the WebView.
	 */
	protected UriContentController uriReslover;
	protected boolean zoomEnabled = DEFAULT_ZOOM_ENABLED;
	protected View closeButtonView;
	/**
	 * Set only by loadEmptyPageAndClose and cleared in onPageFinished, so the blank page loaded
	 * for closing ends the activity while the one loaded by onPause does not.
	 */
	protected boolean needCloseAfterEptyPageLoaded = false;

	@InjectView(R.id.indicator_image_view)
	protected ImageView indicatorImageView;

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		setContentView(getLayoutId());
		webView = (WebView) findViewById(getWebViewId());
		webView.setWebViewClient(createWebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		// The URL is only stored here; it is loaded in onResume, after the settings below are
		// applied.
		url = getUrlFromIntent();
		LogFactory.get().i(getClass(), "onCreate: url = " + (url == null ? "<null>" : url));

		uriReslover = new UriContentController(false, false, true, null, null, null, null, mirabexHttpUtils,
				handlerWrapper).sendSmsOrPhoneEvents(true);
		setupWebViewBeforeLoadUrl();
		setCloseButtonListener();
	}

	protected void setCloseButtonListener() {
		// A subclass returning null here has no close button, and closeButtonView stays null so no
		// listener is attached.
		if (getCloseButtonViewId() != null) {
			closeButtonView = findViewById(getCloseButtonViewId());
		}

		if (closeButtonView != null) {
			closeButtonView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadEmptyPageAndClose();
				}
			});
		}
	}

	/** Enables pinch zoom without on-screen zoom controls. */
	@SuppressWarnings("deprecation")
	protected void enableZoom() {
		webView.getSettings().setSupportZoom(true);

		webView.getSettings().setUseWideViewPort(true);

		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
	}

	@SuppressWarnings("deprecation")
	protected void setupWebViewBeforeLoadUrl() {
		webView.setBackgroundColor(Color.WHITE);
		webView.getSettings().setJavaScriptEnabled(true);

		// ZoomDensity.FAR is set on every API level; from KitKat on, the page also starts at 25
		// percent scale.
		webView.getSettings().setDefaultZoom(android.webkit.WebSettings.ZoomDensity.FAR);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.setInitialScale(25);
		} else {
			//deprecated
			webView.getSettings().setDefaultZoom(android.webkit.WebSettings.ZoomDensity.FAR);
		}

		if (zoomEnabled == true) {
			enableZoom();
		}

		// Enable http/https links on one page in Lollipop
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			LogFactory.get().i(getClass(), "Set use http and https content in one page");
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		// Plugin state is set only below Jelly Bean MR2.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		}
	}

	protected void loadUrl(String url) {
		// The test helper may rewrite the URL; a test URI is run by the helper instead of being
		// loaded.
		String prepared = testingHelper.prepareTestData(7100, url, this);

		if (testingHelper.isTestUri(prepared)) {
			Uri uri = Uri.parse(url);
			// The point number comes from the original url, not the prepared one; a missing or
			// non-numeric point parameter makes parseInt throw NumberFormatException.
			int point = Integer.parseInt(uri.getQueryParameter("point"));
			testingHelper.test(point, webView, url);
		} else {
			webView.loadUrl(prepared);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page is loaded again on every resume because onPause replaces it with the blank
		// page.
		loadUrl(url);
		autoCloseController.startTimer();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		autoCloseController.reset();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		autoCloseController.reset();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Swapping in the blank page while paused stops the visible page;
		// needCloseAfterEptyPageLoaded is not set, so the activity stays open.
		webView.loadData(getString(R.string.default_html_page), "text/html; charset=utf-8", "utf-8");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.stopLoading();
		webView.destroy();
	}

	@Override
	public void onBackPressed() {
		autoCloseController.reset();
		loadEmptyPageAndClose();
	}

	protected void loadEmptyPageAndClose() {
		// The flag must be set before loadData so the onPageFinished call for this blank page
		// finishes the activity.
		needCloseAfterEptyPageLoaded = true;
		webView.loadData(getString(R.string.default_html_page), "text/html; charset=utf-8", "utf-8");
	}

	protected WebViewClient createWebViewClient() {
		return new CallbackWebViewClient();
	}

	protected int getWebViewId() {
		return R.id.web_info_content;
	}

	protected Integer getCloseButtonViewId() {
		return R.id.web_info_close;
	}

	/** Get layout_id. */
	protected int getLayoutId() {
		return R.layout.web_info;
	}

	/** Url from intent. */
	protected String getUrlFromIntent() {
		return "";
	}

	/**
	 * Shows the indicator when a page starts and hides it when it finishes, finishes the activity
	 * after the closing blank page, and routes clicked links.
	 */
	protected class CallbackWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(final WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showIndicator(indicatorImageView);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (needCloseAfterEptyPageLoaded == true) {
				needCloseAfterEptyPageLoaded = false;
				// finish is posted to run after this callback returns rather than being called
				// inside it.
				handlerWrapper.post(new Runnable() {

					@Override
					public void run() {
						BaseWebActivity.this.finish();
					}
				});
			} else {
				// While closing, the indicator stays visible until the activity finishes.
				hideIndicator(indicatorImageView);
			}
		}

		private boolean checkInternalLink(String url) {
			String lowurl = url.toLowerCase();

			if (lowurl.startsWith("mirabex://") == true) {
				if (lowurl.endsWith("play") == true) {
					audioServiceController.playRadio();
					return true;
				} else if (lowurl.endsWith("pause") == true) {
					audioServiceController.stopAnyAudio();
					return true;
				}
			}

			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (checkInternalLink(url) == true) {
				return true;
			}

			// A true result means the resolver took the link, and returning false lets the WebView
			// carry on with it.
			if (uriReslover.resloverUrl(url, BaseWebActivity.this) == true) {
				return false;
			}

			// Other links go through loadUrl so the test helper sees them too.
			loadUrl(url);
			return true;
		}
	}

	public static final boolean DEFAULT_ZOOM_ENABLED = true;
}
