package com.mirabex.tunekast3.activities;

/**
 * Plain web page (menu view_type "web"): the web_info layout with its close button, no title.
 */
public class WebInfoActivity extends BaseWebActivity {

	@Override
	protected String getUrlFromIntent() {
		// Null when the intent carries no CONTENT_URL extra.
		return getIntent().getStringExtra(CONTENT_URL);
	}
}
