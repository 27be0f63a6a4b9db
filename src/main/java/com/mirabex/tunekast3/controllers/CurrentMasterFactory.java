package com.mirabex.tunekast3.controllers;

/**
 * Kinds of the "CurrentMasterIntentType" extra of metadata broadcasts, and the view of a
 * now-playing item (a current master item or a slider item) that the now-playing cell shows.
 */
public class CurrentMasterFactory {
	public static final int INTENT_DEFAULT = 0;
	public static final int INTENT_BREAKING_NEWS = 1;
	public static final int INTENT_BREAKING_NEWS_FINISH = 2;

	/**
	 * The now-playing cell shows a current master item and a slider item through this one view.
	 */
	public interface CurrentPlayingDisplayableItem {
		String playDisplayableGetCellAtmType();

		String playDisplayableGetCellAtmUrl();

		String playDisplayableGetTitle();

		String playDisplayableGetDescription();

		String playDisplayableGetCellImageUrl();

		String playDisplayableGetCellImageMd5();
	}
}
