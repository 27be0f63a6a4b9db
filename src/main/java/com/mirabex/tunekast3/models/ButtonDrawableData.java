/*
 * Describes a button's images for two states, enabled and pressed, each a Data record of name,
 * url, md5 and local file path. The states convert to and from JSON objects keyed "enabled" and
 * "pressed". Parsing goes through Data.Parser.parseJson, which drops any state whose record has
 * neither url nor file, and the whole result is null when no state survives. Both serializers only
 * write; their deserialize methods return null.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

import com.mirabex.tunekast3.parsers.Serializer;

import org.json.JSONObject;

public class ButtonDrawableData {
	private Data enabled = null;

	private Data pressed = null;

	public Data getEnabled() {
		return enabled;
	}

	/**
	 * True when at least one state has a non-empty local file path; a state known only by url does
	 * not count.
	 */
	public boolean hasFile() {
		boolean hasEnabled = (enabled != null && !TextUtils.isEmpty(enabled.getFilePath()));
		boolean hasPressed = (pressed != null && !TextUtils.isEmpty(pressed.getFilePath()));

		return hasEnabled || hasPressed;
	}

	public Data getPressed() {
		return pressed;
	}

	public void setEnabled(Data enabled) {
		this.enabled = enabled;
	}

	public void setPressed(Data pressed) {
		this.pressed = pressed;
	}

	/**
	 * Only checks that a state record exists, not what it holds.
	 */
	public boolean isValid() {
		return enabled != null || pressed != null;
	}

	public static class Parser implements com.mirabex.tunekast3.parsers.Parser<ButtonDrawableData> {

		public ButtonDrawableData parse(String value) {
			boolean valid = false;

			ButtonDrawableData data = null;
			// Example: {"enabled":{"md5":"x"}} yields a Data with no url or file, so parseJson
			// returns null. enabled then stays null, and the method returns null.
			if (!TextUtils.isEmpty(value)) {
				try {
					JSONObject json = new JSONObject(value);

					Data.Parser parser = new Data.Parser();
					data = new ButtonDrawableData();

					JSONObject o = json.optJSONObject("enabled");
					if (o != null) {
						Data d = parser.parseJson(o);
						data.setEnabled(d);
					}
					o = json.optJSONObject("pressed");
					if (o != null) {
						Data d = parser.parseJson(o);
						data.setPressed(d);
					}

					valid = data.isValid();
				} catch (Exception e) {
					valid = false;
				}
			}

			return valid ? data : null;
		}

	}

	public static class Serelizer implements Serializer<ButtonDrawableData, JSONObject> {

		/**
		 * The passed object is ignored and a fresh one is built; null or invalid items give null.
		 * A state whose record serializes to null is left out, which can leave an empty object.
		 */
		public JSONObject serialize(ButtonDrawableData item, JSONObject object) {
			JSONObject object2 = null;
			if (item != null && item.isValid()) {
				try {
					object2 = new JSONObject();

					Data.Serelizer serelizer = new Data.Serelizer();
					if (item.getEnabled() != null) {
						JSONObject o = serelizer.serialize(item.getEnabled(), null);
						if (o != null) {
							object2.put("enabled", o);
						}
					}
					if (item.getPressed() != null) {
						JSONObject o = serelizer.serialize(item.getPressed(), null);
						if (o != null) {
							object2.put("pressed", o);
						}
					}
				} catch (Exception e) {
					object2 = null;
				}
			}
			return object2;
		}

		public ButtonDrawableData deserialize(JSONObject object, ButtonDrawableData item) {
			return null;
		}

	}

	public static class Data {
		private String name;
		private String url;
		private String md5;
		private String filePath;

		public Data() {
		}

		public Data(String name, String url, String md5, String filePath) {
			super();
			this.name = name;
			this.url = url;
			this.md5 = md5;
			this.filePath = filePath;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getMd5() {
			return md5;
		}

		public void setMd5(String md5) {
			this.md5 = md5;
		}

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		/**
		 * A record needs a url or a file path; name and md5 alone are not enough.
		 */
		public boolean isValid() {
			return !TextUtils.isEmpty(getUrl()) || !TextUtils.isEmpty(getFilePath());
		}

		public static class Parser implements com.mirabex.tunekast3.parsers.Parser<ButtonDrawableData.Data> {

			public ButtonDrawableData.Data parseJson(JSONObject json) {
				Data item = new Data();

				// A missing "file" or "url" becomes null, and a missing "md5" or "name" becomes an
				// empty string.
				item.setFilePath(json.optString("file", null));
				item.setMd5(json.optString("md5", ""));
				item.setName(json.optString("name", ""));
				item.setUrl(json.optString("url", null));

				return item.isValid() ? item : null;
			}

			public ButtonDrawableData.Data parse(String value) {

				Data item = null;
				if (!TextUtils.isEmpty(value)) {
					JSONObject json;
					try {
						// Errors are swallowed, so bad input and an invalid record both end as
						// null.
						json = new JSONObject(value);
						item = parseJson(json);
					} catch (Exception e) {
					}
				}

				return item;
			}
		}

		public static class Serelizer implements Serializer<ButtonDrawableData.Data, JSONObject> {

			public JSONObject serialize(Data item, JSONObject object) {
				JSONObject object2 = null;
				if (item != null && item.isValid()) {
					try {
						object2 = new JSONObject();
						// Only non-empty fields are written, so a parse-then-serialize round trip
						// drops the empty md5 and name defaults.
						if (!TextUtils.isEmpty(item.getFilePath())) {
							object2.put("file", item.getFilePath());
						}
						if (!TextUtils.isEmpty(item.getMd5())) {
							object2.put("md5", item.getMd5());
						}
						if (!TextUtils.isEmpty(item.getName())) {
							object2.put("name", item.getName());
						}
						if (!TextUtils.isEmpty(item.getUrl())) {
							object2.put("url", item.getUrl());
						}
					} catch (Exception e) {
						object2 = null;
					}
				}
				return object2;
			}

			public Data deserialize(JSONObject object, Data item) {
				return null;
			}

		}
	}
}
