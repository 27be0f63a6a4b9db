package com.mirabex.tunekast3.parsers;

import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the parser of a model class, one shared instance per parser class. The parser of model
 * X is parsers.XParser unless the constructor names another one. Classes are looked up by name,
 * so this factory does not depend on the models and parsers it serves.
 */
@Singleton
public class ParserFactory {

	private static final String PACKAGE = "com.mirabex.tunekast3.parsers.";

	/** Model class name -> parser simple name, for parsers that do not follow the XParser rule. */
	private final Map<String, String> namedParsers = new HashMap<>();
	private final Map<String, Object> parsers = new HashMap<>();

	public ParserFactory() {
		namedParsers.put("com.mirabex.tunekast3.models.BreakingNewsItem", "BreakingNewsItemJsonParser");
		namedParsers.put("com.mirabex.tunekast3.parsers.UploadAudioResultParser$UploadAudioResult", "UploadAudioResultParser");
		namedParsers.put("org.json.JSONObject", "JSONObjectParser");
	}

	/** The parser of clazz, or null when there is none. */
	@SuppressWarnings("unchecked")
	public <T> Parser<T> getParser(Class<T> clazz) {
		Object parser = get(clazz);
		// A class that implements only ParserWithParams gives null here.
		return parser instanceof Parser ? (Parser<T>) parser : null;
	}

	/** The parser of clazz that takes a parameter, or null when there is none. */
	@SuppressWarnings("unchecked")
	public <T> ParserWithParams<T> getParserWithParams(Class<T> clazz) {
		Object parser = get(clazz);
		return parser instanceof ParserWithParams ? (ParserWithParams<T>) parser : null;
	}

	/**
	 * Keeps the lookup and the put together so each parser class is instantiated only once.
	 */
	private synchronized Object get(Class<?> clazz) {
		if (clazz == null) {
			return null;
		}
		// The fallback uses the simple name: model X maps to parsers.XParser.
		String name = namedParsers.get(clazz.getName());
		if (name == null) {
			name = clazz.getSimpleName() + "Parser";
		}
		Object parser = parsers.get(name);
		if (parser == null) {
			Class<?> parserClass;
			try {
				parserClass = Class.forName(PACKAGE + name);
			} catch (ClassNotFoundException e) {
				// Nothing is cached for a missing class, so the lookup repeats on every call.
				return null;
			}
			try {
				// Needs a public no-argument constructor; any failure reaches the caller
				// unchecked.
				parser = parserClass.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("Can't create " + parserClass.getName(), e);
			}
			parsers.put(name, parser);
		}
		return parser;
	}
}
