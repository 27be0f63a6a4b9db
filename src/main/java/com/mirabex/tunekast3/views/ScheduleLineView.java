/*
 * Draws a vertical line with one dot per schedule item, two time strings left of the line and the
 * item's activity text wrapped to its right. init derives every spacing from the measured height
 * of a sample time string. onMeasure wraps each item's text at the width the line will leave and
 * adds the extra lines to the height; onSizeChanged places the line and rewraps at the real width.
 * onDraw then walks the items top to bottom using those cached layouts, and list changes made
 * through this class's own methods call updateVisuals so measuring runs again before drawing.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.mirabex.tunekast3.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a vertical timeline of schedule items, each with two time labels and wrapped activity text.
 */
public class ScheduleLineView extends View {

    /**
     * Holds one item's strings and a wrapped layout that stays null until setLinedTextWidth runs;
     * until then the item counts as one line and draws no activity text.
     */
    public static final class ScheduleItem {
        private String mTime1;
        private String mTime2;
        private String mActivity;
        private StaticLayout mLinedText;

        public ScheduleItem(String time1, String time2, String activity) {
            mTime1 = time1;
            mTime2 = time2;
            mActivity = activity;
            mLinedText = null;
        }

        public String getTime1() { return mTime1; }
        public String getTime2() { return mTime2; }
        public String getActivity() { return mActivity; }

        /**
         * Builds a fresh layout on each call, so the width of the latest call wins.
         */
        public void setLinedTextWidth(int linedTextWidth, TextPaint paint) {
            mLinedText = new StaticLayout(mActivity, paint, linedTextWidth, Layout.Alignment.ALIGN_NORMAL, 1.f, 1.f, true);
        }

        /**
         * Never returns less than 1, so callers can subtract 1 to get the lines beyond the first
         * that need extra height; three wrapped lines add 2 * mTextHeight.
         */
        public int getLineCount() {
            if (mLinedText != null) {
                int n = mLinedText.getLineCount();
                //noinspection SimplifiableIfStatement
                if (n < 1) {
                    return 1;
                } else {
                    return n;
                }
            } else
                return 1;
        }

        public void drawLinedText(Canvas canvas) {
            if (mLinedText != null)
                mLinedText.draw(canvas);
        }
    }

    private List<ScheduleItem> mData = new ArrayList<>();

    /**
     * Static and overwritten from a dimension resource by every init, so the 12 only holds before
     * any view has been built.
     */
    private static int DEFAULT_TEXT_SIZE = 12;
    private static final String TIME_STRING = "00:00 PM";
    /**
     * Time labels are 15% larger than the activity text; a 10 px text size gives 11.5, rounded up
     * to 12.
     */
    private static final double TIME_TEXT_MOD = 1.15;

    private int mTextSize;                        // in pixels
    private int mTimeTextSize;

    private int mDotColor;
    private int mDotSize;                         // in pixels
    private Paint mDotPaint;

    private int mLineThickness;
    private Paint mLinePaint;
    private int mLineX;

    private int mItemHalfHeight;
    private int mLineEnd;

    private int mTextHeight;
    private TextPaint mTextPaint;

    private Paint mTimeTextPaint;
    private int mTimeTextWidth;
    private int mTimeTextHeight;

    private int mTextOffset;

    public ScheduleLineView(Context context) {
        super(context);
        init(null, 0);
    }

    public ScheduleLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ScheduleLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        DEFAULT_TEXT_SIZE = getContext().getResources().getDimensionPixelSize(R.dimen.small_text_size);

        // Load text attributes
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(
                    attrs, R.styleable.ScheduleLineView, defStyle, 0);

            // Index 0 is the first attribute of the ScheduleLineView styleable; the float
            // dimension is truncated to whole pixels.
            mTextSize = (int)a.getDimension(0, DEFAULT_TEXT_SIZE);

