package com.mirabex.tunekast3.utils;

import android.content.Context;

/**
 * A model that StorageDAO keeps as its JSON text; a parser reads that text back.
 */
public interface JsonStorable {
	/**
	 * The JSON text StorageDAO stores for this model.
	 */
	String getJsonData(Context context);

	void setJsonData(String jsonData);

	/** False when the model was not loaded completely; StorageDAO then stores it as empty. */
	boolean getLoadComplete();

	void setLoadComplete(boolean loadComplete);
}
