/*
 * Serves the top level of a media-browser tree. A null, empty or "root" id lists one entry per
 * registered child controller, and any other id is handed to the first child whose isMatch accepts
 * it. Children are registered in order through add, and that order sets both the listing order and
 * which child wins when several match. A child is listed as browsable when hasSubMenu(null) is
 * true and as playable otherwise, and children with no menu display item are left out.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;

import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.ui.UiController;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public class RootMediaItemController extends MediaItemController {
    public static final String ROOT = "root";

    private boolean needAddLastItemLoading = false;

    /**
     * Ordered child controllers; getMainMenu hands out this list itself, so callers that change it
     * change what is browsed and matched.
     */
    private ArrayList<MediaItemController> menu = new ArrayList<>();

    public RootMediaItemController(UiController controller, int level) {
        super(controller, level);

        // Injection uses the AutoUiController's context, so the controller passed in must be an
        // AutoUiController or this cast throws ClassCastException.
        RoboGuice.injectMembers(((AutoUiController) controller).getContext(), this);
    }

    public ArrayList<MediaItemController> getMainMenu() {
        return menu;
    }

    public void add(MediaItemController menuItem) {
        menu.add(menuItem);
    }

    private Context getContext() {
        Context context =  ((AutoUiController) player).getContext();
        return context;
    }

    public synchronized void setNeedAddLastItemLoading(boolean needAddLastItemLoading) {
        this.needAddLastItemLoading = needAddLastItemLoading;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void getChildrenFor(final String parentMediaId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Null, empty and "root" in any letter case (e.g. "Root") all get the top listing, sent at
        // once.
        if (TextUtils.isEmpty(parentMediaId) || ROOT.equalsIgnoreCase(parentMediaId)) {
            result.sendResult(listMenuItems());
        } else {
            boolean hasResult = false;
            for (MediaItemController aMenu : menu) {
                if (aMenu.isMatch(parentMediaId)) {
                    hasResult = true;
                    // Only the first matching child answers, and it is then responsible for
                    // sending or detaching this result.
                    aMenu.getChildrenFor(parentMediaId, result);
                    break;
                }
            }

            if (!hasResult) {
                // No child claimed the id, so the result is detached instead of being sent here.
                result.detach();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private List<MediaBrowserCompat.MediaItem> listMenuItems() {
        ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        for (MediaItemController aMenu : menu) {
            DisplayInfo mainDisplayItem = aMenu.getMenuDisplayItem();
            if (mainDisplayItem != null) {
                MediaDescriptionCompat mediaDescription = mainDisplayItem.toMediaDescription();
                // hasSubMenu(null) asks about the child's own top level; StreamMediaItemController
                // always answers false, so its entry gets FLAG_PLAYABLE.
                int type = aMenu.hasSubMenu(null) ? MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                        : MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
                mediaItems.add(new MediaBrowserCompat.MediaItem(mediaDescription, type));
            }
        }

        return mediaItems;
    }
}
