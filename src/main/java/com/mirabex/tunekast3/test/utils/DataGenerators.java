/*
 * Holds named groups of data generators built from a JSON description, so tests can fetch sample
 * data by group and generator id. addFromJSON walks the "groups" array, builds a DataGroup for
 * each entry and asks createFromJSON to turn each item into a generator chosen by its "type"
 * string: inline JSON, inline string, or a named subclass created through reflection. Each
 * generator receives the injected Context and then its "data" through configure, and gen produces
 * the value afterwards. DataGeneratorSequence rotates through child generators, and deepCopyJson
 * copies JSON trees recursively.
 */
package com.mirabex.tunekast3.test.utils;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

@Singleton
public class DataGenerators {

    /**
     * Base for all generators: a string id, an integer type from GeneratorTypes, a description and
     * tags; subclasses turn what configure receives into what gen returns.
     */
    public abstract static class DataGenerator {

	private ArrayList<String> tags;
	private String id;
	private int type;
	private String description;
	
	public DataGenerator(String id, int type) {
	    this.id = id;
	    this.type = type;
	    this.description = "";
	    this.tags = new ArrayList<String>();
	}
	
	public String getDescription() {
	    return description;
	}

	public ArrayList<String> getTags() {
	    return tags;
	}

	public void setTags(ArrayList<String> tags) {
	    this.tags = tags;
	}

	/**
	 * Matching is case-insensitive; a null or empty tag always returns false.
	 */
	public boolean hasTag(String tag) {
	    if (!TextUtils.isEmpty(tag))
	    {
		for (String t : tags) {
		    if (tag.equalsIgnoreCase(t)) {
			return true;
		    }
		}
	    }
	    return false;
	}

	/**
	 * Null or empty tags are skipped; duplicates are kept.
	 */
	public void addTag(String tag) {
	    if (!TextUtils.isEmpty(tag))
	    {
		tags.add(tag);
	    }
	}

	public void setDescription(String description) {
	    this.description = description;
	}

	/**
	 * createFromJSON calls this before configure, so a generator that needs a Context already has
	 * it when configured.
	 */
	public void setContext(Context context) {
	    // default implementation for simple generators
	}

	public String getId() {
	    return id;
	}

	public int getType() {
	    return type;
	}

	/**
	 * Generate data from what was passed to configure
	 */
	public abstract Object gen();
	
	public abstract void configure(Object data);
	
	public void _setType(int type) {
	    this.type = type;
	}

	public void _setId(String id) {
	    this.id = id;
	}
	
    }
    
    /**
     * Delegates gen to a list of child generators. After each call it advances to the next child
     * when eachRequestNewData is set, and otherwise repeats the current one. Index changes and
     * child selection are synchronized on the sequence.
     */
    public static class DataGeneratorSequence extends DataGenerator {
	
	private ArrayList<DataGenerator> generators;
	private int generatorIndex;
	private boolean eachRequestNewData = true;

	public DataGeneratorSequence(String id, int type) {
	    super(id, type);
	    generators = new ArrayList<DataGenerator>();
	    generatorIndex = 0;
	}

	public void setEachRequestNewData(boolean everytimeGen) {
	    eachRequestNewData = everytimeGen;
	}
	
	public boolean isEachRequestNewData() {
		return eachRequestNewData;
	}
	
	public void resetSequence() {
	    changeSequence(0);
	}
	
	/**
	 * Negative values reset to 0. A target past the size is clamped to the last child, and gen
	 * folds an index equal to the size back to 0.
	 */
	public void changeSequence(int to) {
		synchronized (this) {
		    if (to < 0) {
			generatorIndex = 0;
		    } else if (to > generators.size()) {
			generatorIndex = generators.size() - 1;
		    } else {
			generatorIndex = to;
		    }
		}
	    }
	
	/**
	 * This can leave the index equal to the size; gen folds that back to 0 on the next call, which
	 * is what makes the rotation wrap.
	 */
	public void switchToNext() {
	    synchronized (this) {
		generatorIndex++;
		if (generatorIndex < 0) {
	    	    generatorIndex = 0;
		} else if (generatorIndex > generators.size()) {
	    	    generatorIndex = generators.size() - 1;
		}
	    }
	}
	
	public DataGeneratorSequence add(DataGenerator g) {
	    synchronized (this) {
		generators.add(g);
		return this;
	    }
	}

	public DataGeneratorSequence remove(DataGenerator g) {
	    synchronized (this) {
		generators.remove(g);
		return this;
	    }
	}

