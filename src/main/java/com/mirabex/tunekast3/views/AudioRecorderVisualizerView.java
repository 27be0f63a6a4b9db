package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mirabex.tunekast3.R;

import java.util.LinkedList;

/**
 * Scrolling level meter of the audio being recorded or played: the recorder thread adds samples
 * with updateVisualizer, the UI thread invalidates the view, which draws the newest sample at the
 * right as a bar centred on the middle line.
 */
public class AudioRecorderVisualizerView extends View {
	private static final int BAR_WIDTH = 3;
	private static final int BAR_STEP = 5;

	private final LinkedList<Float> amplitudes = new LinkedList<Float>();
	private final Paint paint = new Paint();

	public AudioRecorderVisualizerView(Context context) {
		this(context, null);
	}

	public AudioRecorderVisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(context.getResources().getColor(R.color.color_recorder_visualizer));
		paint.setStrokeWidth(BAR_WIDTH);
	}

	public void clearAmplitudes() {
		synchronized (amplitudes) {
			amplitudes.clear();
		}
	}

	/** Adds one sample (any thread); the bar's height is its share of the loudest possible sample. */
	public void updateVisualizer(short sample) {
		// A level from 0 to 1: a sample of -16384 gives about 0.5. Short.MIN_VALUE gives slightly
		// over 1, hence the min below.
		float level = Math.abs((float) sample) / Short.MAX_VALUE;
		// One sample is kept per BAR_STEP pixels, so a 500 px wide view keeps 100. Before layout
		// the width is 0 and only one is kept.
		int max = Math.max(1, getWidth() / BAR_STEP);
		synchronized (amplitudes) {
			amplitudes.add(Math.min(1f, level));
			while (amplitudes.size() > max) {
				amplitudes.removeFirst();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int middle = getHeight() / 2;
		float x = getWidth() - BAR_WIDTH;
		canvas.drawLine(0, middle, getWidth(), middle, paint);
		synchronized (amplitudes) {
			// Newest first, drawn from the right edge leftwards; drawing stops at the left edge.
			for (int i = amplitudes.size() - 1; i >= 0 && x >= 0; i--, x -= BAR_STEP) {
				// At least 1 px on each side of the middle line, so silence still shows a small
				// bar.
				float half = Math.max(1f, amplitudes.get(i) * middle);
				canvas.drawLine(x, middle - half, x, middle + half, paint);
			}
		}
	}
}
