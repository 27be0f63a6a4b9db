package com.mirabex.tunekast3.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that ends text too long for its lines with an ellipsis, whatever number of lines it
 * is given.
 */
public class AutoEllipsizedTextView extends TextView {

	public AutoEllipsizedTextView(Context context) {
		super(context);
		// Set in every constructor, so views made in code and from layouts both ellipsize. An
		// ellipsize attribute in a layout is overridden.
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public AutoEllipsizedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public AutoEllipsizedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
