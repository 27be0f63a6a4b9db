/*
 * Backs the single playable "stream" entry for live radio and turns radio player events into
 * media-session playback state and metadata. onMessage passes a UI action to
 * getDisplayInfoForState, and a non-null DisplayInfo is pushed to the service as a playback state
 * plus metadata. getScreenDisplayInfo builds the same from the audio controller's raw state, but
 * only while radio is the active audio. Titles and images come from the first item of
 * currentPlayingManager's last loaded list, with the station profile as fallback. The isBuffering
 * flag carries over between calls: START_BUFFERING sets it, and later PROGRESS_CHANGED messages
 * produce output only while it stays set.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.Pair;

import java.util.ArrayList;

public class StreamMediaItemController extends MediaItemController {
    public static final String STREAM = "stream";

    private StationProfile stationProfile;
    private CurrentPlayingManager currentPlayingManager;

    /**
     * Set by START_BUFFERING and cleared by start, pause, stop, error, or a progress of 100
     * percent or more.
     */
    private boolean isBuffering = false;

    public StreamMediaItemController(UiController controller, int level, StationProfile stationProfile, CurrentPlayingManager currentPlayingManager) {
        super(controller, level);

        this.stationProfile = stationProfile;
        this.currentPlayingManager = currentPlayingManager;
    }

    @Override
    public boolean isMatch(String mediaId) {
        // Only the id "stream" matches, in any letter case; null or empty ids never match.
        return !TextUtils.isEmpty(mediaId) && mediaId.equalsIgnoreCase(STREAM);
    }

    @Override
    public DisplayInfo getMenuDisplayItem() {
        DisplayInfo mainDisplayItem = new DisplayInfo(STREAM);
        mainDisplayItem.setTitle(player.getAppContext().getString(R.string.auto_title_play_radio));
        // The menu entry uses the station icon, while playback screens use the now-playing image
        // or the splash image.
        mainDisplayItem.setIconUrl(stationProfile.getIconUrl());
        return mainDisplayItem;
    }

    @Override
    public DisplayInfo getScreenDisplayInfo(String mediaId) {
        // Returns null when radio is not the active audio.
        if (player.getAudioController().isRadio()) {
            // Extras are null here, so a PROGRESS_CHANGED state reads 0 percent and yields info
            // only while isBuffering is set.
            return getDisplayInfoForState(AutoUiController.audioServiceStateToUiAction(player.getAudioController().getRawAudioServiceState()), null);
        } else {
            return null;
        }
    }

    /**
     * Returns null for any action not handled below, and for PROGRESS_CHANGED when not buffering;
     * onMessage then sends nothing.
     */
    private DisplayInfo getDisplayInfoForState(int uiAction, Bundle extras) {

        DisplayInfo displayInfo = null;
        // ui actions: 10 start, 20 pause, 30 stop, 40 buffering percent, 50 buffering, 100 connection error
        switch (uiAction) {

            case UiController.Action.START_PLAY:
                isBuffering = false;
                displayInfo = new DisplayInfo(STREAM);
                displayInfoFromCurrentPlay(displayInfo);
                displayInfo.setPlayPosition(-1L);
                displayInfo.setPlayActions(PlaybackStateCompat.ACTION_STOP);
                displayInfo.setPlayState(PlaybackStateCompat.STATE_PLAYING);
                break;

            case UiController.Action.PAUSE:
            case UiController.Action.STOP:
                isBuffering = false;
                displayInfo = new DisplayInfo(STREAM);
                displayInfoFromCurrentPlay(displayInfo);
                displayInfo.setPlayPosition(-1L);
                // Pause and stop both become STATE_PAUSED with play actions, so the session offers
                // play in either case.
                displayInfo.setPlayActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_PLAY);
                displayInfo.setPlayState(PlaybackStateCompat.STATE_PAUSED);
                break;

            case UiController.Action.START_BUFFERING:
                isBuffering = true;
                displayInfo = new DisplayInfo(STREAM);
                // A null manager, no loaded list or an empty list falls back to the station name
                // and splash image.
                if (currentPlayingManager != null &&
                        currentPlayingManager.getLastLoaded() != null &&
                        currentPlayingManager.getLastLoaded().getSize() > 0) {
                    CurrentMasterItem freshItem = currentPlayingManager.getLastLoaded().getCurrentMasterItem(0);
                    displayInfo.setTitle(freshItem.getLine1());
                    displayInfo.setImageUrl(freshItem.getCellImageUrl());
                } else {
                    displayInfo.setTitle(stationProfile.getDisplayStationName());
                    displayInfo.setImageUrl(stationProfile.getSplashScreenUlr());
                }
                displayInfo.setSubTitle(player.getAppContext().getString(R.string.buffering_title));
                displayInfo.setPlayPosition(-1L);
                displayInfo.setPlayActions(PlaybackStateCompat.ACTION_STOP);
                displayInfo.setPlayState(PlaybackStateCompat.STATE_BUFFERING);
                break;

            case UiController.Action.PROGRESS_CHANGED:
                // Missing extras or a missing key read as 0. A value of 100 or more, e.g. 140,
                // clears isBuffering, so this message returns null instead of a buffering screen.
                int percent = extras != null ? extras.getInt(MediaPlayerService.BUFFER_PERCENT, 0) : 0;
                if (percent >= 100) {
                    isBuffering = false;
                    percent = 100;
                }

                if (isBuffering) {
                    displayInfo = new DisplayInfo(STREAM);
                    CurrentMaster master = currentPlayingManager.getLastLoaded();
                    if (master != null && master.getSize() > 0) {
                        CurrentMasterItem freshItem = master.getCurrentMasterItem(0);
                        displayInfo.setTitle(freshItem.getLine1());
                        displayInfo.setImageUrl(freshItem.getCellImageUrl());
                    } else {
                        displayInfo.setTitle(stationProfile.getDisplayStationName());
                        displayInfo.setImageUrl(stationProfile.getSplashScreenUlr());
                    }
                    // percent is under 100 at this point; e.g. 42 gives the formatted buffering
                    // text for 42 followed by "%".
                    String subTitle = String.format(player.getAppContext().getString(R.string.buffering_with_percent_title), percent > 100 ? 100 : percent) + "%";
                    displayInfo.setSubTitle(subTitle);
                    displayInfo.setPlayPosition(-1L);
                    displayInfo.setPlayActions(PlaybackStateCompat.ACTION_STOP);
                    displayInfo.setPlayState(PlaybackStateCompat.STATE_BUFFERING);
                }

                break;

            case UiController.Action.ERROR:
                isBuffering = false;
                displayInfo = new DisplayInfo(STREAM);
                // Title and subtitle are the error strings either way; only the image differs,
                // now-playing if any, else splash. No play position is set for errors.
                CurrentMaster currentMaster = currentPlayingManager.getLastLoaded();
                if (currentMaster != null && currentMaster.getSize() > 0) {
                    CurrentMasterItem masterItem = currentMaster.getCurrentMasterItem(0);
                    displayInfo.setTitle(asAuto().getContext().getString(R.string.auto_connection_error_title));
                    displayInfo.setSubTitle(asAuto().getContext()
                            .getString(R.string.auto_connection_error_subtitle));
                    displayInfo.setImageUrl(masterItem.getCellImageUrl());
                } else {
                    displayInfo.setTitle(asAuto().getContext().getString(R.string.auto_connection_error_title));
                    displayInfo.setSubTitle(asAuto().getContext()
                            .getString(R.string.auto_connection_error_subtitle));
                    displayInfo.setImageUrl(stationProfile.getSplashScreenUlr());
                }
                // Play actions stay available in the error state, as after pause or stop.
                displayInfo.setPlayActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY);
                displayInfo.setPlayState(PlaybackStateCompat.STATE_ERROR);
                break;
        }

        return displayInfo;
    }

    private DisplayInfo fromCurrentMaster(CurrentMaster currentMaster) {
        DisplayInfo displayInfo = new DisplayInfo(STREAM);

        if (currentMaster != null && currentMaster.getSize() > 0) {
            CurrentMasterItem nowPlaying = currentMaster.getCurrentMasterItem(0);
            displayInfo.setTitle(nowPlaying.getLine1());
            displayInfo.setSubTitle(nowPlaying.getLine2());
            displayInfo.setImageUrl(nowPlaying.getCellImageUrl());
        } else {
            displayInfo.setTitle(stationProfile.getDisplayStationName());
            displayInfo.setSubTitle("");
            displayInfo.setImageUrl(stationProfile.getLogoUrl());
        }

        return displayInfo;
    }

    @Override
    public void putSearchResultsForQuery(ArrayList<Pair<Float, String>> out, String query) {
        // Exact matches on "stream", "radio" or the station name score 1.0; containment either way
        // scores 0.6. E.g. with station "smooth jazz fm", query "Radio" gives 1.0, "jazz" gives
        // 0.6 because the station name contains it, and "rock" adds nothing. An empty query is
        // contained in any station name, so it scores 0.6. query must not be null.
        String stationName = stationProfile.getDisplayStationName().toLowerCase();
        String queryLower = query.toLowerCase();
        if (queryLower.equalsIgnoreCase(STREAM) || queryLower.equalsIgnoreCase("radio") || queryLower.equalsIgnoreCase(stationName)) {
            out.add(new Pair<>(1.0f, STREAM));
        } else if (queryLower.contains(STREAM) || queryLower.contains("radio") || queryLower.contains(stationName) || stationName.contains(queryLower)) {
            out.add(new Pair<>(0.6f, STREAM));
        }
    }

    @Override
    public void pauseOrStop() {
        player.getAudioController().pauseRadio();
    }

    @Override
    public void resumeOrStart() {
        player.getAudioController().playRadio();
        // Besides starting radio, a refresh is requested when a playing manager is set.
        if (currentPlayingManager != null) {
            currentPlayingManager.requestRefresh();
        }
    }

    @Override
    public void playPauseWithId(String mediaId) {
        // mediaId is ignored; any state other than paused or stopped pauses radio, otherwise radio
        // starts.
        if (!player.getAudioController().isPausedOrStopped()) {
            pauseOrStop();
        } else {
            resumeOrStart();
        }
    }

    /**
     * Fills title, subtitle and image from the first now-playing item; the station fallback sets
     * only the title and splash image and leaves the subtitle as it was.
     */
    private void displayInfoFromCurrentPlay(DisplayInfo displayInfo) {
        if (currentPlayingManager != null &&
                currentPlayingManager.getLastLoaded() != null &&
                currentPlayingManager.getLastLoaded().getSize() > 0) {
            CurrentMasterItem nowPlaying = currentPlayingManager.getLastLoaded().getCurrentMasterItem(0);
            displayInfo.setTitle(nowPlaying.getLine1());
            displayInfo.setSubTitle(nowPlaying.getLine2());
            displayInfo.setImageUrl(nowPlaying.getCellImageUrl());
        } else {
            displayInfo.setTitle(stationProfile.getDisplayStationName());
            displayInfo.setImageUrl(stationProfile.getSplashScreenUlr());
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onMessage(int filterContext, int uiAction, Bundle extras) {
        DisplayInfo displayInfo = getDisplayInfoForState(uiAction, extras);
        // Only states that produced a DisplayInfo are pushed to the service.
        if (displayInfo != null) {
            asAuto().getService().update(displayInfo.toPlaybackState(),
                           displayInfo.toMetadata());
        }
    }

    @Override
    public boolean hasSubMenu(String parentId) {
        return false;
    }
}
