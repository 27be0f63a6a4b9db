package com.mirabex.tunekast3.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * View that shows list text lines one by one with specified delay.
 */
public class TextLinesSwitcher extends ViewController {

	/** Default value for switching lines. */
	public static final long DEFAULT_TEXT_SWITCH_DELAY = 5000L;
	
	/** Text switcher that shows text lines. */
	private TextSwitcher textSwitcher;
	/** First text view that gets the text color. */
	private TextView textView1;
	/** Second text view that gets the text color. */
	private TextView textView2;
	
	/** List of lines to show one by one. */
	private ArrayList<String> lines = null;
	/** Index of current shown text line. */
	private int currentLine = -1;
	
	/** Timer that switches lines. */
	private Timer timer = null;
	/** Delay for switch text lines. */
	private long delay = DEFAULT_TEXT_SWITCH_DELAY;
	
	/**
	 * Initializes a new instance of the TextLinesSwitcher class. 
	 * @param context Application context.
	 */
	public TextLinesSwitcher(Context context) {
		super(context);
	}

	@Override
	public void initializeUi(ViewGroup parent, int layoutResourceId) {
		super.initializeUi(parent, layoutResourceId);
		
		textSwitcher = (TextSwitcher)view.findViewById(R.id.textSwitcher);
		textView1 = (TextView)view.findViewById(R.id.vertical_view_more_label);
		textView2 = (TextView)view.findViewById(R.id.textView2);
		
		// The first line is shown right away. Later lines follow from the timer.
		switchNext();
	}

	/**
	 * Sets the list of the lines to show one by one.
	 * @param lines New list for set. Can be null.
	 */
	synchronized public void setTextLines(ArrayList<String> lines) {
		this.lines = lines;
		// Only resets the index. The next switchNext starts from the first line, but a running
		// timer keeps its old schedule.
		currentLine = -1;
	}
	
	/**
	 * Sets the list of the lines to show one by one. The lines showing are restarted.
	 * @param lines New list for set. Can be null.
	 */
	synchronized public void setTextLinesAndRestart(ArrayList<String> lines) {
		cancelTimer();
		
		this.lines = lines;
		currentLine = -1;

		switchNext();
	}
	
	/**
	 * Gets the list of the lines to show one by one.
	 * @return List of the lines or null if switcher has text.
	 */
	synchronized public ArrayList<String> getLines() {
		return lines;
	}

	/**
	 * Sets the delay for showing next text lines.
	 * @param delay New delay in milliseconds for applying new delay.
	 */
	synchronized public void setSwitchDelay(long delay) {
		this.delay = delay;
	}

	/**
	 * Sets the delay for showing next text lines and starts at once with timer reinitialization.
	 * @param delay New delay in milliseconds for applying new delay.
	 */
	synchronized public void setSwitchDelayAndRestart(long delay) {
		cancelTimer();
		
		this.delay = delay;
		// Restarts timing even if there are zero or one lines. The next switchNext then cancels
		// it.
		createTimer();
	}
	
	/**
	 * Gets the delay for showing next text lines.
	 * @return Delay in milliseconds for showing next text line.
	 */
	synchronized public long getSwitchDelay() {
		return delay;
	}

	/**
	 * Sets text to switcher and stop showing list of lines.
	 * @param text New text.
	 */
	synchronized public void setText(String text) {
		// Synchronized like the other setters, so it does not race with a timer thread running
		// switchNext.
		cancelTimer();
		currentLine = -1;
		
		if (null != lines) {
			// Clears the caller's list in place, because the list is kept by reference and not
			// copied.
			lines.clear();
			lines = null;
		}
		
		if (null != textSwitcher) {
			textSwitcher.setCurrentText(text);
		}
	}
	
	/**
	 * Sets color of all text in text view.
	 * @param textColor New color of the text.
	 */
	public void setTextColor(int textColor) {
		if (textView1 != null) {
			textView1.setTextColor(textColor);
		}
		if (textView2 != null) {
			textView2.setTextColor(textColor);
		}
	}
	
	/**
	 * Shows next text lines and sets next run out time.
	 */
	synchronized private void switchNext() {
		boolean needTimer = false;
		
		final String nextText;
		final boolean oneLine;
		
		if (null != lines && lines.size()>0) {
			// A single line is set without animation and needs no timer, so it stays put.
			if (lines.size() == 1) {
				nextText = lines.get(0);
				currentLine = -1;
				oneLine = true;
			} else {
				++currentLine;
				if (currentLine >= lines.size()) {
					currentLine = 0;
				}
				
				nextText = lines.get(currentLine);
				
				oneLine = false;
				needTimer = true;
			}
		} else {
			currentLine = -1;
			nextText = "";
			oneLine = false;
		}
		
		// switchNext also runs on a Timer thread, so view updates are posted to the UI thread.
		// Text is captured beforehand because lines may change later.
		viewGroup.post(new Runnable() {
			@Override
			public void run() {
				if (textSwitcher != null) {
					if (oneLine) {
						textSwitcher.setCurrentText(nextText);
					} else {
						textSwitcher.setText(nextText);
					}
				}
			}
		});
		
		if (needTimer) {
			createTimer();
		} else {
			cancelTimer();
		}
	}

	/**
	 * Destroys active timer.
	 */
	synchronized private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Creates and starts timer. Stops running one if need.
	 */
	synchronized private void createTimer() {
		cancelTimer();
		
		timer = new Timer();
		final Timer scheduled = timer;
		// This is a one-shot task. Each switchNext schedules the next one, so a delay change takes
		// effect on the following switch.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (TextLinesSwitcher.this) {
					if (timer == scheduled) {
						switchNext();
					}
				}
			}
		}, delay);
	}
	
	@Override
	public void onActivityPause() {
		super.onActivityPause();
		cancelTimer();
	}
	
	@Override
	public void onActivityResume() {
		super.onActivityResume();
		
		// This resumes cycling from the line after the last one shown, because currentLine is kept
		// across a pause.
		switchNext();
	}
	
	@Override
	public void onActivityDestroy() {
		cancelTimer();
		
		if (null != lines) {
			lines.clear();
			lines = null;
		}
		textSwitcher = null;
		super.onActivityDestroy();
	}
}
