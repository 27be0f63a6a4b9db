/*
 * A car-menu item backed by the audio controller's weather audio; the protected constructor lets a
 * subclass reuse it with its own media id and error title. playPauseWithId chooses between
 * pauseOrStop and resumeOrStart through isActive, which subclasses override. Every onMessage,
 * including those this class posts itself, passes through getDisplayInfoForState and, when that
 * returns a value, pushes state and metadata to the service's session. It also scores voice
 * queries against its id and title.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.Pair;
import com.mirabex.tunekast3.utils.weather.SimpleWeatherAudioListenerAdapter;

import java.util.ArrayList;

/**
 * The "weather" entry of the car menu: a playable item that starts the weather audio for the
 * current location and shows its state (messages of category 60).
 */
public class WeatherMediaItemController extends MediaItemController {

    public static final String WEATHER = "weather";

    /**
     * Fixed at construction; mediaId serves as the browse id, the match key and the search result.
     */
    protected final String mediaId;
    protected final String nextScreenUrl;
    protected final String title;
    protected final String iconUrl;
    private final int errorTitleId;

    public WeatherMediaItemController(UiController controller, int uiId, String nextScreenUrl, String title, String iconUrl) {
        this(controller, uiId, WEATHER, R.string.auto_error_weather_title, nextScreenUrl, title, iconUrl);
    }

    protected WeatherMediaItemController(UiController controller, int uiId, String mediaId, int errorTitleId,
                                         String nextScreenUrl, String title, String iconUrl) {
        super(controller, uiId);
        this.mediaId = mediaId;
        this.errorTitleId = errorTitleId;
        this.nextScreenUrl = nextScreenUrl;
        this.title = title;
        this.iconUrl = iconUrl;
    }

    @Override
    public boolean isMatch(String id) {
        // Case-insensitive match; a null or empty id never matches.
        return !TextUtils.isEmpty(id) && id.equalsIgnoreCase(mediaId);
    }

    @Override
    public DisplayInfo getMenuDisplayItem() {
        // A menu entry carries only title and icon, with no subtitle.
        DisplayInfo info = new DisplayInfo(mediaId);
        info.setTitle(title);
        info.setIconUrl(iconUrl);
        return info;
    }

    @Override
    public DisplayInfo getScreenDisplayInfo(String id) {
        // The same entry is returned whatever id is asked for.
        return getMenuDisplayItem();
    }

    @Override
    public void playPauseWithId(String id) {
        // The id is ignored, and the call toggles between stopping and starting.
        if (isActive()) {
            pauseOrStop();
        } else {
            resumeOrStart();
        }
    }

    protected boolean isActive() {
        return player.getAudioController().isWeatherAudioPlay();
    }

    @Override
    public void pauseOrStop() {
        player.getAudioController().stopWeatherAudio();
    }

    @Override
    public void resumeOrStart() {
        // Buffering is posted first; the Runnable passed to the listener adapter posts ERROR.
        onMessage(UiController.Category.WEATHER, UiController.Action.START_BUFFERING, null);
        player.getAudioController().startWeatherAudio(null, new SimpleWeatherAudioListenerAdapter(new Runnable() {
            @Override
            public void run() {
                onMessage(UiController.Category.WEATHER, UiController.Action.ERROR, null);
            }
        }, player.getHandler()) {
            @Override
            public void onAudioStopped() {
                // the stop message shows it
            }
        });
    }

    @Override
    public void putSearchResultsForQuery(ArrayList<Pair<Float, String>> out, String query) {
        // With a null title the media id stands in as the title. "weather" scores 1.0, "play
        // weather" scores 0.6, and "rain" adds nothing.
        String queryLower = query.toLowerCase();
        String titleLower = title != null ? title.toLowerCase() : mediaId;
        if (queryLower.equals(mediaId) || queryLower.equals(titleLower)) {
            out.add(new Pair<>(1.0f, mediaId));
        } else if (queryLower.contains(mediaId) || queryLower.contains(titleLower)) {
            out.add(new Pair<>(0.6f, mediaId));
        }
    }

    /**
     * Maps ui actions (10 play, 20 pause, 25 resume, 30 stop, 50 buffering, 100 error) to the car's
     * playback state; other actions give null.
     */
    protected DisplayInfo getDisplayInfoForState(int uiAction) {
        DisplayInfo info = getMenuDisplayItem();
        // The icon url also serves as the now-playing artwork.
        info.setImageUrl(iconUrl);
        // -1 becomes an unknown position, because the weather audio has no seek position.
        info.setPlayPosition(-1L);
        switch (uiAction) {
            // Play and resume map to the same playing state with stop and pause offered.
            case UiController.Action.START_PLAY:
            case UiController.Action.RESUME:
                info.setPlayActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE);
                info.setPlayState(PlaybackStateCompat.STATE_PLAYING);
                break;
            case UiController.Action.PAUSE:
                info.setPlayActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP);
                info.setPlayState(PlaybackStateCompat.STATE_PAUSED);
                break;
            case UiController.Action.STOP:
                // Stopped and error states both offer play and play-from-id, so the car can start
                // the item again.
                info.setPlayActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID);
                info.setPlayState(PlaybackStateCompat.STATE_STOPPED);
                break;
            case UiController.Action.START_BUFFERING:
                // While buffering, the subtitle is replaced by the buffering text and only stop is
                // offered.
                info.setSubTitle(player.getAppContext().getString(R.string.buffering_title));
                info.setPlayActions(PlaybackStateCompat.ACTION_STOP);
                info.setPlayState(PlaybackStateCompat.STATE_BUFFERING);
                break;
            case UiController.Action.ERROR:
                // The title comes from errorTitleId, so traffic shows its own error title through
                // the same code.
                info.setTitle(player.getAppContext().getString(errorTitleId));
                info.setSubTitle(player.getAppContext().getString(R.string.auto_error_menu_subtitle));
                info.setPlayActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID);
                info.setPlayState(PlaybackStateCompat.STATE_ERROR);
                break;
            default:
                // Any other action gives null, and onMessage then leaves the session unchanged.
                info = null;
                break;
        }
        return info;
    }

    @Override
    public void onMessage(int category, int uiAction, Bundle extras) {
        // The category is ignored; only the action decides what is shown.
        DisplayInfo info = getDisplayInfoForState(uiAction);
        if (info != null) {
            asAuto().getService().update(info.toPlaybackState(), info.toMetadata());
        }
    }
}
