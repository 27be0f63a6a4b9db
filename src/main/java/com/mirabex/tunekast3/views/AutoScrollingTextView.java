/*
 * Draws a single line of text itself with one Paint instead of using a TextView. Setters that
 * change the text or its size, face or style request a new layout, so onMeasure can size the view
 * to the measured text plus padding. Setters for colour, centring and letter spacing only redraw.
 * When the text is wider than the space inside the padding, startScrolling makes onDraw advance a
 * horizontal offset from the elapsed time and schedule its own next frame. stopScrolling and
 * setText move the text back to its start.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * One line of text, vertically centred. Text wider than the view runs from right to left in a loop
 * while scrolling is started; text that fits stays put, centred if asked. Sizes are in pixels.
 */
public class AutoScrollingTextView extends View {

	private static final float DEFAULT_TEXT_SIZE_SP = 16f;
	/** Scrolling speed in dp per second. */
	private static final float SCROLL_SPEED_DP = 40f;
	/**
	 * Delay in milliseconds between scrolling frames, roughly 33 frames a second.
	 */
	private static final long FRAME_DELAY = 30L;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String text = "";
	private boolean centered = false;
	private boolean scrolling = false;
	private float offset = 0f;
	/**
	 * Uptime of the last scrolling frame. A value of 0 means no frame yet, so the next frame draws
	 * without moving the text.
	 */
	private long lastFrameTime = 0L;

	public AutoScrollingTextView(Context context) {
		super(context);
		init();
	}

	public AutoScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		paint.setColor(Color.BLACK);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP,
				getResources().getDisplayMetrics()));
	}

	public void setText(CharSequence text) {
		this.text = text == null ? "" : text.toString();
		offset = 0f;
		// Clearing lastFrameTime keeps the time spent before the new text from being added to its
		// offset.
		lastFrameTime = 0L;
		requestLayout();
		invalidate();
	}

	public CharSequence getText() {
		return text;
	}

	public void setTextColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	/**
	 * @param size text size in pixels
	 */
	public void setTextSize(float size) {
		paint.setTextSize(size);
		requestLayout();
		invalidate();
	}

	/**
	 * @return text size in pixels
	 */
	public float getTextSize() {
		return paint.getTextSize();
	}

	public void setTextBold(boolean bold) {
		setTypeface(paint.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL);
	}

	public void setCenteredText(boolean centered) {
		this.centered = centered;
		invalidate();
	}

	public Typeface getTypeface() {
		return paint.getTypeface();
	}

	public void setTypeface(Typeface typeface, int style) {
		paint.setTypeface(Typeface.create(typeface, style));
		requestLayout();
		invalidate();
	}

	public void setLetterSpacing(float letterSpacing) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			paint.setLetterSpacing(letterSpacing);
			invalidate();
		}
	}

	public void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			// Reset so that the first frame after starting does not jump by all the time that
			// passed while stopped.
			lastFrameTime = 0L;
			invalidate();
		}
	}

	public void stopScrolling() {
		scrolling = false;
		offset = 0f;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint.FontMetrics metrics = paint.getFontMetrics();
		int wantedWidth = (int) Math.ceil(paint.measureText(text)) + getPaddingLeft() + getPaddingRight();
		int wantedHeight = (int) Math.ceil(metrics.descent - metrics.ascent) + getPaddingTop() + getPaddingBottom();
		// resolveSize keeps the wanted size only within the parent's limits; text still wider than
		// the width granted is handled by scrolling in onDraw.
		setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int left = getPaddingLeft();
		int available = getWidth() - left - getPaddingRight();
		if (available <= 0 || text.length() == 0) {
			return;
		}
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Centres the glyph box between the top and bottom padding. Ascent is negative, so
		// subtracting half of ascent plus descent moves the baseline down. For example, a 40 px
		// inner height with ascent -15 and descent 5 puts the baseline 20 + 5 = 25 px below the
		// top padding.
		float baseline = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f
				- (metrics.ascent + metrics.descent) / 2f;
		float textWidth = paint.measureText(text);

		canvas.save();
		// Clipping to the padded box keeps text that overflows or scrolls from drawing over the
		// padding.
		canvas.clipRect(left, getPaddingTop(), left + available, getHeight() - getPaddingBottom());
		if (textWidth <= available) {
			float x = centered ? left + (available - textWidth) / 2f : left;
			canvas.drawText(text, x, baseline, paint);
		} else if (!scrolling) {
			canvas.drawText(text, left, baseline, paint);
		} else {
			// the text runs in a loop, followed by a gap of a third of the view
			float cycle = textWidth + available / 3f;
			long now = SystemClock.uptimeMillis();
			if (lastFrameTime != 0L) {
				float speed = SCROLL_SPEED_DP * getResources().getDisplayMetrics().density;
				// The offset grows with the elapsed time and wraps at the cycle. At density 2 the
				// speed is 80 px a second, so a 30 ms frame adds 2.4 px.
				offset = (offset + speed * (now - lastFrameTime) / 1000f) % cycle;
			}
			lastFrameTime = now;
			canvas.drawText(text, left - offset, baseline, paint);
			// The second copy sits one cycle behind the first, so it is already coming in after
			// the gap as the first leaves on the left.
			canvas.drawText(text, left - offset + cycle, baseline, paint);
			// Each scrolling frame schedules the next. Once scrolling stops, onDraw takes another
			// branch that schedules nothing, so the loop ends.
			postInvalidateDelayed(FRAME_DELAY);
		}
		canvas.restore();
	}
}
