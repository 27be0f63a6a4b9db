/*
 * Loads the terms text from assets on a worker thread and posts the result back through
 * handlerWrapper to the UI thread. The accept button stays off until text has arrived, so the user
 * can only accept terms they have been shown. Each exit path sets a result code for the caller and
 * finishes.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;

import roboguice.inject.InjectView;

/**
 * Shows the terms of use (the assets file R.string.path_to_default_terms) and asks the user to
 * accept them. Accept: OPEN_LICENCE_RESULT_ACCEPTED with the terms' md5 handed back; decline or back:
 * OPEN_LICENCE_RESULT_CANCEL; no terms file: OPEN_LICENCE_RESULT_NO_TERMS.
 */
public class LicenceActivity extends BaseActivity {

	@InjectView(R.id.licence_text)
	private TextView licenceText;
	@InjectView(R.id.licence_accept)
	private Button acceptButton;
	@InjectView(R.id.licence_decline)
	private Button declineButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.licence);

		// Disabled until the terms text is on screen; it is enabled again in the posted runnable.
		acceptButton.setEnabled(false);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// The md5 is not computed here; it is copied from the launching intent back into
				// the result.
				data.putExtra(SplashActivity.SHARED_LICENCE_MD5, getIntent().getStringExtra(SplashActivity.SHARED_LICENCE_MD5));
				finishWith(SplashActivity.OPEN_LICENCE_RESULT_ACCEPTED, data);
			}
		});
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(SplashActivity.OPEN_LICENCE_RESULT_CANCEL, null);
			}
		});

		// The terms are read off the UI thread, as the splash does.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String terms = MirabexHttpUtils.loadStringFromFileInAssets(LicenceActivity.this, getString(R.string.path_to_default_terms));
				// Views may only be touched on the UI thread, so the result is handed over through
				// handlerWrapper.
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						// A null or empty text counts as missing terms, and the screen closes with
						// NO_TERMS instead of showing an empty page.
						if (TextUtils.isEmpty(terms)) {
							LogFactory.get().w(LicenceActivity.class, "No terms to show");
							finishWith(SplashActivity.OPEN_LICENCE_RESULT_NO_TERMS, null);
						} else {
							licenceText.setText(terms);
							acceptButton.setEnabled(true);
						}
					}
				});
			}
		}).start();
	}

	private void finishWith(int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Going back counts as declining.
		finishWith(SplashActivity.OPEN_LICENCE_RESULT_CANCEL, null);
	}

	/**
	 * Left empty: this screen keeps no state of its own to load, save or restore.
	 */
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
