/*
 * Builds the tag list in code: one CheckBox for each entry the helper returns, labelled with the
 * helper's title for that tag, or with the tag key when there is none. Each toggle writes the new
 * value into the entry and calls sendTags straight away, so there is no save step. A null tag list
 * leaves the screen empty.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.OneSignalHelper;
import com.google.inject.Inject;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Lets the user pick which push notification topics (OneSignal tags) to receive: one check box
 * per tag, and each change is sent to OneSignal at once.
 */
public class OneSignalTagsSetupActivity extends BaseActivity {

    @Inject
    private OneSignalHelper oneSignalHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.one_signal_tags_setup);

        ((TextView) findViewById(R.id.header_title_textview)).setText(R.string.one_signal_tags_title);
        findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout list = (LinearLayout) findViewById(R.id.one_signal_tags_list);
        // Each entry pairs a tag key with whether it is currently on.
        ArrayList<AbstractMap.SimpleEntry<String, Boolean>> tags = oneSignalHelper.getTags();
        if (tags != null) {
            for (final AbstractMap.SimpleEntry<String, Boolean> tag : tags) {
                CheckBox checkBox = new CheckBox(this);
                String title = oneSignalHelper.getTitle(tag.getKey());
                // A tag without a title still gets a box, labelled with its raw key.
                checkBox.setText(title != null ? title : tag.getKey());
                checkBox.setTextColor(getResources().getColor(R.color.ads_page_text));
                // Set before the listener is attached, so the starting state does not trigger a
                // send.
                checkBox.setChecked(tag.getValue());
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The helper hands out the module's own list, so this is what is sent.
                        tag.setValue(isChecked);
                        // Each single change causes a send; there is no batching.
                        oneSignalHelper.sendTags();
                    }
                });
                // Each box fills the row's width.
                list.addView(checkBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Left empty: the check boxes are rebuilt from the helper on every create, so there is nothing
     * to load, save or restore.
     */
    @Override
    protected void onLoad() {
    }

    @Override
    protected void onRestore() {
    }

    @Override
    protected void onSave() {
    }
}
