/*
 * send checks the trimmed message, disables the send button and shows the indicator. It then
 * passes the message and e-mail to mirabexHttpUtils.sendText for contentUrl. Every callback path
 * runs done first, which re-enables the button and hides the indicator, so a new send can only
 * start after the previous one has answered.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

/**
 * "Text the station": the listener writes a message (and an e-mail to answer to) and sends it to
 * the station's text url; the station's answer is shown.
 */
public class TextStationActivity extends BaseAdActivity {

	@InjectView(R.id.header_back_button)
	private View headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView headerTitleTextView;

	@InjectView(R.id.text_station_message)
	private EditText messageEditText;

	@InjectView(R.id.text_station_email)
	private EditText emailEditText;

	@InjectView(R.id.text_station_send_button)
	private Button sendButton;

	@InjectView(R.id.indicator_image_view)
	private View indicatorImageView;

	private String contentUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_station);

		contentUrl = getIntent().getStringExtra("contentUrl");
		String title = getIntent().getStringExtra("nxt_scrn_title");
		// An empty screen title falls back to the station name.
		headerTitleTextView.setText(TextUtils.isEmpty(title) ? getIntent().getStringExtra("stationName") : title);
		// The indicator starts hidden and is shown only while a send is running.
		hideIndicator(indicatorImageView);

		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		String text = messageEditText.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			CustomToast.showToast(this, getString(R.string.text_station_empty_message));
			return;
		}
		sendButton.setEnabled(false);
		showIndicator(indicatorImageView);
		// The e-mail is sent trimmed and may be empty; only the message is required.
		mirabexHttpUtils.sendText(contentUrl, text, emailEditText.getText().toString().trim(), handlerWrapper,
				new DataCallback<TextStation>() {
					@Override
					public void onReady(TextStation data) {
						done();
						LogFactory.get().i(TextStationActivity.class, "send text: " + data);
						// The message box shows the station's answer either way. Only a success
						// clears the text, so a failed message stays in the field to send again.
						if (data.isSuccess()) {
							messageEditText.setText("");
						}
						DialogUtils.showMessageBox(TextStationActivity.this, data.getMessage());
					}

					@Override
					public void onError(Exception e) {
						done();
						LogFactory.get().e(TextStationActivity.class, "send text error", e);
						CustomToast.showToast(TextStationActivity.this, getString(R.string.connection_error));
					}

					@Override
					public void onTimeout(SocketTimeoutException e) {
						// Timeouts are handled as errors.
						onError(e);
					}
				});
	}

	private void done() {
		sendButton.setEnabled(true);
		hideIndicator(indicatorImageView);
	}
}
