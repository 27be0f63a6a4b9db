/*
 * Reuses the weather item with media id "traffic" and the traffic error title, replacing its audio
 * calls with traffic ones. resumeOrStart fetches a TrafficMaster from nextScreenUrl, stores it in
 * the audio controller's TrafficHelper and starts play-all. switchTo then plays the next or
 * previous report. The state display builds on the weather mapping, overlays the texts of the
 * report now playing and adds skip actions while play-all runs. A failure at any stage posts ERROR
 * to this controller's own onMessage.
 */
package com.mirabex.tunekast3.auto.controllers;

import android.support.v4.media.session.PlaybackStateCompat;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.AutoUiController;
import com.mirabex.tunekast3.auto.DisplayInfo;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.TrafficHelper;

import java.net.SocketTimeoutException;

/**
 * The "traffic" entry of the car menu: loads the traffic reports of the station's traffic
 * service and plays them all one after another, with next/previous report (category 50).
 */
public class TrafficMediaItemController extends WeatherMediaItemController {

    public static final String TRAFFIC = "traffic";

    public TrafficMediaItemController(UiController controller, int uiId, String nextScreenUrl, String title, String iconUrl) {
        // Passing TRAFFIC as the media id makes isMatch and the inherited search scoring respond
        // to "traffic".
        super(controller, uiId, TRAFFIC, R.string.auto_error_traffic_title, nextScreenUrl, title, iconUrl);
    }

    private TrafficHelper trafficHelper() {
        // Looked up on every call through the player's audio controller, never cached.
        return player.getAudioController().getTrafficHelper();
    }

    @Override
    protected boolean isActive() {
        return player.getAudioController().isPlayTraffic();
    }

    @Override
    public void pauseOrStop() {
        player.getAudioController().stopTraffic(true);
    }

    @Override
    public void resumeOrStart() {
        // Buffering is shown before the network request, so the car reacts immediately.
        onMessage(UiController.Category.TRAFFIC, UiController.Action.START_BUFFERING, null);
        // One failure path serves an empty result, an error, a timeout and a failure inside
        // startPlayAll.
        final Runnable onFail = new Runnable() {
            @Override
            public void run() {
                onMessage(UiController.Category.TRAFFIC, UiController.Action.ERROR, null);
            }
        };
        asAuto().getMirabexHttpUtils().getTrafficMaster(nextScreenUrl, player.getHandler(), new DataCallback<TrafficMaster>() {
            @Override
            public void onReady(TrafficMaster data) {
                // A null master or a null or empty item list counts as a failure, and then nothing
                // is stored or played.
                if (data == null || data.getItems() == null || data.getItems().isEmpty()) {
                    onFail.run();
                    return;
                }
                trafficHelper().setTrafficMaster(data);
                trafficHelper().startPlayAll(data, player.getHandler(), onFail);
            }

            @Override
            public void onError(Exception e) {
                onFail.run();
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                onFail.run();
            }
        });
    }

    @Override
    public boolean supportSwitchTo(boolean next) {
        // Skipping is offered only while play-all is running, in either direction.
        return trafficHelper().isPlayAll();
    }

    @Override
    public void switchTo(boolean next) {
        TrafficItem item = next ? trafficHelper().getNextPlayAllItem() : trafficHelper().getPreviousPlayAllItem();
        // When the helper returns no item, the skip does nothing.
        if (item != null) {
            player.getAudioController().playTraffic(true, item.getId(), item.getAudioUrl());
        }
    }

    /**
     * Shows the report now playing; 900/901 (next/previous) refresh the state from the audio
     * service.
     */
    @Override
    protected DisplayInfo getDisplayInfoForState(int uiAction) {
        DisplayInfo info;
        // The weather mapping returns null for next and previous, so in those cases the state is
        // read from the raw audio service state instead.
        if (uiAction == UiController.Action.ANDROID_AUTO_ACTION_NEXT || uiAction == UiController.Action.ANDROID_AUTO_ACTION_PREVIOUS) {
            int state = player.getAudioController().getRawAudioServiceState();
            // This path sets no image url, so the artwork falls back to the icon url.
            info = getMenuDisplayItem();
            info.setPlayPosition(-1L);
            info.setPlayState(AutoUiController.audioServiceStateToPlayBackState(state));
            info.setPlayActions(AutoUiController.audioServiceStateToPlayBackActions(state));
        } else {
            info = super.getDisplayInfoForState(uiAction);
        }
        // Error and buffering keep their generic texts; for any other state the playing report's
        // two lines replace title and subtitle, and its image is used only when non-empty.
        if (info != null && uiAction != UiController.Action.ERROR && uiAction != UiController.Action.START_BUFFERING) {
            TrafficItem item = trafficHelper().getCurrentPlayAllPlaying();
            if (item != null) {
                info.setTitle(item.getLine1());
                info.setSubTitle(item.getLine2());
                if (item.getImageUrl() != null && item.getImageUrl().length() > 0) {
                    info.setImageUrl(item.getImageUrl());
                }
            }
            if (trafficHelper().isPlayAll()) {
                // Reads the current action mask back through toPlaybackState and adds the skips,
                // so PLAYING becomes STOP|PAUSE|SKIP_TO_NEXT|SKIP_TO_PREVIOUS.
                info.setPlayActions(info.toPlaybackState().getActions()
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
            }
        }
        return info;
    }
}
