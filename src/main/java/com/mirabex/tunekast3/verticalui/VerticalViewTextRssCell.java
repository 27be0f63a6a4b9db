/*
 * Renders one headline row of a text feed block and turns a tap into a local broadcast asking for
 * the item's link to be opened. Callers fill the cell through its setters, including text, source,
 * url, titles, guid, content text, alignment and line count. They also toggle setIsLoading while
 * data is missing. clearBlockData resets the shown texts and the stored strings except the
 * next-screen title. The click listener reads the fields when the tap happens, so the values set
 * last are the ones sent.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

/**
 * One headline of a text RSS block (layout vertical_view_text_rss_cell): the headline and its
 * source; a tap opens the item's link in the web screen.
 */
public class VerticalViewTextRssCell extends VerticalItemView {

    private TextView textView;
    private TextView sourceView;
    private View loadingView;

    /**
     * Fields start as empty strings, but only setSource maps null to empty; the other setters
     * store null as given.
     */
    private String contentText = "";
    private String source = "";
    private String guid = "";
    private String nextScreenTitle = "";
    private String url = "";

    public VerticalViewTextRssCell(Context context) {
        super(context);
    }

    public VerticalViewTextRssCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewTextRssCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();
        textView = (TextView) findViewById(R.id.vertical_view_text_rss_text);
        sourceView = (TextView) findViewById(R.id.vertical_view_text_rss_source);
        loadingView = findViewById(R.id.vertical_view_text_rss_loading);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a url a tap does nothing, which also covers a cell just emptied by
                // clearBlockData.
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                // no menu alias: the menu receiver opens nxt_scrn_url in the web content screen
                Intent intent = new Intent();
                intent.setAction("com.mirabex.tunekast1717_139.menuItemClicked");
                intent.putExtra("nxt_scrn_url", url);
                // Falls back to the source as the screen title when no next-screen title was set;
                // setSource keeps source non-null.
                intent.putExtra("nxt_scrn_title", TextUtils.isEmpty(nextScreenTitle) ? source : nextScreenTitle);
                // The analytics extra is added only when an event exists and reports itself
                // supported.
                if (analyticsEvent != null && analyticsEvent.supported()) {
                    intent.putExtra("com.mirabex.tunekast1717_139.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                }
                // Goes through LocalBroadcastManager, so only receivers registered with it in this
                // process get the intent.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });
    }

    public void setMaxLines(int lines) {
        textView.setMaxLines(lines);
        // Setting both the maximum and the exact line count keeps the row the same height even for
        // a short headline.
        textView.setLines(lines);
    }

    /**
     * While loading the cell shows a placeholder bar instead of its text.
     */
    public void setIsLoading(boolean loading) {
        loadingView.setVisibility(loading ? VISIBLE : GONE);
        // INVISIBLE rather than GONE keeps the texts' space, so the row keeps its size when
        // loading ends.
        textView.setVisibility(loading ? INVISIBLE : VISIBLE);
        sourceView.setVisibility(loading ? INVISIBLE : VISIBLE);
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public String getContentText() {
        return contentText;
    }

    public void setSource(String source) {
        this.source = source == null ? "" : source;
        sourceView.setText(this.source);
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getGuid() {
        return guid;
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        this.nextScreenTitle = nextScreenTitle;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTextAlign(int gravity) {
        // The headline stays vertically centred whatever horizontal gravity is passed, while the
        // source line takes the gravity as given.
        textView.setGravity(gravity | Gravity.CENTER_VERTICAL);
        sourceView.setGravity(gravity);
    }

    @Override
    public void clearBlockData() {
        super.clearBlockData();
        textView.setText("");
        sourceView.setText("");
        contentText = "";
        source = "";
        guid = "";
        url = "";
    }
}