            a.recycle();
        } else {
            mTextSize = DEFAULT_TEXT_SIZE;
        }
        mTimeTextSize = (int)Math.ceil(mTextSize * TIME_TEXT_MOD);

        // set default background
        setBackgroundColor(getContext().getResources().getColor(R.color.color_common_background));

        // leave sizes at default
        mLineThickness = 3;

        // Load other defaults
        mDotColor = getContext().getResources().getColor(R.color.color_main_red);
        mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotPaint.setColor(mDotColor);
        mDotPaint.setStyle(Paint.Style.FILL);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(getContext().getResources().getColor(R.color.color_light_gray));
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setStrokeWidth(mLineThickness);
        mLinePaint.setStyle(Paint.Style.STROKE);

        mTimeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTimeTextPaint.setColor(getContext().getResources().getColor(R.color.color_light_gray3));
        mTimeTextPaint.setTextAlign(Paint.Align.LEFT);
        mTimeTextPaint.setTextSize(mTimeTextSize);

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(getContext().getResources().getColor(R.color.color_light_gray));
        mTextPaint.setTypeface(Typeface.SANS_SERIF);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setTextSize(mTextSize);

        Rect rect = new Rect();
        // The time column's width is reserved from this fixed sample, not from the actual time
        // strings, so longer strings can run into the line.
        mTimeTextPaint.getTextBounds(TIME_STRING, 0, TIME_STRING.length(), rect);
        mTimeTextWidth = rect.width();
        mTimeTextHeight = rect.height();

        Rect rect2 = new Rect();
        mTextPaint.getTextBounds(TIME_STRING, 0, TIME_STRING.length(), rect2);
        mTextHeight = rect2.height();

        // With a time text height of 10 px: mTextOffset 20, each item 80 px tall before extra
        // lines, 20 px line stubs at both ends, and a dot radius of half the activity text height.
        mTextOffset = mTimeTextHeight * 2;
        mItemHalfHeight = mTextOffset * 4 / 2;
        mLineEnd = mTextOffset;
        mDotSize = mTextHeight / 2;
    }

    public void setDotColor(int dotColor) {
        mDotPaint.setColor(dotColor);
        updateVisuals();
    }

    /**
     * EXACTLY takes the spec size; AT_MOST takes it only when content is larger (content 300 under
     * AT_MOST 200 gives 200, under AT_MOST 500 gives 300); any other mode keeps the content size.
     */
    private int resolveSizeSimple(int contentSize, int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        boolean exactly = false;
        switch (specMode) {
            case MeasureSpec.AT_MOST:
                exactly = specSize < contentSize;
                break;
            case MeasureSpec.EXACTLY:
                exactly = true;
                break;
        }
        return exactly ? specSize : contentSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure contents
        Rect bounds = new Rect();
        // Each activity is measured as one unwrapped line, so the desired width is the room needed
        // to show the longest text without wrapping.
        int maxTextWidth = 0;
        for (int i=0; i<mData.size(); ++i) {
            String text = mData.get(i).getActivity();
            mTextPaint.getTextBounds(text, 0, text.length(), bounds);
            if (bounds.width() > maxTextWidth) {
                maxTextWidth = bounds.width();
            }
        }

        // Sums the left margin (at least mTextOffset), the time column, the gap to the line, the
        // right margin, the gap after the line and the widest text.
        int contentWidth = Math.max(getPaddingLeft(), mTextOffset) + mTimeTextWidth + mTextOffset +
                           Math.max(getPaddingRight(), mTextOffset) + mTextOffset + maxTextWidth;

        // adjust desired measured size according to specs
        int finalWidth = resolveSizeSimple(contentWidth, widthMeasureSpec);

        // Wraps the text to the space right of the line, placed as onSizeChanged places it, so the
        // lines counted for the height are the lines drawn.
        int lineX = Math.max(2 * finalWidth / 5, Math.max(getPaddingLeft(), mTextOffset) + mTimeTextWidth + mTextOffset);
        int listTextWidth = finalWidth - lineX - mTextOffset - Math.max(getPaddingRight(), mTextOffset);

        int totalLineHeight = 0;
        for (int i=0; i<mData.size(); ++i) {
            ScheduleItem item = mData.get(i);
            item.setLinedTextWidth(listTextWidth, mTextPaint);
            // Only lines beyond the first add height, each worth mTextHeight.
            totalLineHeight += (item.getLineCount() - 1);
        }
        int extraLineHeight = totalLineHeight * mTextHeight;
        // Per item two half-heights, plus a stub above the first item and below the last.
        int contentHeight = getPaddingTop() + getPaddingBottom() + mItemHalfHeight * 2 * mData.size() + mLineEnd * 2 + extraLineHeight;

        setMeasuredDimension(finalWidth, resolveSizeSimple(contentHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The line sits at two fifths of the width but never left of where the time column fits;
        // with minLineX 150, width 500 gives 200, while width 300 gives 120, raised to 150.
        mLineX = 2 * w / 5;
        int minLineX = Math.max(getPaddingLeft(), mTextOffset) + mTimeTextWidth + mTextOffset;
        mLineX = (mLineX < minLineX) ? minLineX : mLineX;

        // Wraps text to the space right of the line, the width onMeasure counted the lines at.
        int listTextWidth = w - mLineX - mTextOffset - Math.max(getPaddingRight(), mTextOffset);
        for(int i=0; i<mData.size(); ++i) {
            ScheduleItem item = mData.get(i);
            item.setLinedTextWidth(listTextWidth, mTextPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int x = mLineX;
        int y = getPaddingTop();

        canvas.drawLine(x, y, x, y + mLineEnd, mLinePaint);
        y = y + mLineEnd;

        for(int i=0; i<mData.size(); ++i) {
            ScheduleItem item = mData.get(i);
            // Each item's dot and centre sit mItemHalfHeight below the item's top.
            int yCenter = y + mItemHalfHeight;
            int yOffset = yCenter;

            int linedTextHeight = (item.getLineCount() - 1) * mTextHeight;

            int timeX = x - mTimeTextWidth - mTextOffset;
            // The first time is drawn above the centre and the second below it, mTextOffset / 2
            // apart on either side.
            canvas.drawText(item.getTime1(), timeX, yOffset - mTextOffset / 2, mTimeTextPaint);
            yOffset += mTimeTextHeight;
            canvas.drawText(item.getTime2(), timeX, yOffset + mTextOffset / 2, mTimeTextPaint);

            yOffset = yCenter;
            // The wrapped text starts one text height above the centre, so its first line sits
            // about level with the dot.
            yOffset -= mTextHeight;
            canvas.save();
            canvas.translate(x + mTextOffset, yOffset);
            item.drawLinedText(canvas);
            canvas.restore();

            // The segment also covers the item's extra wrapped lines, and the dot is drawn after
            // it so it sits on top of the line.
            canvas.drawLine(x, yCenter - mItemHalfHeight, x, yCenter + mItemHalfHeight + linedTextHeight, mLinePaint);
            canvas.drawCircle(x, yCenter, mDotSize, mDotPaint);
            // Advances by the same amount onMeasure counted per item, keeping the drawn height
            // equal to the measured one.
            y = y + (mItemHalfHeight * 2 + linedTextHeight);
        }

        canvas.drawLine(x, y, x, y + mLineEnd, mLinePaint);
    }

    private void updateVisuals() {
        // Layout is requested because item count and wrapping change the height, and invalidate
        // forces a redraw.
        requestLayout();
        invalidate();
    }


    public void clearSchedule() {
        mData.clear();
        updateVisuals();
    }

    public void addScheduleItem(ScheduleItem item) {
        mData.add(item);
        updateVisuals();
    }

    public List<ScheduleItem> getSchedule() {
        return mData;
    }

    /**
     * A null list is ignored; otherwise the given list object itself becomes the data, so the
     * caller's later edits to it show up without calling updateVisuals.
     */
    public void setSchedule(List<ScheduleItem> data) {
        if (null != data) {
            mData = data;
            updateVisuals();
        }
    }
}
