/*
 * Shows podcast downloads as one browsable section of the car media menu. initialize asks the
 * downloader once whether getDownloads(false) is empty, and that flag decides whether
 * getMenuDisplayItem shows the section at all. A browse request for the "downloads" id lists each
 * returned download as a playable child whose media id is "downloads_" plus the item id. Playing
 * such an id reads the suffix back and looks the item up in the downloader. Dependencies are
 * field-injected in the constructor, so they are ready before any other method runs.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;

import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

public class DownloadsMediaItemController extends MediaItemController {

    /**
     * Prefix shared by the section id and every child id; isMatch uses startsWith, so any id
     * beginning with these letters is claimed by this controller.
     */
    public static final String DOWNLOADS = "downloads";

    @Inject
    private PodcastDownloader podcastDownloader;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private ImageDecoder imageDecoder;
    private Bitmap downloadsIcon;
    private String menuItemTitle;
    private String menuItemIconUrl;
    private String menuItemIconName;
    private String menuItemIconMd5;
    /**
     * Set by initialize when there are finished downloads; while false getMenuDisplayItem returns
     * null and the downloads entry is hidden.
     */
    private boolean hasPodcasts = false;

    public DownloadsMediaItemController(UiController ui, int uiId, String menuItemTitle, String menuItemIconUrl, String menuItemIconName, String menuItemIconMd5) {
        super(ui, uiId);
        this.menuItemTitle = menuItemTitle;
        this.menuItemIconUrl = menuItemIconUrl;
        this.menuItemIconName = menuItemIconName;
        this.menuItemIconMd5 = menuItemIconMd5;
        // Fills podcastDownloader and the other @Inject fields; it takes the context from asAuto,
        // so the player must be an AutoUiController or the cast fails here.
        RoboGuice.injectMembers(asAuto().getContext(), this);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Evaluated only here, so items that appear later don't show the entry until initialize
        // runs again.
        hasPodcasts = !podcastDownloader.getDownloads(false).isEmpty();
    }

    @Override
    public void playPauseWithId(String mediaId) {
        // If the id can't be resolved, audio is stopped instead of leaving the earlier item
        // playing.
        DownloadItem item = findEpisodeByMediaId(mediaId);
        if (item != null) {
            // Uses the download's own pre-roll URL, unlike the podcasts section, which passes its
            // configured one.
            player.getAudioController().playDownloadItem(item, item.getPodcastPreRollAudioUrl(), 1, true);
        } else {
            player.getAudioController().stopAnyAudio();
        }
    }

    @Override
    public boolean hasSubMenu(String mediaId) {
        // Only the exact section id, in any case, is browsable; episode ids such as "downloads_42"
        // are leaves.
        return !TextUtils.isEmpty(mediaId) && mediaId.equalsIgnoreCase(DOWNLOADS);
    }

    @Override
    public boolean isMatch(String mediaId) {
        return !TextUtils.isEmpty(mediaId) && mediaId.startsWith(DOWNLOADS);
    }

    @Override
    public DisplayInfo getScreenDisplayInfo(String mediaId) {
        return super.getScreenDisplayInfo(mediaId);
    }

    @Override
    public DisplayInfo getMenuDisplayItem() {
        DisplayInfo info = null;
        if (hasPodcasts) {
            info = new DisplayInfo(DOWNLOADS);
            info.setTitle(menuItemTitle);
            info.setIconBitmap(downloadsIcon);
        }
        return info;
    }

    private DisplayInfo createMenuDisplayInfoForEpisode(DownloadItem item) {
        // Example: an item with id 42 gets "downloads_42", which findEpisodeByMediaId turns back
        // into "42".
        DisplayInfo info = new DisplayInfo(DOWNLOADS + "_" + item.getId());
        info.setTitle(item.getEpisode().getEpisodeTitle());
        info.setSubTitle(item.getPodcastName());
        info.setIconUrl(item.getPodcastImgUrl());
        return info;
    }

    private DownloadItem findEpisodeByMediaId(String mediaId) {
        // The length check rejects the bare "downloads" id, and the +1 skips the "_" separator, so
        // "downloads_42" yields "42".
        if (!TextUtils.isEmpty(mediaId) && mediaId.startsWith(DOWNLOADS) && mediaId.length() > DOWNLOADS.length()) {
            String episodeId = mediaId.substring(DOWNLOADS.length() + 1);
            return podcastDownloader.findItemInDownloads(episodeId);
        }
        return null;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void getChildrenFor(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Matched case-insensitively like hasSubMenu; other ids go to the base class, which
        // detaches the result.
        if (!TextUtils.isEmpty(parentId) && parentId.equalsIgnoreCase(DOWNLOADS)) {
            result.sendResult(listDownloads());
        } else {
            super.getChildrenFor(parentId, result);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private List<MediaBrowserCompat.MediaItem> listDownloads() {
        ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<MediaBrowserCompat.MediaItem>();
        // Queried fresh on each browse, so the list follows the downloader even when hasPodcasts
        // was computed earlier.
        for (DownloadItem downloadItem : podcastDownloader.getDownloads(false)) {
            MediaDescriptionCompat description = createMenuDisplayInfoForEpisode(downloadItem).toMediaDescription();
            // FLAG_PLAYABLE makes each row a leaf that the car plays through playPauseWithId.
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return mediaItems;
    }

    /**
     * Lets the podcasts controller look up a downloaded copy of the next episode when switching.
     */
    public PodcastDownloader getPodcastDownloader() {
        return podcastDownloader;
    }
}
