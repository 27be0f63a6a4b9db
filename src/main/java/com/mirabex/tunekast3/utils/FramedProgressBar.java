/*
 * Draws a row of count frame images with one highlighted slot. onDraw lays the slots out left to
 * right: the slot at index current uses currDrawable at its own width, and the slots after it are
 * shifted past that width. Layout fields are set through setters, but only setCurrent requests a
 * redraw, so other changes appear on the next draw.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class FramedProgressBar extends View {

	private Drawable progressDrawable;
	private Drawable currDrawable;
	private int count;
	private int current;
	private int drawGravity;
	private int drawXPadding;
	
	public FramedProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FramedProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FramedProgressBar(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (progressDrawable != null) {

			// With zero slots there is nothing to lay out, so count must be set before anything
			// appears.
			if (count == 0)
				return;
			
			// The fallback is stored in the field, so the current slot keeps this image even if
			// progressDrawable is replaced later, until setCurrDrawable is called.
			if (currDrawable == null) 
				currDrawable= progressDrawable;
				
			int frameWidth	= progressDrawable.getIntrinsicWidth();
			int frameHeight	= progressDrawable.getIntrinsicHeight();
			
			int currWidth	= currDrawable.getIntrinsicWidth();
			int currHeight	= currDrawable.getIntrinsicHeight();
	
			int totalWidth= 0;
			int startX= 0;
			
			// define align
			if ((drawGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
				totalWidth= drawXPadding;
				totalWidth+= (count - 1) * (drawXPadding + frameWidth);
				totalWidth+= drawXPadding;
				totalWidth+= currWidth;
				startX= (getWidth() - totalWidth);
			} else if ((drawGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
				totalWidth= drawXPadding;
				totalWidth+= (count - 1) * (drawXPadding + frameWidth);
				totalWidth+= drawXPadding;
				totalWidth+= currWidth;
				startX= (getWidth() - totalWidth) / 2;
			}
			int startY= 0;
			// Vertical alignment uses the taller of the two images; any other vertical gravity
			// keeps startY at 0.
			if ((drawGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
				startY= getHeight() - Math.max(currHeight, frameHeight);
			} else if ((drawGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
				startY= (getHeight() - Math.max(currHeight, frameHeight)) / 2;
			}
			
			canvas.save();
			for (int i= 0; i < count; i++) {
				if (i == current) {
					// Slots up to and including current start at
					// startX+padding+(padding+frameWidth)*i.
					int x= startX;
					x+= drawXPadding;
					x+= (drawXPadding + frameWidth) * i;
					
					currDrawable.setBounds(x, startY, x + currWidth, startY + currHeight);
					currDrawable.draw(canvas);
				} else {
					int x= startX;
					
					if (i < current) {
						x+= drawXPadding;
						x+= (drawXPadding + frameWidth) * i;
					} else {
						// Later slots step past currDrawable's width rather than a frame: with the
						// numbers above and current 1, slot 0 is at 4, the current slot spans 18
						// to 38, and slot 2 is at 4+14+4+20=42.
						x+= drawXPadding;
						x+= (drawXPadding + frameWidth) * ((i == 0) ? 0 : (i - 1));
						x+= drawXPadding;
						x+= currWidth;
					}
					progressDrawable.setBounds(x, startY, x + frameWidth, startY + frameHeight);
					progressDrawable.draw(canvas);
				}
			}
			canvas.restore();
		}
	}

	public Drawable getProgressDrawable() {
		return progressDrawable;
	}
	public void setProgressDrawable(Drawable progressDrawable) {
		this.progressDrawable = progressDrawable;
	}
	public Drawable getCurrDrawable() {
		return currDrawable;
	}
	public void setCurrDrawable(Drawable currDrawable) {
		this.currDrawable = currDrawable;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public int getCurrent() {
		return current;
	}
	public void setCurrent(int current) {
		this.current = current;
		invalidate();
	}
	public int getDrawGravity() {
		return drawGravity;
	}
	public void setDrawGravity(int drawGravity) {
		this.drawGravity = drawGravity;
	}
	public int getDrawXPadding() {
		return drawXPadding;
	}
	public void setDrawXPadding(int drawXPadding) {
		this.drawXPadding = drawXPadding;
	}
	
}
