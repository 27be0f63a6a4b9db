/*
 * Base for the sections of the car media menu: each subclass claims media ids through isMatch,
 * describes its top-level entry, lists children for browse requests and handles play, pause and
 * next/previous. The defaults do nothing or answer no, so a subclass overrides only what it
 * supports.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;

import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaItemController extends UiControl {
    protected ArrayList<String> searchTags;

    public MediaItemController(UiController controller, int uiId) {
        super(controller, uiId);
    }

    public void playPauseWithId(String mediaId) {
    }

    /**
     * Detaching lets the method return without sending children now; subclasses that own an id
     * send a result instead.
     */
    public void getChildrenFor(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.detach();
    }

    public boolean hasSubMenu(String mediaId) {
        return false;
    }

    public boolean isMatch(String mediaId) {
        return false;
    }

    public DisplayInfo getMenuDisplayItem() {
        return null;
    }

    public DisplayInfo getScreenDisplayInfo(String mediaId) {
        return null;
    }

    public void pauseOrStop() {
    }

    public void resumeOrStart() {
    }

    public void putSearchResultsForQuery(ArrayList<Pair<Float, String>> newSearchTags, String query) {
    }

    /**
     * The cast throws ClassCastException unless the player is an AutoUiController.
     */
    public AutoUiController asAuto() {
        return (AutoUiController) player;
    }

    /**
     * Returning false tells callers that next/previous isn't offered, and switchTo stays a no-op.
     */
    public boolean supportSwitchTo(boolean next) {
        return false;
    }

    public void switchTo(boolean next) {
    }
}
