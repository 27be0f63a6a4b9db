/*
 * Holds a listener's contact fields and the tag of an upload, and gets its JSON from
 * UserInfoParser.serialize, so the key names are defined in that parser.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;

import com.mirabex.tunekast3.parsers.UserInfoParser;
import com.mirabex.tunekast3.utils.JsonStorable;

/**
 * The listener's contact data sent with uploads, and the tag of the upload (type, time, text).
 */
public class UserInfo implements JsonStorable {

	/**
	 * The four contact fields start as empty strings, so their getters return "" rather than null
	 * until a setter stores something else.
	 */
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private String telephone = "";
	/**
	 * The three tag fields have no initial value and read null until they are set.
	 */
	private String tagType;
	private String tagTime;
	private String tag;
	/**
	 * Stored and returned as set; nothing in this class reads it.
	 */
	private boolean isLoadComplete;

	@Override
	public String getJsonData(Context context) {
		// This object is passed with a null second argument, and callers get the toString of the
		// parser's result.
		return new UserInfoParser().serialize(this, null).toString();
	}

	/** The data is held in fields; use UserInfoParser to read JSON. */
	@Override
	public void setJsonData(String jsonData) {
	}

	@Override
	public boolean getLoadComplete() {
		return isLoadComplete;
	}

	@Override
	public void setLoadComplete(boolean loadComplete) {
		this.isLoadComplete = loadComplete;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getTagType() {
		return tagType;
	}

	public void setTagType(String tagType) {
		this.tagType = tagType;
	}

	public String getTagTime() {
		return tagTime;
	}

	public void setTagTime(String tagTime) {
		this.tagTime = tagTime;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