	/**
	 * The sequence takes no configuration; children are added through add.
	 */
	@Override
	public void configure(Object data) {
	    
	}

	@Override
	public Object gen() {
	    // Trace with three children and eachRequestNewData true: index 0 returns child 0 and moves
	    // to 1, then child 1, then child 2, which leaves the index at 3. The next call resets it
	    // to 0 and returns child 0 again.
	    DataGenerator g = null;

	    synchronized (this) {
		if (generators.size() <= 0) {
		    return null;
		} else {
		    if (generatorIndex >= generators.size()) {
			generatorIndex = 0;
		    } else if (generatorIndex < 0) {
			generatorIndex = 0;
		    }
		    g = generators.get(generatorIndex);
		    if (eachRequestNewData) {
			switchToNext();
		    }
		}
	    }
	    
	    // The child's gen runs outside the lock, so a slow child does not block other threads from
	    // changing the sequence.
	    return g != null ? g.gen() : null;
	}
    }
    
    public static class LoadFromAssetsDataGenerator extends DataGenerator {

	/**
	 * Set by configure from the "fileName" and "type" keys; returnType stays ERROR (-1) until
	 * then, and gen returns null for ERROR.
	 */
	private String fileName = null;
	private int returnType = -1;
	private Context context;
	
	public LoadFromAssetsDataGenerator(String id, int type) {
	    super(id, type);
	}
	
	@Override
	public void setContext(Context context) {
	    this.context = context;
	}

	@Override
	public void configure(Object data) {
	    // Input that is not a JSONObject throws ClassCastException; null leaves the previous
	    // settings in place.
	    JSONObject conf = (JSONObject)data;
	    if (conf != null) {
		fileName = conf.optString("fileName");
		returnType = LoadFromUrlDataGenerator.ResultTypes.fromString(conf.optString("type"));
	    }
	}

	@Override
	public Object gen() {
	    // Reads the asset with the Context given to setContext; a null or empty result gives null
	    // whatever the type.
	    String str = MirabexHttpUtils.loadStringFromFileInAssets(context, fileName);
	    
	    if (!TextUtils.isEmpty(str)) {
		switch (returnType)
		{
		case LoadFromUrlDataGenerator.ResultTypes.STRING:
		    return str;
		case LoadFromUrlDataGenerator.ResultTypes.BYTES:
		    // BYTES encodes the text with the platform default charset.
		    return str.getBytes();
		}
	    }
	    
	    return null;
	}
	
    }
    
    public static class LoadFromUrlDataGenerator extends DataGenerator {

	/**
	 * Maps the "type" configuration value, case-insensitively, to STRING or BYTES; anything else,
	 * including empty, is ERROR. The assets generator also uses it.
	 */
	public static class ResultTypes {
	    public static final int STRING = 0;
	    public static final int BYTES = 1;
	    public static final int ERROR = -1;

	    public static int fromString(String str) {
		if (!TextUtils.isEmpty(str)) {
		    if ("string".equalsIgnoreCase(str)) {
			return STRING;
		    }
		    if ("bytes".equalsIgnoreCase(str)) {
			return BYTES;
		    }
		}
		return ERROR;
	    }
	}
	
	private String url = null;
	private int returnType = -1;
	
	public LoadFromUrlDataGenerator(String id, int type) {
	    super(id, type);
	}

	@Override
	public Object gen() {
	    // Downloads the text from the configured url on every call; null or empty text and an
	    // ERROR type both yield null.
	    String str = MirabexHttpUtils.downloadString(url);
	    
	    if (!TextUtils.isEmpty(str)) {
		switch (returnType)
		{
		case ResultTypes.STRING:
		    return str;
		case ResultTypes.BYTES:
		    return str.getBytes();
		}
	    }
	    
	    return null;
	}
	
	@Override
	public void configure(Object data) {
	    JSONObject conf = (JSONObject)data;
	    if (conf != null) {
		// optString gives "" for a missing key, so an absent url leaves url empty and an absent
		// type leaves returnType at ERROR.
		url = conf.optString("url");
		returnType = ResultTypes.fromString(conf.optString("type"));
	    }
	}
    }
    
    public static class StringDataGenerator extends DataGenerator {

	private String data = null;
	
	public StringDataGenerator(String id, int type) {
	    super(id, type);
	}

	@Override
	public Object gen() {
	    return data;
	}

	@Override
	public void configure(Object data) {
	    // Input must be a String or null; createFromJSON passes optString("data"), which is ""
	    // when the key is missing.
	    this.data = (String)data;
	}
	
    }
    
    public static class JSONObjectDataGenerator extends DataGenerator {

