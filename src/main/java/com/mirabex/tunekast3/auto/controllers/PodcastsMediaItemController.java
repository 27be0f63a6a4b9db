/*
 * Builds the podcast section of the car media menu and keeps the car's playback display in step
 * with it. The host supplies the podcast list through setPodcasts and the loading outcome through
 * setLoadState, which refreshes the root menu. Browsing goes from the "podcast" section to
 * "podcast-<podcastId>" folders, then to playable "podcast_episode-<podcastId>:<episodeId>"
 * leaves. Picking a leaf loads that podcast's episodes as the playlist and starts the chosen one,
 * while next/previous goes through the audio controller and ends in onSwitchCompleteListener.
 * Audio state messages reach onMessage and become playback state and metadata pushed to the media
 * service.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.util.ArrayList;
import java.util.List;

public class PodcastsMediaItemController extends MediaItemController {

    /**
     * Root id of the section and the prefix of both folder ids ("podcast-") and episode ids
     * ("podcast_episode-").
     */
    public static final String PODCAST = "podcast";
    /**
     * One of LoadStates; it starts at LOADING and decides both the menu entry and whether the
     * section can be opened.
     */
    private int loadState;
    private ArrayList<AutoUiController.MenuPodcastItem> podcastItems = new ArrayList<AutoUiController.MenuPodcastItem>();
    /**
     * Episode chosen by the last next/previous switch; setFromCurrent shows it ahead of the audio
     * controller's current episode, and playPauseWithId clears it.
     */
    private DownloadItem currentDownloadItem;
    private String podcastsUrl;
    private String menuTitle;
    private String menuIconUrl;
    private String prerollUrl;
    /**
     * Passed to switchToNextOrPreviousEpisode; its param carries the episode being left and the
     * one to play next.
     */
    private RunnableWithParams<AudioServiceController.SwitchEpisodeInfo> onSwitchCompleteListener = new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void run() {
            if (getParam() != null && getParam().nextEpisode != null) {
                String episodeId = getParam().nextEpisode.getId();
                DownloadItem downloadItem = getParam().nextEpisode;
                if (asAuto().getDownloadsController() != null) {
                    // When the downloads section exists and has this episode, the downloader's
                    // item replaces the one from the switch.
                    DownloadItem downloaded = asAuto().getDownloadsController().getPodcastDownloader().findItemInDownloads(episodeId);
                    if (downloaded != null) {
                        downloadItem = downloaded;
                    }
                }
                // Stored before playback starts so later display updates built by setFromCurrent
                // describe the new episode.
                setPodcast(downloadItem);
                // Plays with this section's pre-roll URL rather than one taken from the item.
                player.getAudioController().playDownloadItem(downloadItem, prerollUrl, 1, true);
                fireEpisodeChanged(getParam().currentEpisode, downloadItem);
            } else {
                LogFactory.get().w(PodcastPlayer.class, "Fail to switch to next item, next items is null");
                // With no next episode, the car shows the connection error text.
                asAuto().showError(asAuto().getContext().getString(R.string.connection_error));
            }
        }
    };

    public void setPodcasts(ArrayList<AutoUiController.MenuPodcastItem> podcastItems) {
        this.podcastItems = podcastItems;
    }

    /**
     * Plain int codes; LOAD_FAIL gets no menu entry at all.
     */
    public static class LoadStates {
        public static final int LOADING = 0;
        public static final int LOAD_SUCCESS = 1;
        public static final int LOAD_FAIL = 2;
    }

    public PodcastsMediaItemController(UiController ui, int uiId, String podcastUrl, String menuTitle, String menuIconUrl, String prerollUrl) {
        super(ui, uiId);
        this.prerollUrl = prerollUrl;
        this.podcastsUrl = podcastUrl;
        this.menuIconUrl = menuIconUrl;
        this.menuTitle = menuTitle;
        loadState = LoadStates.LOADING;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void fireEpisodeChanged(DownloadItem oldEpisode, DownloadItem newEpisode) {
        // Needs a previous episode and the audio controller in episode or podcast mode; otherwise
        // no update is sent.
        if (oldEpisode != null && player.getAudioController().isEpisodeOrPodcastApp()) {
            DisplayInfo info = getDisplayInfoForEpisode(
                    newEpisode.getPodcastId(),
                    newEpisode.getPodcastImgUrl(),
                    newEpisode.getEpisode()
            );
            // The text comes from the new episode and the transport state from the raw service
            // state, so the car shows the new title with the current state.
            info.fromAudioServiceState(player.getAudioController().getRawAudioServiceState());
            info.setPlayPosition(player.getAudioController().getEpisodePosition());
            info.setPlayDuration(player.getAudioController().getEpisodeDuration());
            asAuto().getService().update(
                    info.toPlaybackState(),
                    info.toMetadata()
            );
        }
    }

    private void setPodcast(DownloadItem stream) {
        currentDownloadItem = stream;
    }

    public void setLoadState(int newState) {
        // Only a real change notifies the browser; the call is posted to the player's handler, so
        // it runs there rather than on the caller's thread.
        if (this.loadState != newState) {
            this.loadState = newState;
            player.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Invalidating "root" makes the browser ask again for the menu entries and so
                    // pick up the new getMenuDisplayItem result.
                    asAuto().getService().notifyChildrenChanged("root");
                }
            });
        }
    }

    @Override
    public DisplayInfo getMenuDisplayItem() {
        DisplayInfo info = null;
        // LOAD_FAIL matches no case, so info stays null and the section is left out of the menu.
        switch (loadState) {
            case LoadStates.LOADING:
                info = new DisplayInfo(PODCAST);
                info.setTitle(menuTitle);
                // While loading, the subtitle shows the loading text; after success it is set to
                // an empty string.
                info.setSubTitle(player.getAppContext().getString(R.string.loading_title));
                info.setIconUrl(menuIconUrl);
                break;
            case LoadStates.LOAD_SUCCESS:
                info = new DisplayInfo(PODCAST);
                info.setTitle(menuTitle);
                info.setSubTitle("");
                info.setIconUrl(menuIconUrl);
                break;
        }
        return info;
    }

    @Override
    public boolean hasSubMenu(String mediaId) {
        boolean has = false;
        // An empty id and the section id can be opened only after a successful load, so the car
        // never opens the list while it is still loading.
        if (TextUtils.isEmpty(mediaId) || PODCAST.equalsIgnoreCase(mediaId)) {
            has = loadState == LoadStates.LOAD_SUCCESS;
        } else if (mediaId.startsWith(PODCAST + "-")) {
            has = true;
        } else if (mediaId.startsWith(PODCAST + "_episode-")) {
            has = false;
        } else {
            // Unknown ids are logged and reported as having no submenu.
            LogFactory.get().e(PodcastsMediaItemController.class, "hasSubmenu : not podcasts, unknown media id = " + mediaId);
        }
        return has;
    }

    @Override
    public void pauseOrStop() {
        player.getAudioController().pauseEpisode();
    }

    @Override
    public void resumeOrStart() {
        // Resumes only an episode that is playing or paused; otherwise any audio is stopped.
        if (player.getAudioController().isEpisodePlayOrPaused()) {
            player.getAudioController().playEpisode(false);
        } else {
            player.getAudioController().stopAnyAudio();
        }
    }

    /**
     * Same as switchTo(true).
     */
    public void playNextItem() {
        player.getAudioController().switchToNextOrPreviousEpisode(
                onSwitchCompleteListener, true
        );
    }

    @Override
    public boolean supportSwitchTo(boolean next) {
        // Always true, so next/previous is offered whatever is playing.
        return true;
    }

    @Override
    public void switchTo(boolean next) {
        player.getAudioController().switchToNextOrPreviousEpisode(onSwitchCompleteListener, next);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void getChildrenFor(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Empty ids are detached with no result; unknown ids, and podcasts not in podcastItems, get
        // the null result that tells the car the id doesn't exist.
        if (TextUtils.isEmpty(parentId)) {
            result.detach();
        } else if (parentId.equalsIgnoreCase(PODCAST)) {
            ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<MediaBrowserCompat.MediaItem>(podcastItems.size());
            for (AutoUiController.MenuPodcastItem podcastItem : podcastItems) {
                // Folder ids are "podcast-" plus the podcast id, e.g. "podcast-7", which the next
                // branch strips back to "7".
                DisplayInfo builder = new DisplayInfo(PODCAST + "-" + podcastItem.podcast.getPodcastId());
                builder.setTitle(podcastItem.getTitle());
                builder.setSubTitle(podcastItem.getSubtitle());
                builder.setIconUrl(podcastItem.getImgUrl());
                // FLAG_BROWSABLE makes each podcast a folder whose children come from the branch
                // below.
                items.add(new MediaBrowserCompat.MediaItem(builder.toMediaDescription(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }
            result.sendResult(items);
        } else if (parentId.startsWith(PODCAST + "-")) {
            // The substring drops the eight characters of "podcast-"; findPodcast then matches the
            // id without regard to case.
            AutoUiController.MenuPodcastItem parentPodcast = findPodcast(parentId.substring((PODCAST + "-").length()));
            if (parentPodcast != null) {
                ArrayList<MediaBrowserCompat.MediaItem> items = new ArrayList<MediaBrowserCompat.MediaItem>(podcastItems.size());
                for (Episode e : parentPodcast.episodes) {
                    // Episode ids carry the podcast id too, so playPauseWithId and
                    // getScreenDisplayInfo can find the podcast from the id alone.
                    DisplayInfo description = new DisplayInfo(mediaIdFrom(parentPodcast.podcast.getPodcastId(), e.getId()));
                    description.setTitle(e.getEpisodeTitle());
                    description.setSubTitle(e.getEpisodeDescription());
                    // Rows use the podcast's image, not one per episode.
                    description.setIconUrl(parentPodcast.podcast.getImgUrl());
                    items.add(new MediaBrowserCompat.MediaItem(description.toMediaDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                }
                result.sendResult(items);
            } else {
                result.sendResult(null);
            }
        } else {
            result.sendResult(null);
        }
    }

    @Override
    public boolean isMatch(String mediaId) {
        // Claims the section id, folder ids and episode ids alike, since all of them start with
        // "podcast".
        return !TextUtils.isEmpty(mediaId) && mediaId.startsWith(PODCAST);
    }

    private String mediaIdFrom(String podcastId, String episodeId) {
        // Example: podcast "7" and episode "12" give "podcast_episode-7:12".
        return PODCAST + "_episode-" + podcastId + ":" + episodeId;
    }

    /**
     * Sets the image URL rather than the icon URL used for browse rows; fireEpisodeChanged and
     * getScreenDisplayInfo use this for now-playing data.
     */
    public DisplayInfo getDisplayInfoForEpisode(String podcastId, String podcastImgUrl, Episode episode) {
        DisplayInfo info = new DisplayInfo(mediaIdFrom(podcastId, episode.getId()));
        info.setTitle(episode.getEpisodeTitle());
        info.setSubTitle(episode.getEpisodeDescription());
        info.setImageUrl(podcastImgUrl);
        return info;
    }

    public static String extractPodcastId(String mediaId) {
        String result = null;
        if (!TextUtils.isEmpty(mediaId)) {
            // Takes the text between the first '-' and the first ':'; for "podcast_episode-7:12"
            // that is indexes 16 to 17, giving "7". A folder id has no ':', so it gives null, and
            // a ':' inside the podcast id would end the result early.
            int start = mediaId.indexOf('-');
            int end = mediaId.indexOf(':');

            if (start > 0 && end > 0) {
                result = mediaId.substring(start + 1, end);
            }
        }
        return result;
    }

    public static String extractEpisodeId(String mediaId) {
        String result = null;
        if (!TextUtils.isEmpty(mediaId)) {
            // Everything after the first ':', so "podcast_episode-7:12" gives "12"; null when
            // there is no ':' or it comes first.
            int start = mediaId.indexOf(':');
            if (start > 0) {
                result = mediaId.substring(start + 1);
            }
        }
        return result;
    }

    public static String extractMultistationId(String mediaId) {
        String result = null;
        if (!TextUtils.isEmpty(mediaId)) {
            // Everything after the first '-': "podcast-7" gives "7", while an episode id such as
            // "podcast_episode-7:12" would give "7:12".
            int start = mediaId.indexOf('-');
            if (start > 0) {
                result = mediaId.substring(start + 1);
            }
        }
        return result;
    }

    private DisplayInfo setFromCurrent() {
        DownloadItem stream = null;
        // The episode picked by the last switch wins; otherwise the audio controller's current
        // episode is shown.
        if (currentDownloadItem != null) {
            stream = currentDownloadItem;
        } else {
            stream = player.getAudioController().getCurrentEpisode();
        }
        DisplayInfo info;
        if (stream != null) {
            info = new DisplayInfo(mediaIdFrom(stream.getPodcastId(), stream.getId()));
            info.setTitle(stream.getEpisode().getEpisodeTitle());
            info.setSubTitle(stream.getEpisode().getEpisodeDescription());
            info.setImageUrl(stream.getPodcastImgUrl());
        } else {
            // With nothing to show, a blank entry under the section id is built, which still gets
            // position and duration below.
            info = new DisplayInfo(PODCAST);
            info.setTitle("");
            info.setSubTitle("");
        }
        info.setPlayPosition(player.getAudioController().getEpisodePosition());
        info.setPlayDuration(player.getAudioController().getEpisodeDuration());
        return info;
    }

    // Maps an audio service state code to the playback info shown on the car screen
    private DisplayInfo getDisplayInfoForState(int state, Bundle extras) {
        DisplayInfo info;
        // Playing offers pause and both skips; paused and stopped offer play instead; buffering
        // offers stop.
        switch (state) {
            case UiController.Action.START_PLAY:
            case UiController.Action.RESUME: {
                info = setFromCurrent();
                info.setPlayActions(
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_PAUSE
                );
                info.setPlayState(PlaybackStateCompat.STATE_PLAYING);
                break;
            }
            case UiController.Action.PAUSE: {
                info = setFromCurrent();
                info.setPlayActions(
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_PLAY
                );
                info.setPlayState(PlaybackStateCompat.STATE_PAUSED);
                break;
            }
            case UiController.Action.STOP: {
                info = setFromCurrent();
                info.setPlayActions(
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_PLAY
                );
                info.setPlayState(PlaybackStateCompat.STATE_STOPPED);
                break;
            }
            case UiController.Action.START_BUFFERING: {
                info = setFromCurrent();
                info.setPlayActions(
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_STOP
                );
                info.setPlayState(PlaybackStateCompat.STATE_BUFFERING);
                break;
            }
            case UiController.Action.ANDROID_AUTO_ACTION_NEXT:
            case UiController.Action.ANDROID_AUTO_ACTION_PREVIOUS: {
                info = setFromCurrent();
                // Action and state come from mapping the raw service state, with both skip actions
                // always added on top.
                int rawAudioServiceState = player.getAudioController().getRawAudioServiceState();
                info.setPlayActions(AutoUiController.audioServiceStateToPlayBackActions(rawAudioServiceState)
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
                info.setPlayState(AutoUiController.audioServiceStateToPlayBackState(rawAudioServiceState));
                info.setPlayPosition(player.getAudioController().getEpisodePosition());
                info.setPlayDuration(player.getAudioController().getEpisodeDuration());
                break;
            }
            // Errors and finished downloads produce no screen update, since onMessage sends
            // nothing for null.
            case UiController.Action.ERROR:
            case UiController.Action.DOWNLOAD_COMPLETE:
                info = null;
                break;
            default:
                info = null;
        }
        return info;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onMessage(int type, int value, Bundle extras) {
        // Only value is read as the state code; type is not used here.
        DisplayInfo info = getDisplayInfoForState(value, extras);
        if (info != null) {
            asAuto().getService().update(info.toPlaybackState(), info.toMetadata());
        }
    }

    @Override
    public DisplayInfo getScreenDisplayInfo(String mediaId) {
        DisplayInfo episode = null;
        if (isMatch(mediaId)) {
            String podcastId = extractPodcastId(mediaId);
            String episodeId = extractEpisodeId(mediaId);

            // Both parts must parse, so folder ids and the bare section id fall through to the
            // active episode.
            if (!TextUtils.isEmpty(podcastId) && !TextUtils.isEmpty(episodeId)) {
                AutoUiController.MenuPodcastItem pc = findPodcast(podcastId);
                if (pc != null) {
                    Episode episode1 = pc.getEpisode(episodeId);
                    if (episode1 != null) {
                        episode = getDisplayInfoForEpisode(pc.podcast.getPodcastId(), pc.podcast.getImgUrl(), episode1);
                    }
                }
            }
        }
        if (episode == null) {
            // Falls back to what is playing, or null when the audio controller isn't in episode or
            // podcast mode or has no current episode.
            episode = getActiveDisplayInfo();
        }
        return episode;
    }

    private DisplayInfo getActiveDisplayInfo() {
        DisplayInfo displayInfo = null;
        if (player.getAudioController().isEpisodeOrPodcastApp()) {
            DownloadItem currentEpisode = player.getAudioController().getCurrentEpisode();
            if (currentEpisode != null) {
                displayInfo = new DisplayInfo(mediaIdFrom(currentEpisode.getPodcastId(), currentEpisode.getId()));
                displayInfo.setTitle(currentEpisode.getEpisode().getEpisodeTitle());
                displayInfo.setSubTitle(currentEpisode.getEpisode().getEpisodeDescription());
                displayInfo.setImageUrl(currentEpisode.getPodcastImgUrl());
            }
        }
        return displayInfo;
    }

    private AutoUiController.MenuPodcastItem findPodcast(String podcastId) {
        if (!TextUtils.isEmpty(podcastId)) {
            for (AutoUiController.MenuPodcastItem item : podcastItems) {
                // Items without a podcast are skipped; the match ignores case and the first hit
                // wins.
                if (item.podcast != null && podcastId.equalsIgnoreCase(item.podcast.getPodcastId())) {
                    return item;
                }
            }
        }
        return null;
    }

    public String getPodcastsUrl() {
        return podcastsUrl;
    }

    @Override
    public void playPauseWithId(String mediaId) {
        boolean playStarted = false;
        // Only episode ids can start playback; any other id, or an episode not found in
        // podcastItems, stops audio.
        if (!TextUtils.isEmpty(mediaId) && mediaId.startsWith(PODCAST + "_episode-")) {
            String podcastId = extractPodcastId(mediaId);
            String episodeId = extractEpisodeId(mediaId);

            AutoUiController.MenuPodcastItem parentPodcast = findPodcast(podcastId);
            if (parentPodcast != null && parentPodcast.getEpisode(episodeId) != null) {
                // Clearing first keeps episodes of an earlier podcast out; the whole podcast then
                // becomes the playlist so next/previous move through its episodes, and the switch
                // by episode id picks the chosen one.
                player.getAudioController().clearEpisodesPlaylist();
                ArrayList<DownloadItem> playList = new ArrayList<DownloadItem>();
                for (Episode e : parentPodcast.episodes) {
                    playList.add(downloadItemFromEpisodeAndPodcast(e, parentPodcast.podcast));
                }
                player.getAudioController().addEpisodesToPlayList(playList);
                // Clears the last switched episode so setFromCurrent reads the audio controller's
                // current episode instead.
                setPodcast(null);
                player.getAudioController().switchAndStartItemFromList(episodeId);
                playStarted = true;
            }
        }
        if (!playStarted) {
            player.getAudioController().stopAnyAudio();
        }
    }

    /**
     * Copies podcast metadata, pre-roll settings and ad data onto a new DownloadItem so a streamed
     * episode can use the same audio controller calls as a download.
     */
    public static DownloadItem downloadItemFromEpisodeAndPodcast(Episode e, PodcastEpisode parentPodcast) {
        DownloadItem d = new DownloadItem();
        d.setEpisode(e);
        d.setPodcastId(parentPodcast.getPodcastId());
        d.setPodcastDescription(parentPodcast.getPodcastDescription());
        d.setPodcastName(parentPodcast.getPodcastName());
        d.setPodcastImgUrl(parentPodcast.getImgUrl());
        d.setPodcastImgMd5(parentPodcast.getImgUrlMd5());
        d.setPodcastImgHeight(parentPodcast.getImgHeight());
        d.setPodcastImgWidth(parentPodcast.getImgWidth());
        d.setTrackName("");

        d.setPodcastPreRollAudioUrl(parentPodcast.getPreRollAudioUrl());
        d.setPodcastPreRollVideoPeriod(parentPodcast.getPreRollVideoRestartTimeout());
        d.setPodcastPreRollAudioVideoState(parentPodcast.getPreRollVideoPreRollAudio());
        d.setAdInterstitialData(parentPodcast.extractPreRollVideoData());
        return d;
    }
}
