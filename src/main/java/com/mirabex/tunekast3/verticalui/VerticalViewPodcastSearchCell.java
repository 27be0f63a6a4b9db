/*
 * A search field inside the scrolling block list that sends a podcast search as a menu-item-click
 * broadcast over the app-local broadcast manager. While the field has focus, the cell stops the
 * block factory from notifying data-set changes and pauses the list's auto-scroll timer. Losing
 * focus restores both and clears the text, so focus changes drive most of the state. Submitting
 * with the keyboard's search action, or pressing cancel, hands focus back to the cell itself,
 * which triggers that restore. A text watcher swaps the search hint and the clear button as the
 * field becomes empty or non-empty.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuActions;
import com.axhive.utils.StringUtils;

public class VerticalViewPodcastSearchCell extends VerticalItemView {

    /**
     * Both values are sent with every search as nxt_scrn_url and nxt_scrn_title. They start null,
     * so a search made before their setters run carries null extras.
     */
    private String nextScreenUrl;
    private String nextScreeTitle;

    private EditText searchEdit;
    private View cancelSearchButton;
    private View clearSearchButton;
    private View searchHintTextView;

    public VerticalViewPodcastSearchCell(Context context) {
        super(context);
    }

    public VerticalViewPodcastSearchCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalViewPodcastSearchCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNextScreenUrl(String nextScreenUrl) {
        this.nextScreenUrl = nextScreenUrl;
    }

    public void setNextScreeTitle(String nextScreeTitle) {
        this.nextScreeTitle = nextScreeTitle;
    }

    /**
     * The cancel button is shown or hidden through its width rather than its visibility.
     * WRAP_CONTENT shows it, while zero width collapses it and leaves it VISIBLE in the layout.
     */
    private void showSearchButton(boolean isShow) {
        if (isShow) {
            ViewGroup.LayoutParams clearButtonParameters = cancelSearchButton.getLayoutParams();
            clearButtonParameters.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            cancelSearchButton.setLayoutParams(clearButtonParameters);
        }
        else {
            ViewGroup.LayoutParams clearButtonParameters = cancelSearchButton.getLayoutParams();
            clearButtonParameters.width = 0;
            cancelSearchButton.setLayoutParams(clearButtonParameters);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        searchEdit = (EditText) findViewById(R.id.podcast_search_edit);
        cancelSearchButton = findViewById(R.id.podcast_search_cancel);
        clearSearchButton = findViewById(R.id.podcast_search_clear);
        searchHintTextView = findViewById(R.id.podcast_search_icon_layout);

        searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v != searchEdit) {
                    return;
                }

                // On focus, notifications and the auto-scroll timer are stopped before the cancel
                // button appears. While the field is being edited, the list is neither redrawn
                // from data-set notifications nor scrolled automatically.
                if (hasFocus) {
                    controller.getBlockFactory().disableNotifyDataSetChanged();
                    controller.disableAutoScrollTimer();
                    showSearchButton(true);
                    controller.cancelAutoScrollTimer();
                }
                else {
                    // On blur the steps run in reverse: the cancel button is collapsed, the timer
                    // is enabled and started, and notifications are re-enabled. Then the text is
                    // cleared, so any blur throws away text that was not submitted.
                    showSearchButton(false);
                    controller.enableAutoScrollTimer();
                    controller.startAutoScrollTimer();
                    controller.getBlockFactory().enableNotifyDataSetChanged();
                    searchEdit.setText("");

                    hideKeyboard();
                }
            }
        });

        searchEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.requestFocus();
                showSearchButton(true);
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text hides the hint and shows the clear button; emptying the
                // field, including the setText("") calls elsewhere, reverses this.
                if (s.length() > 0) {
                    searchHintTextView.setVisibility(GONE);
                    clearSearchButton.setVisibility(VISIBLE);
                }
                else {
                    searchHintTextView.setVisibility(VISIBLE);
                    clearSearchButton.setVisibility(GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action is handled; returning false for the others leaves
                // them to the EditText's default handling. The query is read before the field is
                // cleared, and requestFocus on the cell moves focus off the field, which fires the
                // blur branch above.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchPodcasts(v.getText().toString());
                    searchEdit.setText("");
                    showSearchButton(false);
                    hideKeyboard();
                    requestFocus();
                    return true;
                }
                return false;
            }
        });

        clearSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear keeps focus in the field so typing can go on. Cancel, by contrast, moves
                // focus away from the field.
                searchEdit.getText().clear();
                searchEdit.requestFocus();
            }
        });

        cancelSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel empties the field and moves focus to the cell, so the blur branch
                // restores scrolling and collapses the cancel button.
                clearSearchButton.setVisibility(GONE);
                searchEdit.getText().clear();
                requestFocus();
                hideKeyboard();
            }
        });

        // The cell is focusable in touch mode and is its own next-focus target in every direction,
        // so it can hold the focus taken from the field. Requesting focus here means the field
        // starts out unfocused.
        this.setFocusable(true);
        this.setNextFocusDownId(this.getId());
        this.setNextFocusUpId(this.getId());
        this.setNextFocusLeftId(this.getId());
        this.setNextFocusRightId(this.getId());

        this.setFocusableInTouchMode(true);
        this.requestFocus();
    }

    private void searchPodcasts(String query) {
        // A query that StringUtils.isEmpty rejects sends nothing, but the caller still clears the
        // field and gives up focus.
        if (StringUtils.isEmpty(query)) {
            return;
        }

        Intent searchIntent = new Intent();
        searchIntent.setAction("com.mirabex.tunekast1717_139.menuItemClicked");
        searchIntent.putExtra("com.mirabex.tunekast1717_139.USE_NAME", true);
        searchIntent.putExtra("nxt_scrn_title", nextScreeTitle);
        searchIntent.putExtra("nxt_scrn_url", nextScreenUrl);
        searchIntent.putExtra("com.mirabex.tunekast1717_139.menuItemExtras", MenuActions.PODCAST_MENU_NAME);
        searchIntent.putExtra("com.mirabex.tunekast1717_139.EXTRA_SEARCH_TEXT", query);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(searchIntent);
    }

    private void hideKeyboard() {
        // Hiding uses the field's window token with no flags, so the keyboard is dismissed
        // whichever view opened it in that window.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    @Override
    public void clearBlockData() {
        // Resetting the text for a reused cell also fires the text watcher, which brings the hint
        // back and hides the clear button.
        super.clearBlockData();
        searchEdit.setText("");
        hideKeyboard();
    }
}
