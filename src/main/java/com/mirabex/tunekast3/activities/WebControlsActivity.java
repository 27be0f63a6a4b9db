/*
 * Shows the page from the "content_url" extra with back, forward and reload buttons and an
 * optional title. onCreate wires the buttons to the web view's history and sizes the title to fit
 * the space the buttons leave. A custom web view client refreshes the arrow images on every
 * resource load, so they reflect whether navigation is possible.
 */
package com.mirabex.tunekast3.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

import roboguice.inject.InjectView;

public class WebControlsActivity extends BaseWebActivity {
	@InjectView(R.id.web_controls_back)
	private ImageView back;

	@InjectView(R.id.web_controls_forward)
	private ImageView forward;

	@InjectView(R.id.web_controls_reload)
	private ImageView reload;
	
	@InjectView(R.id.web_controls_title)
	private TextView titleText;

	@Override
	protected String getUrlFromIntent() {
		return getIntent().getStringExtra("content_url");
	}

	@Override
	protected Integer getCloseButtonViewId() {
		return R.id.web_controls_exit;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps at either end of the history do nothing.
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
		forward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});
		reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
		// measure(0,0) uses an UNSPECIFIED spec, so getMeasuredWidth returns each button's natural
		// width before layout has run.
		closeButtonView.measure(0,0);
		back.measure(0,0);
		forward.measure(0,0);
		reload.measure(0,0);
		int defaultMargin = uiCalculations.dimenInPixels(R.dimen.default_margin);
		// Screen width minus four button widths and six default margins; for example, a 1080 px
		// screen, 16 px margins and 96 px buttons give 1080 - 384 - 96 = 600 px.
		int titleMaxWidth = uiCalculations.getScreenWidth() - defaultMargin - closeButtonView.getMeasuredWidth() - defaultMargin
				- back.getMeasuredWidth() -defaultMargin 
				- defaultMargin - forward.getMeasuredWidth() - defaultMargin 
				- reload.getMeasuredWidth() - defaultMargin;
		titleText.setMaxWidth(titleMaxWidth);
		String title = getIntent().getStringExtra("content_title");
		// A null or empty title hides the view rather than leaving a blank gap.
		if (!TextUtils.isEmpty(title)) {
			titleText.setText(title);
		} else {
			titleText.setVisibility(View.GONE);
		}
	}

	@Override
	protected WebViewClient createWebViewClient() {
		return new CallbackWebControlsViewClient();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.web_controls;
	}

	@Override
	protected int getWebViewId() {
		return R.id.web_controls_content;
	}

	/**
	 * After the base handling of each loaded resource, each arrow gets its selector drawable when
	 * that direction is available and the pressed drawable otherwise, so the arrows track the
	 * history as pages load.
	 */
	protected class CallbackWebControlsViewClient extends CallbackWebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			if (view.canGoForward()) {
				forward.setImageResource(R.drawable.titlebar_arrowright_selector);
			} else {
				forward.setImageResource(R.drawable.titlebar_arrowright_pressed);
			}

			if (view.canGoBack()) {
				back.setImageResource(R.drawable.titlebar_arrowleft_selector);
			} else {
				back.setImageResource(R.drawable.titlebar_arrowleft_pressed);
			}
		}
	}
}
