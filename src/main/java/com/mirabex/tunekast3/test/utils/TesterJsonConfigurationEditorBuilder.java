/*
 * Builds an Android form inside a scrolling white panel where each flat configuration value gets
 * its own row: a title plus an EditText for text, integers and decimals, or a CheckBox for
 * booleans. Values can be added one by one through the edit methods, or all at once from a
 * JSONObject with fromJson. Each edit call both adds a row and records the field in a list.
 * compile appends an Ok button; its click reads every recorded field back into a new JSONObject
 * and hands it, or null on bad input, to the completion listener. getView supplies the root view,
 * and getResult returns the last collected JSON.
 */
package com.mirabex.tunekast3.test.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Builds a simple form for editing a flat JSON configuration.
 */
public class TesterJsonConfigurationEditorBuilder {

    /**
     * One recorded form field: the JSON key, the kind of value and the view holding it. compile
     * casts the view by type, so STRING, INTEGER and FLOAT entries must hold an EditText and
     * BOOLEAN entries a CheckBox.
     */
    private static class EditableField {
        public static final int TYPE_BOOLEAN = 1;
        public static final int TYPE_FLOAT = 3;
        public static final int TYPE_INTEGER = 2;
        public static final int TYPE_STRING = 0;

    public static final int TYPE_TITLE = 10;
    public static final int TYPE_DESCRIPTION = 11;

    String name;
        int type;
        View view;

    }

    /**
     * Fields in the order they were added. compile writes them in this order, so when two share a
     * name the later value replaces the earlier one in the result.
     */
    private ArrayList<EditableField> fields;
    /**
     * Null until Ok is pressed, and set back to null when any field fails to parse.
     */
    private JSONObject resultJson;

    private Context context;

    private ScrollView root;
    private LinearLayout parent;

