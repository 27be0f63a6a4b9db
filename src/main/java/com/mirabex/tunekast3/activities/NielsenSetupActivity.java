package com.mirabex.tunekast3.activities;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirabex.tunekast3.modules.NielsenHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

/**
 * Shows Nielsen's opt-out page (extras content_url, content_title). The page ends with a link
 * to a "nielsenappsdk://" address holding the user's choice; that address is handed to the
 * Nielsen module (NielsenHelper.setOutOut) and the screen closes.
 */
public class NielsenSetupActivity extends WebContentActivity {

	private static final String NIELSEN_SDK_SCHEME = "nielsenappsdk://";

	@Inject
	private NielsenHelper nielsenHelper;

	@Override
	protected WebViewClient createWebViewClient() {
		return new OptOutWebViewClient();
	}

	private class OptOutWebViewClient extends CallbackWebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The scheme is matched in any letter case. Returning true keeps the WebView from
			// loading the nielsenappsdk address itself. Every other address goes to the base
			// client.
			if (url != null && url.toLowerCase().startsWith(NIELSEN_SDK_SCHEME)) {
				LogFactory.get().i(NielsenSetupActivity.class, "Nielsen opt-out choice : " + url);
				nielsenHelper.setOutOut(url);
				loadEmptyPageAndClose();
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
}
