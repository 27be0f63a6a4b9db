/*
 * A playlist tile that pairs a rounded image with a text block. A tap either switches the station
 * or broadcasts the tile's action over the app-local broadcast manager. initialize finds the
 * views, gives the text background and the image the same radius with opposite corner flags, and
 * installs the click handler. The setters store the action fields that the handler reads at tap
 * time. setTitleText and setSubtitleText redraw the text at once through updateText, and
 * clearBlockData empties everything so the cell can be reused.
 */
package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.mirabex.tunekast3.views.RoundedImageView;
import com.axhive.logging.LogFactory;

public class VerticalViewPlaylistCell extends VerticalItemView {

    private String url = "";

    private String destType = "";

    private String title = "";
    private String subtitle = "";

    private String nextScreenTitle = "";
    private String imgUrl = "";
    private String imgMd5 = "";

    /**
     * Only compared against 7. With any other value, or on a single-station app, a tap sends the
     * broadcast instead.
     */
    private int contentType;

    private RoundedImageView imageView;
    private AutoEllipsizedTextView textView;

    /**
     * Extra intent parameters merged into the click intent. clearBlockData empties this Bundle and
     * drops it, which also empties it for any other holder of the same object.
     */
    private Bundle additionalIntentParameters;

    public VerticalViewPlaylistCell(Context context) {
        super(context);
    }

    public VerticalViewPlaylistCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewPlaylistCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        super.initialize();
        // One radius drives both the text background and the image corners. The text's left
        // padding is a quarter of that radius in pixels, so a 16px radius gives 4px of padding.
        float radius = controller.getCalculations().dimen(R.dimen.n_vertical_cell_image_radius);
        textView = (AutoEllipsizedTextView) findViewById(R.id.vertical_view_playlist_text);
        textView.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(getContext(), radius, Color.WHITE, false, false, true, true));
        textView.setPadding(controller.getCalculations().dimenInPixels(R.dimen.n_vertical_cell_image_radius) / 4, 0, 0, 0);
        imageView = (RoundedImageView) findViewById(R.id.vertical_view_playlist_image);
        imageView.setRadius(radius);
        imageView.setCornersEnabled(true, true, false, false);

        setClickable(true);
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // content type 7 on a multistation app: the url holds the station id to switch to
                if (contentType == 7 && controller.getChangeMultistationHelper().isMultistation()) {
                    // url itself is passed to ChangeStationTo as the station id. Any exception is
                    // logged and swallowed, and the return after the catch means no broadcast is
                    // sent in this case, whether or not the switch worked.
                    try {
                        String stationId = url;
                        controller.getChangeMultistationHelper().ChangeStationTo(getContext(), controller.getHandler(),
                                stationId);
                    }
                    catch (Exception e) {
                        LogFactory.get().e(VerticalViewPlaylistCell.class, "Fail to parse next station id");
                    }
                    return;
                }

                // The broadcast sends the subtitle as line1 and nextScreenTitle as line2. title is
                // only displayed and never sent.
                Intent intent = new Intent();
                intent.setAction("com.mirabex.tunekast1717_139.sliderOrCurrentMasterItemClicked");
                intent.putExtra("action_type", destType);
                intent.putExtra("action_url", url);
                intent.putExtra("img_url", imgUrl);
                intent.putExtra("img_md5", imgMd5);
                intent.putExtra("line1", subtitle);
                intent.putExtra("line2", nextScreenTitle);
                // The bundle's keys are copied after the fixed extras, so a matching key replaces
                // one of them. The analytics extra is added last and wins over both.
                if (additionalIntentParameters != null) {
                    intent.putExtras(additionalIntentParameters);
                }
                if (analyticsEvent != null && analyticsEvent.supported()) {
                    intent.putExtra("com.mirabex.tunekast1717_139.EXTRA_ANALYTIC_EVENT", analyticsEvent.getAnalyticsEventName());
                }
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });
    }

    public void setAdditionalIntentParameters(Bundle additionalIntentParameters) {
        this.additionalIntentParameters = additionalIntentParameters;
    }

    /**
     * Both text setters redraw straight away, so they need initialize to have run first, because
     * textView is only assigned there.
     */
    public void setTitleText(String text) {
        title = text;
        updateText();
    }

    public void setSubtitleText(String text) {
        subtitle = text;
        updateText();
    }

    public void setNextScreenTitle(String nextScreenTitle) {
        this.nextScreenTitle = nextScreenTitle;
    }

    public RoundedImageView getImageView() {
        return imageView;
    }

    public void setUrl(String url) {
        this.url = url;

    }

    public void setDestType(String destType) {
        this.destType = destType;
    }

    public void setContentType(int value) {
        this.contentType = value;
    }

    public void setImgMd5(String imgMd5) {
        this.imgMd5 = imgMd5;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    /**
     * Restores the image placeholder through the controller and blanks the text view directly. All
     * string fields are reset, but contentType keeps its old value.
     */
    @Override
    public void clearBlockData()
    {
        super.clearBlockData();
        controller.refreshImageBackground(imageView);
        textView.setText("");

        url = "";
        destType = "";
        title = "";
        nextScreenTitle = "";
        subtitle = "";
        imgUrl = "";
        if (this.additionalIntentParameters != null) {
            this.additionalIntentParameters.clear();
            additionalIntentParameters = null;
        }

        imgMd5 = "";
    }

    /**
     * An empty or null title shows the subtitle alone. Otherwise the title and subtitle go on two
     * lines, so "A" and "B" become "A\nB".
     */
    private void updateText() {
        String text;
        if (TextUtils.isEmpty(title)) {
            text = subtitle;
        }
        else {
            text = title + "\n" + subtitle;
        }
        textView.setText(text);
    }

    /**
     * Unlike clearBlockData, this blanks only the three text fields and leaves url, image and
     * action data as they are.
     */
    public void clearText() {
        title = "";
        nextScreenTitle = "";
        subtitle = "";
        updateText();
    }

    /**
     * Setting the maximum, minimum and exact line count to the same value fixes the text height,
     * so a tile with short text stays the same size as one whose text fills every line.
     */
    public void setMaxTextViewLines(int count) {
        textView.setMaxLines(count);
        textView.setMinLines(count);
        textView.setLines(count);
    }
}
