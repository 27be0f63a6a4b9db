/*
 * Shows the page from the "content_url" extra with the "content_title" text in its header and an
 * ad banner, giving BaseWebActivity its layout, web view id, close button and banner through
 * overrides.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;

import roboguice.inject.InjectView;

public class WebContentActivity extends BaseWebActivity {
	@InjectView(R.id.header_title_textview)
	private TextView headerTextView;

	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;

	private AdBannerRequestController.AdBannerWrapper adBannerWrapper;

	private String title;

	@Override
	protected String getUrlFromIntent() {
		return getIntent().getStringExtra("content_url");
	}

	@Override
	protected Integer getCloseButtonViewId() {
		return R.id.header_back_button;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		title = getIntent().getStringExtra("content_title");
		headerTextView.setText(title);

		// getAdView returns this wrapper, so it stays null until onCreate reaches this line.
		adBannerWrapper = adBannerRequestController.createAndAddBanner(this);
		initializeAdBanner();
	}

	@Override
	protected void setupWebViewBeforeLoadUrl() {
		super.setupWebViewBeforeLoadUrl();
		// DOM storage is turned on, and the fully transparent ARGB colour lets the layout
		// background show through the page.
		webView.getSettings().setDomStorageEnabled(true);
		webView.setBackgroundColor(0x00000000);
	}

	@Override
	protected AdBannerRequestController.AdBannerWrapper getAdView() {
		return adBannerWrapper;
	}

	@Override
	public ViewGroup getAdBannerContainer() {
		return adBannerContainer;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.web_content_layout;
	}

	@Override
	protected int getWebViewId() {
		return R.id.content;
	}
}