    public TesterJsonConfigurationEditorBuilder(Context context) {
        fields = new ArrayList<EditableField>();

        this.context = context;

        // The ScrollView holds a single vertical LinearLayout, and every row and the Ok button go
        // into that inner layout so the whole form scrolls together.
        root = new ScrollView(context);
        parent = new LinearLayout(context);

        parent.setOrientation(LinearLayout.VERTICAL);
        // setBackground is used only above API 16; level 16 and older take the deprecated
        // setBackgroundDrawable path.
        if (Build.VERSION.SDK_INT > 16) {
            parent.setBackground(new ColorDrawable(Color.WHITE));
        } else {
            @SuppressWarnings("deprecation") ColorDrawable d = new ColorDrawable(Color.WHITE);
            parent.setBackgroundDrawable(d);
        }
        // FrameLayout parameters fit the ScrollView's single child, and the wrapped height lets
        // the content grow past the screen and scroll.
        parent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        root.addView(parent);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Appends a full-width vertical row tagged with the given string, which is how
     * findLayoutWithTag finds it later; rows appear in call order.
     */
    public LinearLayout addLayout(String tag) {
        LinearLayout b = new LinearLayout(parent.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setLayoutParams(params);
        b.setTag(tag);
        parent.addView(b);
        return b;
    }

    private TextView createTitle(String title) {
        TextView t = new TextView(parent.getContext());
        t.setText(title);
        t.setTextColor(Color.BLACK);
        t.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        return t;
    }

    public TesterJsonConfigurationEditorBuilder editString(final String field, final String fieldTitle, String value) {
        LinearLayout l = addLayout(field);

        // A null or empty title falls back to the key, so editString("host", null, "a") shows
        // "host" above the box.
        String title = TextUtils.isEmpty(fieldTitle) ? field : fieldTitle;

        TextView t = createTitle(title);
        l.addView(t);

        EditText e = new EditText(parent.getContext());
        e.setText(value);
        e.setTextColor(Color.BLACK);
        e.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        e.setInputType(InputType.TYPE_CLASS_TEXT);
        l.addView(e);
        EditableField f = new EditableField();
        f.name = field;
        f.type = EditableField.TYPE_STRING;
        f.view = e;
        fields.add(f);
        return this;
    }

    public TesterJsonConfigurationEditorBuilder editBoolean(final String field, final String fieldTitle, boolean value) {
        LinearLayout l = addLayout(field);

        String title = TextUtils.isEmpty(fieldTitle) ? field : fieldTitle;

        TextView t = createTitle(title);
        l.addView(t);

        CheckBox e = new CheckBox(parent.getContext());
        e.setChecked(value);
        e.setTextColor(Color.BLACK);
        e.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        l.addView(e);
        EditableField f = new EditableField();
        f.name = field;
        f.type = EditableField.TYPE_BOOLEAN;
        f.view = e;
        fields.add(f);
        return this;
    }

    public TesterJsonConfigurationEditorBuilder editFloat(final String field, final String fieldTitle, float value) {
        LinearLayout l = addLayout(field);

        String title = TextUtils.isEmpty(fieldTitle) ? field : fieldTitle;

        TextView t = createTitle(title);
        l.addView(t);

        EditText e = new EditText(parent.getContext());
        // Float.toString may give scientific notation, e.g. "1.0E-5" for 1e-5f, and
        // Float.parseFloat in compile reads that form back.
        String stringValue = Float.toString(value);
        e.setText(stringValue);
        e.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        e.setTextColor(Color.BLACK);
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        l.addView(e);
        EditableField f = new EditableField();
        f.name = field;
        f.type = EditableField.TYPE_FLOAT;
        f.view = e;
        fields.add(f);
        return this;
    }

    public TesterJsonConfigurationEditorBuilder editInteger(final String field, final String fieldTitle, int value) {
        LinearLayout l = addLayout(field);

        String title = TextUtils.isEmpty(fieldTitle) ? field : fieldTitle;

        TextView t = createTitle(title);
        l.addView(t);

        EditText e = new EditText(parent.getContext());
        String stringValue = Integer.toString(value);
        e.setText(stringValue);
        e.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        e.setTextColor(Color.BLACK);
        e.setInputType(InputType.TYPE_CLASS_NUMBER);
        l.addView(e);
        EditableField f = new EditableField();
        f.name = field;
        f.type = EditableField.TYPE_INTEGER;
        f.view = e;
        fields.add(f);
        return this;
    }

    /**
     * Возвращает контейнер с заданным тэгом
     */
    public LinearLayout findLayoutWithTag(String tag) {
        // Scans only direct children of the form, compares tags without regard to case, and
        // returns the first match. Rows whose tag is null or not a String are skipped, and null is
        // returned when nothing matches. The tag argument must not be null, since equalsIgnoreCase
        // is called on it.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v.getTag() != null) {
                if (v.getTag() instanceof String) {
                    String s = (String) v.getTag();
                    if (tag.equalsIgnoreCase(s)) {
                        return (LinearLayout) v;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The button gets a tagged row like a field but is not recorded in fields, so it adds nothing
     * to the JSON result.
     */
    public TesterJsonConfigurationEditorBuilder addButton(String name, String text, final Runnable action) {
        LinearLayout l = addLayout(name);
        Button b = new Button(parent.getContext());
        b.setText(text);
        b.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                action.run();
            }
        });
        b.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        b.setTextColor(Color.BLACK);
        l.addView(b);
        return this;
    }

    public TesterJsonConfigurationEditorBuilder fromJson(JSONObject json) {
        // Picks an editor from the runtime type of each value, in the order keys() yields them;
        // doubles are narrowed to float, e.g. 0.1 becomes 0.1f.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object o = json.opt(k);
            // opt returns JSONObject.NULL rather than null for a JSON null, so this check does not
            // skip it. Values such as Long, JSONObject, JSONArray or JSONObject.NULL match no
            // branch and get no row.
            if (o != null) {
                if (o instanceof String) {
                    editString(k, null, (String) o);
                } else if (o instanceof Integer) {
                    editInteger(k, null, (Integer) o);
                } else if (o instanceof Boolean) {
                    editBoolean(k, null, (Boolean) o);
                } else if (o instanceof Double) {
                    editFloat(k, null, ((Double) o).floatValue());
                } else if (o instanceof Float) {
                    editFloat(k, null, (Float) o);
                }
            }
        }
        return this;
    }

    public TesterJsonConfigurationEditorBuilder compile(final Runnable onComplete) {
        // The Ok row goes after the rows that exist now, so compile belongs after the edit calls.
        // Fields added later are still collected on click, because the list is read then, but
        // their rows sit below the button.
        RelativeLayout l = new RelativeLayout(parent.getContext());
        parent.addView(l);

        Button b = new Button(parent.getContext());
        b.setText("Ok");
        b.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        l.addView(b);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A fresh object on every click means the result reflects the views' current
                    // contents with no keys left from earlier clicks.
                    resultJson = new JSONObject();
                    for (EditableField f : fields) {
                        switch (f.type) {
                            case EditableField.TYPE_STRING:
                                String s = ((EditText) f.view).getText().toString();
                                resultJson.put(f.name, s);
                                break;
                            case EditableField.TYPE_BOOLEAN:
                                boolean b = ((CheckBox) f.view).isChecked();
                                resultJson.put(f.name, b);
                                break;
                            case EditableField.TYPE_INTEGER:
                                String stringValue = ((EditText) f.view).getText().toString();
                                // parseInt throws for empty text, non-digits, or values outside
                                // int range such as "3000000000"; this ends the loop and lands in
                                // the catch below.
                                int i = Integer.parseInt(stringValue);
                                resultJson.put(f.name, i);
                                break;
                            case EditableField.TYPE_FLOAT:
                                String stringValueFloat = ((EditText) f.view).getText().toString();
                                // A value such as "1e40" parses to Infinity, and org.json's put
                                // rejects non-finite numbers, so that also ends in the catch.
                                float f1 = Float.parseFloat(stringValueFloat);
                                resultJson.put(f.name, f1);
                                break;
                        }
                    }
                } catch (Exception e) {
                    // The partly filled object is discarded, so the listener gets either every
                    // field or null, never a partial result.
                    resultJson = null;
                    LogFactory.get().e(getClass(), "Fail to parse data", e);
                }
                // A RunnableWithParams receives the result, possibly null, through setAndRun.
                // Any other listener is started with onComplete.run().
                if (onComplete instanceof RunnableWithParams<?>) {
                    ((RunnableWithParams<JSONObject>) onComplete).setAndRun(resultJson);
                } else {
                    onComplete.run();
                }
            }
        });
        return this;
    }

    /**
     * Returns the JSON from the last Ok click, or null before any click or after a parse failure.
     */
    public JSONObject getResult() {
        return resultJson;
    }

    public View getView() {
        return root;
    }
}