	private JSONObject json = null;
	
	public JSONObjectDataGenerator(String id, int type) {
	    super(id, type);
	}

	@Override
	public Object gen() {
	    // Returns the configured object itself and not a copy, so a caller that modifies it
	    // changes what later calls return; deepCopyJson can produce an independent copy.
	    return json;
	}

	@Override
	public void configure(Object data) {
	    json = (JSONObject)data;
	}
	
    }
    
    /**
     * Named set of generators keyed by generator id, with its own description and tags.
     */
    public static class DataGroup {
	private String id;
	private String description;
	private ArrayList<String> tags;
	private HashMap<String, DataGenerator> items;

	public DataGroup(String id) {
	    this.id = id;
	    this.tags = new ArrayList<String>();
	    items = new HashMap<String, DataGenerator>();
	}
	
	/**
	 * A later generator with the same id replaces the earlier one. Null generators and ones with
	 * an empty id are ignored, which also drops items that createFromJSON could not build.
	 */
	public void add(DataGenerator g) {
	    if (g != null && !TextUtils.isEmpty(g.getId())) {
		items.put(g.getId(), g);
	    }
	}

	public String getDescription() {
	    return description;
	}

	public void setDescription(String description) {
	    this.description = description;
	}

	public String getId() {
	    return id;
	}

	public void setId(String id) {
	    this.id = id;
	}

	public HashMap<String, DataGenerator> getItems() {
	    return items;
	}
	
	/**
	 * Null or empty ids return null, and so does an unknown id.
	 */
	public DataGenerator getGenerator(String id) {
	    if (!TextUtils.isEmpty(id)) {
		return items.get(id);
	    } else {
		return null;
	    }
	}

	public void setItems(HashMap<String, DataGenerator> items) {
	    this.items = items;
	}

	public ArrayList<String> getTags() {
	    return tags;
	}

	public void setTags(ArrayList<String> tags) {
	    this.tags = tags;
	}

	public boolean hasTag(String tag) {
	    if (!TextUtils.isEmpty(tag))
	    {
		for (String t : tags) {
		    if (tag.equalsIgnoreCase(t)) {
			return true;
		    }
		}
	    }
	    return false;
	}

    }
    
    public static class GeneratorTypes {
	public static final int INVALID = -1;
	public static final int JSON = 0;
	public static final int STRING = 1;
	public static final int CLASS = 2;
	
	/**
	 * Case-insensitive mapping of an item's "type" key; unknown or empty values give INVALID, for
	 * which createFromJSON builds nothing.
	 */
	public static int fromString(String str) {
	    if (!TextUtils.isEmpty(str)) {
		if ("json".equalsIgnoreCase(str)) {
		    return JSON;
		}
		if ("string".equalsIgnoreCase(str)) {
		    return STRING;
		}
		if ("class".equalsIgnoreCase(str)) {
		    return CLASS;
		}
	    }
	    return INVALID;
	}
    }
    
    /**
     * Groups keyed by id; a later group with the same id replaces the earlier one.
     */
    private HashMap<String, DataGroup> groups;
    private Context context;
    
    @Inject
    public DataGenerators(Context context) {
	groups = new HashMap<String, DataGenerators.DataGroup>();
	this.context = context;
    }

    private void addGroup(DataGroup g) {
	if (g!=null && !TextUtils.isEmpty(g.getId())) {
	    groups.put(g.getId(), g);
	}
    }
    
    /**
     * An exception anywhere stops processing of the remaining groups without any report, and
     * groups already added stay. A group without an "id" gets "" from optString and is not added.
     */
    public void addFromJSON(JSONObject data) {
	try {
	    DataGroup dst = null;
	    JSONArray groupsArray = data.optJSONArray("groups");
	    if (groupsArray != null) {
		for(int i=0; i< groupsArray.length(); i++) {
		    JSONObject goroup = groupsArray.optJSONObject(i);
		    if (goroup != null) {
			String gid = goroup.optString("id");
			dst = new DataGroup(gid);
			dst.setDescription(goroup.optString("description"));
			fillStringsFromJSONArray(goroup.optJSONArray("tags"), dst.getTags());
			
			JSONArray items = goroup.optJSONArray("items");
			if (items != null) {
			    for(int j=0; j<items.length(); j++) {
				JSONObject dataItem = items.optJSONObject(j);
				if (dataItem != null) {
				    DataGenerator g = createFromJSON(dataItem);
				    dst.add(g);
				}
			    }
			}
			addGroup(dst);
		    }
		}
	    }
	} catch (Exception e) {
	    
	}
    }
    
