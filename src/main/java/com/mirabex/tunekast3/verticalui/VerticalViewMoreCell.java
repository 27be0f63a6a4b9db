/*
 * A tappable "view more" cell that broadcasts a menu-item click through the app-local broadcast
 * manager once it is marked ready, so a receiver elsewhere can open the next screen. The setters
 * fill the destination fields before the cell is shown. initialize wires the click handler and
 * styles the label and divider from the UI manager. clearBlockData empties the fields and drops
 * the ready flag, so a reused cell sends nothing until it is set up again. On a tap, the item type
 * of the bound data decides whether the intent goes to a weather screen, a traffic screen, or a
 * generic screen built from destType, url, srcUrl and line1.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.utils.CustomFont;

import java.io.Serializable;

public class VerticalViewMoreCell extends VerticalItemView {

    /**
     * The destination fields start as empty strings and clearBlockData resets them to empty
     * strings. The click handler reads them when the tap happens, so a setter called after
     * setReady still changes what the next tap sends.
     */
    private String url = "";
    private String srcUrl = "";
    private String destType = "";
    private String line1 = "";
    private String line2 = "";
    private String imgUrl = "";
    private String imgMd5 = "";
    private String nextScreenTitle = "";
    /**
     * This optional payload is added to the generic intent under "EXTENDED_DATA" only when it is
     * non-null. It is typed Serializable because Intent.putExtra stores it in the extras bundle.
     */
    private Serializable extendedData;

    /**
     * Gates the click handler. It starts false, setReady sets it and clearBlockData resets it, so
     * a tap on a cell whose data has not been bound yet sends no broadcast.
     */
    private boolean isReady = false;

    public VerticalViewMoreCell(Context context) {
        super(context);
    }

    public VerticalViewMoreCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewMoreCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();
        setClickable(true);
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isReady) {
                    // item type 12: weather, item type 13: traffic
                    if (data != null && BlockFactory.getItemTypeFromLocalId(data.getType()) == 12) {
                        // The weather and traffic branches ignore url and line1. Their next-screen
                        // url comes from the station profile held by the main activity, and their
                        // title comes from nextScreenTitle. Both checks need data to be non-null,
                        // so a cell with null data falls through to the generic branch.
                        Intent intent = new Intent();
                        intent.setAction("com.mirabex.tunekast1717_139.menuItemClicked");
                        intent.putExtra("com.mirabex.tunekast1717_139.USE_NAME", true);
                        intent.putExtra("com.mirabex.tunekast1717_139.menuItemExtras", MenuActions.WEATHER_MENU_NAME);
                        intent.putExtra("com.mirabex.tunekast1717_139.EXTRA_APP_REF_NAME", MenuActions.EVENT_WEATHER);
                        intent.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getWeatherUrl());
                        intent.putExtra("nxt_scrn_title", nextScreenTitle);
                        // The analytics event name is attached only when the inherited
                        // analyticsEvent exists and reports support. Otherwise the receiver gets
                        // no analytics extra.
                        if (analyticsEvent != null && analyticsEvent.supported()) {
                            intent.putExtra("com.mirabex.tunekast1717_139.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                        }
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    }
                    else if (data != null && BlockFactory.getItemTypeFromLocalId(data.getType()) == 13) {
                        Intent intent = new Intent();
                        intent.setAction("com.mirabex.tunekast1717_139.menuItemClicked");
                        intent.putExtra("com.mirabex.tunekast1717_139.USE_NAME", true);
                        intent.putExtra("com.mirabex.tunekast1717_139.menuItemExtras", MenuActions.TRAFFIC_NAME);
                        intent.putExtra("com.mirabex.tunekast1717_139.EXTRA_APP_REF_NAME", MenuActions.EVENT_TRAFFIC);

                        intent.putExtra("nxt_scrn_url", controller.getMainActivity().getStationProfile().getTrafficUrl());
                        intent.putExtra("nxt_scrn_title", nextScreenTitle);
                        if (analyticsEvent != null && analyticsEvent.supported()) {
                            intent.putExtra("com.mirabex.tunekast1717_139.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                        }
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    }
                    else {
                    // In the generic case destType is sent as both the menu name and the app
                    // reference name, line1 becomes the next screen's title, and url is sent under
                    // two keys.
                    Intent intent = new Intent();
                    intent.setAction("com.mirabex.tunekast1717_139.menuItemClicked");
                    intent.putExtra("com.mirabex.tunekast1717_139.USE_NAME", true);
                    intent.putExtra("com.mirabex.tunekast1717_139.menuItemExtras", destType);
                    intent.putExtra("com.mirabex.tunekast1717_139.EXTRA_APP_REF_NAME", destType);

                    intent.putExtra("nxt_scrn_url", url);
                    intent.putExtra("src_url", srcUrl);
                    intent.putExtra("nxt_scrn_title", line1);
                    intent.putExtra("view_type", url);
                    if (analyticsEvent != null && analyticsEvent.supported()) {
                        intent.putExtra("com.mirabex.tunekast1717_139.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                    }
                        // The extendedData field, not the bound data object, is what travels with
                        // the generic intent.
                        if (extendedData != null) {
                            intent.putExtra("EXTENDED_DATA", extendedData);
                        }
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }}
            }
        });
        // The label takes custom font 0. Its size is the dimension in pixels times the font's
        // scale, so a 42px dimension with scale 1.5 gives 63px. COMPLEX_UNIT_PX stops the result
        // from being scaled by screen density a second time.
        TextView textView1 = (TextView) findViewById(R.id.vertical_view_more_label);
        CustomFont font = controller.getUiManager().getCustomFont(0);
        textView1.setTypeface(font.getTypeface());
        float textSize = this.getResources().getDimension(R.dimen.vui_item_more_text_size);
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getScale() * textSize);

        View line = findViewById(R.id.vertical_view_more_line);
        int color = controller.getUiManager().asColor(100);
        line.setBackgroundDrawable(new ColorDrawable(color));
    }

    public void setExtendedData(Serializable data) {
        this.extendedData = data;
    }

    public Serializable getExtendedData() {
        return extendedData;
    }

    public String getUrl() {
        return url;
    }

    public void setReady(boolean ready) {
        this.isReady = ready;
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        this.nextScreenTitle = nextScreenTitle;
    }

    public void setSrcUrl(String srcUrl) {
        this.srcUrl = srcUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDestType() {
        return destType;
    }

    public void setDestType(String destType) {
        this.destType = destType;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getImgMd5() {
        return imgMd5;
    }

    public void setImgMd5(String imgMd5) {
        this.imgMd5 = imgMd5;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    /**
     * Resets every destination field and extendedData and clears the ready flag, so a reused cell
     * ignores taps until it is rebound. nextScreenTitle is kept, so a weather or traffic tap after
     * rebinding uses its last value unless setNextScreenTitle runs again.
     */
    @Override
    public void clearBlockData() {
        super.clearBlockData();
        isReady = false;
        url = "";
        srcUrl = "";
        destType = "";
        line1 = "";
        line2 = "";
        imgUrl = "";
        imgMd5 = "";
        extendedData = null;
    }
}
