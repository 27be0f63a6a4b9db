package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's answer to an upload: {"status": "ok"|"error", "description": ...,
 * "ref_number": ...}. An answer that can't be read is a failed result with the text as its
 * description.
 */
public class UploadAudioResultParser implements Parser<UploadAudioResultParser.UploadAudioResult> {

	public static class UploadAudioResult {
		private String resultCode;
		private String resultDescription;
		private String refNumber;

		public boolean isSuccess() {
			return "ok".equalsIgnoreCase(resultCode);
		}

		/** The answer's status ("ok", "error"). */
		public String getResultCode() {
			return resultCode;
		}

		public String getResultDescription() {
			return resultDescription;
		}

		/** Reference number of the upload, null when the server gave none. */
		public String getRefNumber() {
			return refNumber;
		}
	}

	@Override
	public UploadAudioResult parse(String value) {
		UploadAudioResult result = new UploadAudioResult();
		try {
			// Null or empty text is read as {}, which gives status "error" with an empty
			// description instead of taking the catch branch.
			JSONObject json = new JSONObject(TextUtils.isEmpty(value) ? "{}" : value);
			result.resultCode = json.optString("status", "error");
			result.resultDescription = json.optString("description");
			// The null fallback keeps getRefNumber null when the key is absent, unlike
			// description, which reads as "".
			result.refNumber = json.optString("ref_number", null);
		} catch (JSONException e) {
			result.resultCode = "error";
			result.resultDescription = value;
		}
		return result;
	}
}