    /**
     * Appends to dst rather than replacing its contents; each element, whatever its JSON type, is
     * added in its string form. A null src or dst does nothing.
     */
    public static void fillStringsFromJSONArray(JSONArray src, ArrayList<String> dst) {
	if (dst != null) {
	    if (src != null) {
		if (src.length() > 0) {
		    dst.ensureCapacity(src.length());
		    for(int i=0; i<src.length(); i++) {
			String tag = src.optString(i);
			if (tag != null) {
			    dst.add(tag);
			}
		    }
		}
	    }
	}
    }
    
    /**
     * Returns null for a null definition, an unknown type, or any failure while building a class
     * generator. For "class" items the named class must extend DataGenerator and have a public
     * (String, int) constructor; the instance is built, tagged, given the Context and then
     * configured with the item's "data" object.
     */
    public DataGenerator createFromJSON(JSONObject genDef) {
	DataGenerator inst = null;
	if (genDef != null) {
	    String id = genDef.optString("id");
	    String typeStr = genDef.optString("type");
	    JSONArray tagsArray = genDef.optJSONArray("tags");

	    int typeInt = GeneratorTypes.fromString(typeStr);
	    switch (typeInt)
	    {
	    case GeneratorTypes.JSON:
	    {
		JSONObject data = genDef.optJSONObject("data");
		inst = new JSONObjectDataGenerator(id, typeInt);
		fillStringsFromJSONArray(tagsArray, inst.getTags());
		inst.setContext(context);
		inst.configure(data);
		break;
	    }
	    case GeneratorTypes.STRING:
	    {
		String data = genDef.optString("data");
		inst = new StringDataGenerator(id, typeInt);
		fillStringsFromJSONArray(tagsArray, inst.getTags());
		inst.setContext(context);
		inst.configure(data);
		break;
	    }
	    case GeneratorTypes.CLASS:
	    {
		String className = genDef.optString("class");
		JSONObject data = genDef.optJSONObject("data");
		if (!TextUtils.isEmpty(className)) {
		    try {
			Class<?> clazz = Class.forName(className);
			if (DataGenerator.class.isAssignableFrom(clazz)) {
			    Class<? extends DataGenerator> dataClass = (Class<? extends DataGenerator>)clazz;
			    Constructor<? extends DataGenerator> constructor = dataClass.getConstructor(String.class, Integer.TYPE);
			    inst = constructor.newInstance(id, typeInt);
			    fillStringsFromJSONArray(tagsArray, inst.getTags());
			    inst.setContext(context);
			    inst.configure(data);
			}
		    } catch (Throwable e) {
			inst = null;
		    }
		}
		break;
	    }
	    }
	}
	return inst;
    }
    
    /**
     * Boxed numbers and booleans are immutable, so getFieldCopy can reuse them as they are.
     */
    private static boolean isSimpleJsonType(Object obj) {
	return obj instanceof Integer 
		|| obj instanceof Long 
		|| obj instanceof Boolean
		|| obj instanceof Float
		|| obj instanceof Double;
    }
    
    /**
     * Values of any other type, such as JSONObject.NULL, return null and the caller drops them, so
     * explicit JSON nulls do not survive the copy.
     */
    private static Object getFieldCopy(Object value) {
        if (value != null) {
            if (isSimpleJsonType(value)) { // simple type - just set value
                return value;
            } else if (value instanceof String) { // string - create new one
                return new String((String) value);
            } else if (value instanceof JSONObject) { // json object - deep copy
                return deepCopyJson((JSONObject) value);
            } else if (value instanceof JSONArray) { // json array - deep copy of elements into new array
                JSONArray dst = new JSONArray();
                JSONArray src = (JSONArray) value;
                for (int i = 0; i < src.length(); i++) {
                    Object elem = src.opt(i);
                    elem = getFieldCopy(elem);
                    if (elem != null) {
                        dst.put(elem);
                    }
                }
                return dst;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns null for a null source, or when copying fails, logging the error in that case;
     * nested objects and arrays are copied recursively through getFieldCopy.
     */
    public static JSONObject deepCopyJson(JSONObject source) {
        if (source != null) {
            try {
                JSONObject dst = new JSONObject();
                Iterator<String> keys = source.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    Object value = source.opt(name);
                    value = getFieldCopy(value);
                    if (value != null) {
                        dst.put(name, value);
                    }
                }
                return dst;
            } catch (Exception e) {
        	LogFactory.get().e(DataGenerators.class, "deepCopyJson Error", e);
                return null;
            }
        } else {
            return null;
        }
    }
}
