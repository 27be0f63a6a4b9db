package com.mirabex.tunekast3.parsers;

/**
 * Converts a model to and from its stored form S (a JSONObject in this app).
 */
public interface Serializer<T, S> {
	S serialize(T item, S object);

	/**
	 * Each method takes the value to convert first and the target second.
	 */
	T deserialize(S object, T item);
}
