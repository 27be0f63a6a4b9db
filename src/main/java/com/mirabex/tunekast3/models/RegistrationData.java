/*
 * Describes a registration form: introduction text and URL plus an ordered list of fields. FIELDS
 * maps a field name to an integer type, and typeForName matches names without regard to case.
 * FIELD_CONST maps each type to a FieldConst holding drawable, hint and "not set" resource ids, an
 * input type and the string fbStrType. add(name) turns a known name into a RegistrationField whose
 * value is that name, and an unknown name adds nothing.
 */
package com.mirabex.tunekast3.models;

import android.text.InputType;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RegistrationData {

	public static class RegistrationField {
		/**
		 * Types of fields
		 */
		public static final int TYPE_YEAR_OF_BIRTH = 0;
	    public static final int TYPE_GENDER        = 1;
	    public static final int TYPE_ZIPCODE       = 2;
	    public static final int TYPE_FIRST_NAME    = 3;
	    public static final int TYPE_LAST_NAME     = 4;
	    public static final int TYPE_EMAIL         = 5;
	    public static final int TYPE_PHONE         = 6;
	    
	    /**
	     * Type names
	     */
	    public static final String NAME_YEAR_OF_BIRTH = "year_birth".toLowerCase();
	    public static final String NAME_GENDER = "gender".toLowerCase();
	    public static final String NAME_ZIPCODE = "zipcode".toLowerCase();
	    public static final String NAME_FIRST_NAME = "f_name".toLowerCase();
	    public static final String NAME_LAST_NAME = "l_name".toLowerCase();
	    public static final String NAME_EMAIL = "email".toLowerCase();
	    public static final String NAME_PHONE = "phone".toLowerCase();
	    
	    /**
	     * Const values of each field
	     */
	    public static class FieldConst {
	    	/**
	    	 * The Integer members use null to mean "none". Gender has no input type, zipcode and
	    	 * phone have no fbStrType, and the fallback entry has nothing set.
	    	 */
	    	public int type;
	    	public String fbStrType;
	    	public Integer icon;
	    	public Integer hint;
	    	public Integer notSetMessage;
	    	public Integer inputMethodType;
	    	
	    	public FieldConst(int type, String fbStrType,
					Integer icon, Integer hint, Integer notSetMessage, Integer inputMethodType) {
				this.type = type;
				this.fbStrType = fbStrType;
				this.icon = icon;
				this.hint = hint;
				this.notSetMessage = notSetMessage;
				this.inputMethodType = inputMethodType;
			}
	    }
	    
	    public static final HashMap<String, Integer> FIELDS;
	    private static final HashMap<Integer, FieldConst> FIELD_CONST;
	    
	    static {
	    	FIELDS = new HashMap<String, Integer>();
	    	FIELDS.put(NAME_YEAR_OF_BIRTH,   TYPE_YEAR_OF_BIRTH);
	    	FIELDS.put(NAME_GENDER,          TYPE_GENDER);
	    	FIELDS.put(NAME_ZIPCODE,         TYPE_ZIPCODE);
	    	FIELDS.put(NAME_FIRST_NAME,      TYPE_FIRST_NAME);
	    	FIELDS.put(NAME_LAST_NAME,       TYPE_LAST_NAME);
	    	FIELDS.put(NAME_EMAIL,           TYPE_EMAIL);
	    	FIELDS.put(NAME_PHONE,           TYPE_PHONE);
	    	
	    	FIELD_CONST = new HashMap<Integer, FieldConst>();
	    	// Year of birth uses a date input type, while zipcode uses a numeric input type with
	    	// the decimal flag.
	    	FIELD_CONST.put(TYPE_YEAR_OF_BIRTH, new FieldConst(
	    			TYPE_YEAR_OF_BIRTH,
	    			"birthday", 
	    			R.drawable.reg_calendar_field_icon, 
	    			R.string.registration_item_text_year_of_birth, 
	    			R.string.registration_not_set_year_of_birth, 
	    			InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE));
	    	
	    	FIELD_CONST.put(TYPE_GENDER, new FieldConst(
	    			TYPE_GENDER,
	    			"gender",
	    			R.drawable.reg_gender_field_icon, 
	    			R.string.registration_item_text_gender, 
	    			R.string.registration_not_set_gender,
	    			null));
	    	
	    	FIELD_CONST.put(TYPE_ZIPCODE, new FieldConst(
	    			TYPE_ZIPCODE,
	    			null,
	    			R.drawable.reg_zipcode_field_icon, 
	    			R.string.registration_item_text_zipcode, 
	    			R.string.registration_not_set_zipcode,
	    			InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL));
	    
	    	FIELD_CONST.put(TYPE_FIRST_NAME, new FieldConst(
	    			TYPE_FIRST_NAME,
	    			"first_name",
	    			android.R.drawable.ic_menu_help, 
	    			R.string.registration_item_text_first_name, 
	    			R.string.registration_not_set_first_name,
	    			InputType.TYPE_CLASS_TEXT));
	    	
	    	FIELD_CONST.put(TYPE_LAST_NAME, new FieldConst(
	    			TYPE_LAST_NAME,
	    			"last_name",
	    			android.R.drawable.ic_menu_help, 
	    			R.string.registration_item_text_last_name, 
	    			R.string.registration_not_set_last_name,
	    			InputType.TYPE_CLASS_TEXT));
	    	
	    	FIELD_CONST.put(TYPE_EMAIL, new FieldConst(
	    			TYPE_EMAIL,
	    			"email",
	    			android.R.drawable.ic_dialog_email, 
	    			R.string.registration_item_text_email, 
	    			R.string.registration_not_set_email,
	    			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
	    	
	    	FIELD_CONST.put(TYPE_PHONE, new FieldConst(
	    			TYPE_PHONE,
	    			null,
	    			android.R.drawable.ic_dialog_dialer, 
	    			R.string.registration_item_text_phone, 
	    			R.string.registration_not_set_phone,
	    			InputType.TYPE_CLASS_PHONE));
	    }
	    
	    /**
	     * Returned for any type missing from FIELD_CONST, with type -1 and every other member
	     * null. Callers always get an object, but they must check the members for null.
	     */
	    private static final FieldConst empty = new FieldConst(-1, null, null, null, null, null);
	    public static FieldConst getConst(int type) {
	    	FieldConst constValues = FIELD_CONST.get(type);
	    	if(constValues == null) constValues = empty;
	    	return constValues;
	    }
	    
	    /**
	     * Returns null for a null or empty name or an unknown one. For example, "EMAIL" is
	     * lowercased to "email" and gives 5.
	     */
	    public static Integer typeForName(String name) {
	    	Integer type = null;
	    	if(!TextUtils.isEmpty(name)) {
	    		type = FIELDS.get(name.toLowerCase());	    		
	    	}
	    	return type;
	    }
	    
		private int type;
		private String value;
		
		public RegistrationField() {}
		public RegistrationField(int type, String value) {
			this.type = type;
			this.value = value;
		}
		
		public int getType() {
			return type;
		}
		
		public void setType(int type) {
			this.type = type;
		}
		
		public String getValue() {
			return value;
		}
		
		public void setValue(String value) {
			this.value = value;
		}			
	}
	
	private String introductionText;
	private String introductionUrl;
	
	/**
	 * Fields keep the order they were added in, and getFields hands out this same list.
	 */
	private ArrayList<RegistrationField> fields;
	
	public RegistrationData() {
		fields = new ArrayList<RegistrationField>();
	}
	
	public String getIntroductionText() {
		return introductionText;
	}
	
	public void setIntroductionText(String introductionText) {
		this.introductionText = introductionText;
	}
	
	public String getIntroductionUrl() {
		return introductionUrl;
	}
	
	public void setIntroductionUrl(String introductionUrl) {
		this.introductionUrl = introductionUrl;
	}
	
	public ArrayList<RegistrationField> getFields() {
		return fields;
	}	

	/**
	 * Adding the same name twice adds two fields. The value is the name as passed, so add("Email")
	 * gives type 5 with value "Email". An unknown name returns null and leaves the list unchanged.
	 */
	public RegistrationField add(String type) {
		RegistrationField field = null;
		Integer integerType = RegistrationField.typeForName(type);
		if(integerType != null) {
			field = new RegistrationField();
			field.setType(integerType);
			field.setValue(type);
			fields.add(field);
		}
		return field;
	}
}
