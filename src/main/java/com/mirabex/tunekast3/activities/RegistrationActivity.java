/*
 * onCreate reads the config into registrationData. If readConfig returns null, it finishes at once
 * with RESULT_CANCELED. Otherwise it shows only the EditTexts for the configured fields, styled by
 * their FieldConst. The send button runs send, which walks the same field list, stores each
 * trimmed value on its RegistrationField and keys it in the result JSON by nameOf. fieldView finds
 * each field's view by using the field's type as its index into FIELD_VIEW_IDS.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.RegistrationData;
import com.mirabex.tunekast3.models.RegistrationData.RegistrationField;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Asks the user once for the fields the registration config names (extra
 * EXTRA_PATH_TO_REGISTRATION_CONFIG: an assets JSON file {"text", "url", "fields": [field names]}).
 * Send returns RESULT_OK with the values as JSON {field name: value} in SHARED_REGISTRATION_DATA;
 * skip, back or a config that can't be read return RESULT_CANCELED.
 */
public class RegistrationActivity extends BaseActivity {

	public static final String EXTRA_PATH_TO_REGISTRATION_CONFIG = "EXTRA_PATH_TO_REGISTRATION_CONFIG";
	public static final String SHARED_REGISTRATION_DATA = "SHARED_REGISTRATION_DATA";

	/** The field views by RegistrationField type (TYPE_YEAR_OF_BIRTH ... TYPE_PHONE). */
	private static final int[] FIELD_VIEW_IDS = { R.id.registration_year_birth, R.id.registration_gender, R.id.registration_zipcode,
			R.id.registration_f_name, R.id.registration_l_name, R.id.registration_email, R.id.registration_phone };

	@InjectView(R.id.registration_intro)
	private TextView introTextView;
	@InjectView(R.id.registration_send)
	private Button sendButton;
	@InjectView(R.id.registration_skip)
	private Button skipButton;

	private RegistrationData registrationData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);

		registrationData = readConfig(getIntent().getStringExtra(EXTRA_PATH_TO_REGISTRATION_CONFIG));
		// Returning right after finish keeps the view setup below from running without data.
		if (registrationData == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		String intro = registrationData.getIntroductionText();
		if (!TextUtils.isEmpty(registrationData.getIntroductionUrl())) {
			// Example: text "Welcome" plus a url gives "Welcome", a newline, then the url. With no
			// text the url alone is shown. An empty url leaves the text as it is.
			intro = (intro == null ? "" : intro + "\n") + registrationData.getIntroductionUrl();
		}
		introTextView.setText(intro);

		// Every field view is hidden first, so only the ones the config lists become visible
		// below.
		for (int id : FIELD_VIEW_IDS) {
			findViewById(id).setVisibility(View.GONE);
		}
		for (RegistrationField field : registrationData.getFields()) {
			RegistrationField.FieldConst constValues = RegistrationField.getConst(field.getType());
			EditText editText = fieldView(field);
			editText.setVisibility(View.VISIBLE);
			if (constValues.hint != null) {
				editText.setHint(constValues.hint);
			}
			// A resource id of 0 means no drawable, so a field without an icon has its left
			// drawable cleared.
			editText.setCompoundDrawablesWithIntrinsicBounds(constValues.icon != null ? constValues.icon : 0, 0, 0, 0);
			if (constValues.inputMethodType != null) {
				editText.setInputType(constValues.inputMethodType);
			}
		}

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private EditText fieldView(RegistrationField field) {
		// The type is used directly as the array index, so it must lie in 0..6. The cast assumes
		// each of these ids names an EditText.
		return (EditText) findViewById(FIELD_VIEW_IDS[field.getType()]);
	}

	/** Every field must be filled; the first empty one is named in a toast. */
	private void send() {
		JSONObject values = new JSONObject();
		try {
			for (RegistrationField field : registrationData.getFields()) {
				String value = fieldView(field).getText().toString().trim();
				// At the first empty value the send stops and the activity stays open. Values
				// already stored by setValue on earlier fields stay set.
				if (TextUtils.isEmpty(value)) {
					CustomToast.showToast(this, RegistrationField.getConst(field.getType()).notSetMessage);
					return;
				}
				field.setValue(value);
				values.put(nameOf(field.getType()), value);
			}
		} catch (Exception e) {
			// A failure while collecting, such as a JSON put error, is only logged. No result is
			// set and the screen stays open.
			LogFactory.get().e(RegistrationActivity.class, "fail to collect registration data", e);
			return;
		}
		Intent data = new Intent();
		data.putExtra(SHARED_REGISTRATION_DATA, values.toString());
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Finds the config name that RegistrationField.FIELDS maps to this type; the Integer is
	 * unboxed for the comparison. When no name maps to it, the number itself becomes the key, e.g.
	 * type 3 gives "3".
	 */
	private static String nameOf(int type) {
		for (java.util.Map.Entry<String, Integer> entry : RegistrationField.FIELDS.entrySet()) {
			if (entry.getValue() == type) {
				return entry.getKey();
			}
		}
		return String.valueOf(type);
	}

	/** The registration form the config file describes; null when it can't be read or names no field. */
	private RegistrationData readConfig(String path) {
		try {
			// A missing path skips the assets read. Both a missing path and an empty file lead to
			// the same log and null return.
			String text = TextUtils.isEmpty(path) ? null : MirabexHttpUtils.loadStringFromFileInAssets(this, path);
			if (TextUtils.isEmpty(text)) {
				LogFactory.get().e(RegistrationActivity.class, "No registration config: " + path);
				return null;
			}
			JSONObject json = new JSONObject(text);
			RegistrationData data = new RegistrationData();
			data.setIntroductionText(json.optString("text", null));
			data.setIntroductionUrl(json.optString("url", null));
			JSONArray fields = json.optJSONArray("fields");
			// A missing "fields" array ends the loop at once, and the form is then rejected by the
			// empty check below.
			for (int i = 0; fields != null && i < fields.length(); i++) {
				// data.add returns null for a name it doesn't know. Such a name is logged and
				// skipped, so the other fields still load.
				if (data.add(fields.optString(i)) == null) {
					LogFactory.get().w(RegistrationActivity.class, "Unknown registration field: " + fields.optString(i));
				}
			}
			return data.getFields().isEmpty() ? null : data;
		} catch (Exception e) {
			LogFactory.get().e(RegistrationActivity.class, "Registration config can't be read: " + path, e);
			return null;
		}
	}

	@Override
	public void onBackPressed() {
		// Back reports RESULT_CANCELED, the same as the skip button.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Left empty: this screen loads, saves and restores nothing through these hooks.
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
