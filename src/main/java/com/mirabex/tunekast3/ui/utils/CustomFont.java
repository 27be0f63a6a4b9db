/*
 * Describes one configured font, with its id, source, path, style, scale, letter spacing and the
 * resolved Typeface, and builds a map of these fonts from two JSON strings in resources.
 * loadCustomFonts parses the default config and then the custom one, runs parse on each array
 * entry and stores the result under its id, so custom entries replace default ones with the same
 * id. parse turns the id, style and source strings into the Ids, Source and Typeface constants. It
 * then resolves the typeface through fromSystem, fromAssets or fromFile and falls back to the
 * platform default for the style when loading yields null.
 */
package com.mirabex.tunekast3.ui.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.axhive.logging.LogFactory;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomFont {
    /**
     * The letter spacing parse uses when an entry has no lettersSpacing key; a font built without
     * parse keeps 0.
     */
    public static final float DEFAULT_LETTERS_SPACING = 0.05f;

    /**
     * The field defaults give a plain normal-weight font with id DEFAULT, unknown source, empty
     * path, scale 1 and no extra spacing.
     */
    private Typeface typeface = Typeface.DEFAULT;
    private int id = Ids.DEFAULT;
    private int source = Source.UNKNOWN;
    private String path = "";
    private int style = Typeface.NORMAL;
    private float scale = 1.0f;
    private float lettersSpacing = 0.0f;

    public float getLettersSpacing() {
        return lettersSpacing;
    }

    public void setLettersSpacing(float lettersSpacing) {
        this.lettersSpacing = lettersSpacing;
    }

    /**
     * Each with* method sets one field and returns this, so a font can be built in one chained
     * expression, as in the fallback of loadCustomFonts.
     */
    public CustomFont withStyle(int style) {
        this.style = style;
        return this;
    }

    public CustomFont withScale(float scale) {
        this.scale = scale;
        return this;
    }

    public CustomFont withId(int id) {
        this.id = id;
        return this;
    }

    public CustomFont withTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public CustomFont withSource(int source) {
        this.source = source;
        return this;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * The map is filled in place and never cleared; existing entries survive unless an entry with
     * the same id replaces them.
     */
    public static void loadCustomFonts(HashMap<Integer, CustomFont> fonts, Context context) {
        String defFonts = context.getString(R.string.default_font_config);
        try {
            // Only the JSONObject constructor here can throw JSONException, because the opt* calls
            // return defaults instead. A malformed config therefore adds none of its entries.
            JSONObject json = new JSONObject(defFonts);
            JSONArray jar = json.optJSONArray("fonts");
            if (jar != null) {
                for (int i = 0; i < jar.length(); i++) {
                    JSONObject fontJson = jar.optJSONObject(i);

                    CustomFont font = new CustomFont();
                    font.parse(context, fontJson);

                    // Entries whose id string is not recognised all parse to Ids.UNKNOWN (-1), so
                    // among them only the last one stays in the map.
                    fonts.put(font.getId(), font);
                }
            }
        } catch (JSONException e) {
            LogFactory.get().e("Fail to load default fonts", e);

            // When the default config cannot be parsed, a font is placed under Ids.DEFAULT so that
            // key still resolves.
            fonts.put(CustomFont.Ids.DEFAULT, new CustomFont().withId(CustomFont.Ids.DEFAULT));
            fonts.put(CustomFont.Ids.DEFAULT, new CustomFont().withId(CustomFont.Ids.DEFAULT).withTypeface(Typeface.DEFAULT_BOLD).withStyle(Typeface.BOLD));
        }

        // The custom config is read second, so its entries override the defaults: a custom entry
        // with id "title" replaces the default TITLE font. A parse failure here only logs and
        // leaves the defaults in place.
        defFonts = context.getString(R.string.custom_font_config);
        try {
            JSONObject json = new JSONObject(defFonts);
            JSONArray jar = json.optJSONArray("fonts");
            if (jar != null) {
                for (int i = 0; i < jar.length(); i++) {
                    JSONObject fontJson = jar.optJSONObject(i);

                    CustomFont font = new CustomFont();
                    font.parse(context, fontJson);

                    fonts.put(font.getId(), font);
                }
            }
        } catch (JSONException e) {
            LogFactory.get().e("Fail to load custom fonts", e);
        }
    }

    /**
     * These ids are the keys of the fonts map; parse maps the lower-cased strings default,
     * default_bold, title, title_bold and more to them.
     */
    public static class Ids {
        public static final int UNKNOWN = -1;
        public static final int DEFAULT = 0;
        public static final int DEFAULT_BOLD = 1;
        public static final int TITLE = 10;
        public static final int TITLE_BOLD = 11;
        public static final int MORE = 15;
    }

    /**
     * Records where the typeface came from; parse sets it from the lower-cased source string.
     */
    public static class Source {
        public static final int UNKNOWN = -1;
        public static final int DEFAULT_FONT = 0;
        public static final int SYSTEM_FONT = 1;
        public static final int FROM_ASSETS = 2;
        public static final int FROM_FILE = 3;
    }

    /**
     * Values are matched without regard to case, because each string is lower-cased first. Style
     * is parsed before source because every typeface call below uses this.style. Example:
     * {"id":"Title","style":"BOLD","source":"assets","path":"t.ttf","scale":1.2} gives id TITLE,
     * style BOLD, scale 1.2 and a typeface from fonts/t.ttf. If that asset fails to load, the bold
     * default typeface is used and scale drops to 1.
     */
    public void parse(Context context, JSONObject json) {
        String idString = json.optString("id", "unknown").toLowerCase();
        switch (idString) {
            case "default":
                this.id = CustomFont.Ids.DEFAULT;
                break;
            case "default_bold":
                this.id = CustomFont.Ids.DEFAULT_BOLD;
                break;
            case "title":
                this.id = CustomFont.Ids.TITLE;
                break;
            case "title_bold":
                this.id = CustomFont.Ids.TITLE_BOLD;
                break;
            case "more":
                this.id = CustomFont.Ids.MORE;
                break;
            default:
                this.id = CustomFont.Ids.UNKNOWN;
        }

        // An unknown style string falls back to NORMAL, the same as a missing key.
        String styleString = json.optString("style", "normal").toLowerCase();
        switch (styleString) {
            case "normal":
                this.style = Typeface.NORMAL;
                break;
            case "bold":
                this.style = Typeface.BOLD;
                break;
            case "italic":
                this.style = Typeface.ITALIC;
                break;
            case "bold_italic":
                this.style = Typeface.BOLD_ITALIC;
                break;
            default:
                this.style = Typeface.NORMAL;
        }

        // Scale defaults to 1 and letter spacing to DEFAULT_LETTERS_SPACING when absent; scale may
        // still be reset to 1 below.
        this.scale = (float) json.optDouble("scale", 1);
        this.lettersSpacing = (float) json.optDouble("lettersSpacing", DEFAULT_LETTERS_SPACING);

        String sourceString = json.optString("source", "unknown").toLowerCase();
        switch (sourceString) {
            // The default source keeps the configured scale, while every fallback path and an
            // unknown source force scale to 1.
            case "default":
                this.source = Source.DEFAULT_FONT;
                this.typeface = Typeface.defaultFromStyle(this.style);
                break;
            case "system":
                this.source = Source.SYSTEM_FONT;
                // System fonts are looked up by the name key, while the assets and file sources
                // read the path key.
                this.path = json.optString("name", "");
                this.typeface = fromSystem(this.path, this.style);
                if (this.typeface == null) {
                    this.typeface = Typeface.defaultFromStyle(this.style);
                    this.scale = 1;
                }
                break;
            case "assets":
                this.source = Source.FROM_ASSETS;
                this.path = json.optString("path", "");
                this.typeface = fromAssets(context, this.path);
                if (this.typeface == null) {
                    this.typeface = Typeface.defaultFromStyle(this.style);
                    this.scale = 1;
                }
                break;
            case "file":
                this.source = Source.FROM_FILE;
                this.path = json.optString("path", "");
                this.typeface = fromFile(this.path);
                if (this.typeface == null) {
                    this.typeface = Typeface.defaultFromStyle(this.style);
                    this.scale = 1;
                }
                break;
            default:
                this.source = Source.UNKNOWN;
                this.typeface = Typeface.defaultFromStyle(this.style);
                this.scale = 1;
        }
    }

    /**
     * Returns null without calling Typeface when the name is null or empty, and also when creation
     * throws anything; parse treats null as the signal to fall back.
     */
    public static Typeface fromSystem(String name, int style) {
        Typeface result = null;
        if (!TextUtils.isEmpty(name)) {
            try {
                result = Typeface.create(name, style);
            } catch (Throwable e) {
                LogFactory.get().e("Fail to load system font = " + name + ", style = " + style + ", use default font", e);
            }
        }
        return result;
    }

    public static Typeface fromAssets(Context context, String path) {
        Typeface result = null;
        if (!TextUtils.isEmpty(path)) {
            try {
                // Asset paths are relative to the fonts folder, so path "a.ttf" loads fonts/a.ttf.
                result = Typeface.createFromAsset(context.getAssets(), "fonts/" + path);
            } catch (Throwable e) {
                LogFactory.get().e("Fail to load font from assets. Path = " + path + ", use default font", e);
            }
        }
        return result;
    }

    public static Typeface fromFile(String path) {
        Typeface result = null;
        if (!TextUtils.isEmpty(path)) {
            try {
                // The path is passed as given, with no folder prefix.
                result = Typeface.createFromFile(path);
            } catch (Throwable e) {
                LogFactory.get().e("Fail to load font from assets. Path = " + path + ", use default font", e);
            }
        }
        return result;
    }
}
