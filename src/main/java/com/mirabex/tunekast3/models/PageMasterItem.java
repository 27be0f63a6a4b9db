package com.mirabex.tunekast3.models;

import android.text.TextUtils;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

/**
 * One block of the main screen: what it shows (layout content, e.g. "current_playing" or
 * "rss_text"), where its data comes from (poll URL and period), how its lines are laid out and
 * where "more" leads.
 */
public class PageMasterItem {

	private String layoutContent;
	/**
	 * Defaults to "" rather than null, so callers can compare it without a null check.
	 */
	private String layoutContentType = "";
	private String layoutStyle;
	private String layoutAlign;
	/**
	 * 0 when the block gives no period.
	 */
	private int layoutPoll;
	private String layoutPollUrl;
	/**
	 * Live list, separate from layoutPollUrl. Nothing here keeps the two in step.
	 */
	private List<String> layoutPollUrls = new ArrayList<String>();
	private String layoutMoreUrl;
	/**
	 * Live list, separate from layoutMoreUrl. Nothing here keeps the two in step.
	 */
	private List<String> layoutMoreUrls = new ArrayList<String>();
	private String layoutNxtScrnTitle;
	private String layoutTitle;
	private String layoutTitleImageUrl;
	private boolean layoutShare;
	/**
	 * A default object, so getEventName returns null only after setEventName(null).
	 */
	private EventName eventName = new EventName(null);

	public String getLayoutContent() {
		return layoutContent;
	}

	public void setLayoutContent(String layoutContent) {
		this.layoutContent = layoutContent;
	}

	/** Source kind of the block ("facebook", "twitter", "news", ...), "" when not given. */
	public String getLayoutContentType() {
		return layoutContentType;
	}

	public void setLayoutContentType(String layoutContentType) {
		this.layoutContentType = layoutContentType;
	}

	public void setLayoutStyle(String layoutStyle) {
		this.layoutStyle = layoutStyle;
	}

	/**
	 * The number of cells in each line: "2,1" gives {2, 1}. Entries that are not numbers are
	 * skipped; no style gives one line of one cell.
	 */
	public int[] getParsedLayoutStyle() {
		List<Integer> values = new ArrayList<Integer>();
		if (!TextUtils.isEmpty(layoutStyle)) {
			// Comma and semicolon both separate: "2;1" gives the same {2, 1} as "2,1". In "2,,1"
			// the blank part fails to parse and is dropped.
			for (String part : layoutStyle.split("[,;]")) {
				try {
					// Zero and negative numbers are kept as given, and surrounding spaces are
					// trimmed first.
					values.add(Integer.parseInt(part.trim()));
				} catch (NumberFormatException e) {
					// not a number
				}
			}
		}
		// A style with no numbers at all, such as "abc", falls back to {1} like a missing one.
		if (values.isEmpty()) {
			return new int[] { 1 };
		}
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = values.get(i);
		}
		return result;
	}

	public void setLayoutAlign(String layoutAlign) {
		this.layoutAlign = layoutAlign;
	}

	/** Gravity of the block's text: "center" or "right", else left. */
	public int getParsedLayoutAlign() {
		// A null align, "left" and any unknown value all end up left.
		if ("center".equalsIgnoreCase(layoutAlign)) {
			return Gravity.CENTER_HORIZONTAL;
		} else if ("right".equalsIgnoreCase(layoutAlign)) {
			return Gravity.RIGHT;
		}
		return Gravity.LEFT;
	}

	/** Refresh period in seconds. */
	public int getLayoutPoll() {
		return layoutPoll;
	}

	public void setLayoutPoll(int layoutPoll) {
		this.layoutPoll = layoutPoll;
	}

	public String getLayoutPollUrl() {
		return layoutPollUrl;
	}

	public void setLayoutPollUrl(String layoutPollUrl) {
		this.layoutPollUrl = layoutPollUrl;
	}

	public List<String> getLayoutPollUrls() {
		return layoutPollUrls;
	}

	public String getLayoutMoreUrl() {
		return layoutMoreUrl;
	}

	public void setLayoutMoreUrl(String layoutMoreUrl) {
		this.layoutMoreUrl = layoutMoreUrl;
	}

	public List<String> getLayoutMoreUrls() {
		return layoutMoreUrls;
	}

	public String getLayoutNxtScrnTitle() {
		return layoutNxtScrnTitle;
	}

	public void setLayoutNxtScrnTitle(String layoutNxtScrnTitle) {
		this.layoutNxtScrnTitle = layoutNxtScrnTitle;
	}

	public String getLayoutTitle() {
		return layoutTitle;
	}

	public void setLayoutTitle(String layoutTitle) {
		this.layoutTitle = layoutTitle;
	}

	public String getLayoutTitleImageUrl() {
		return layoutTitleImageUrl;
	}

	public void setLayoutTitleImageUrl(String layoutTitleImageUrl) {
		this.layoutTitleImageUrl = layoutTitleImageUrl;
	}

	public boolean isLayoutShare() {
		return layoutShare;
	}

	public void setLayoutShare(boolean layoutShare) {
		this.layoutShare = layoutShare;
	}

	public EventName getEventName() {
		return eventName;
	}

	public void setEventName(EventName eventName) {
		this.eventName = eventName;
	}
}
