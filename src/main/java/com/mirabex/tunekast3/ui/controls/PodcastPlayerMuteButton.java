/*
 * Podcast player's mute toggle: a click mutes the audio and remembers the level, a second click
 * restores it, and the icon follows the live volume. setupView binds the views, seeds isMute and
 * the saved level from the current volume, wires one listener to the button and the layout, and
 * sizes them with three calculations. onMessage starts a timer on activity resume that posts a
 * volume check to the player's handler every second, and cancels it on pause. The click and the
 * check change isMute and beforeMuteSoundLevel only while holding this control's lock.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PodcastPlayerMuteButton extends UiControl {

    private RelativeLayout layout;
    private ImageView button;
    /**
     * Toggle state, which can differ from the real volume after a change made elsewhere, until the
     * next poll.
     */
    boolean isMute;
    /**
     * Level restored on unmute; 0 makes unmute fall back to a quarter of the max volume.
     */
    private volatile int beforeMuteSoundLevel;
    private Timer audioUpdateTimer;

    public PodcastPlayerMuteButton(UiController controller, int id) {
        super(controller, id);
    }

    @Override
    public void setupView(UiCalculations calculations, View view) {
        super.setupView(calculations, view);

        layout = (RelativeLayout) view.findViewById(R.id.player_mute_layout);
        button = (ImageView) view.findViewById(R.id.player_mute_image_view);

        // A starting volume of 0 starts the toggle muted with nothing saved, so the first click
        // unmutes to the fallback.
        isMute = player.getAudioController().getVolume() == 0;

        beforeMuteSoundLevel = player.getAudioController().getVolume();

        View.OnClickListener clickListner = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (PodcastPlayerMuteButton.this) {
                    // Mutes only when the toggle is unmuted and the volume is audible; a tap at
                    // volume 0 takes the unmute branch even if isMute is false.
                    if (!isMute && player.getAudioController().getVolume() > 0) {
                        beforeMuteSoundLevel = player.getAudioController().getVolume();
                        player.getAudioController().setVolume(0);
                        isMute = true;
                    } else {
                        // nothing to restore: fall back to a quarter of the maximum volume
                        if (beforeMuteSoundLevel == 0) {
                            beforeMuteSoundLevel = player.getAudioController().getMaxVolume() / 4;
                        }
                        player.getAudioController().setVolume(beforeMuteSoundLevel);
                        // With a max volume of 3, the fallback is 3 / 4 = 0, so the volume stays
                        // at 0 and isMute stays true.
                        if (beforeMuteSoundLevel > 0) {
                            isMute = false;
                        }
                    }
                }
                // The icon is refreshed outside the lock, from the volume actually set.
                checkMute();
            }
        };
        button.setOnClickListener(clickListner);
        layout.setOnClickListener(clickListner);
        layout.setVisibility(View.VISIBLE);
        calculations.setup(R.id.ui_main_player_button_size_little_bit_larger, button);
        calculations.setup(R.id.ui_main_player_button_right_margin, layout);
        calculations.setup(R.id.ui_main_player_button_layout_width_little_bit_larger, layout);
        checkMute();
    }

    @Override
    public void onMessage(int target, int messageType, final Bundle data) {
        super.onMessage(target, messageType, data);
        // Only system-category messages start or stop the timer.
        if (target == UiController.Category.SYSTEM_CATEGOTY) {
            switch (messageType) {
                case UiController.Action.ACTIVITY_PAUSE:
                    this.cancelVolumeUpdateTimer();
                    break;
                case UiController.Action.ACTIVITY_RESUME:
                    this.startVolumeUpdateTimer();
                    break;

                default:
                    break;
            }
        }
    }

    private void startVolumeUpdateTimer() {
        // Cancelling first means repeated resumes leave one timer rather than several.
        this.cancelVolumeUpdateTimer();
        if (audioUpdateTimer == null) {
            audioUpdateTimer = new Timer("UpdateVolumeTimer");
            audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The timer ticks on a background thread, starting at once and then every 1000
                    // ms; the check is posted so that it runs on the player's handler.
                    player.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (PodcastPlayerMuteButton.this) {
                                // If the volume reached 0 elsewhere, the saved level is cleared so
                                // unmute uses the fallback; any audible volume is saved so that
                                // unmute returns to it.
                                if (player.getAudioController().getVolume() == 0) {
                                    if (!isMute) {
                                        beforeMuteSoundLevel = 0;
                                        isMute = true;
                                    }
                                } else {
                                    if (isMute) {
                                        isMute = false;
                                    }
                                    beforeMuteSoundLevel = player.getAudioController().getVolume();
                                }
                            }
                            checkMute();
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    private void cancelVolumeUpdateTimer() {
        if (audioUpdateTimer != null) {
            audioUpdateTimer.cancel();
            audioUpdateTimer = null;
        }
    }

    /**
     * Picks the icon from the real volume, not from isMute.
     */
    private void checkMute() {
        if (player.getAudioController().getVolume() == 0) {
            button.setImageResource(R.drawable.mute_button_selector);
        } else {
            button.setImageResource(R.drawable.speaker_button_selector);
        }
    }

    @Override
    public HashMap<String, View> listUsedViews() {
        HashMap<String, View> usedViews = new HashMap<String, View>();
        usedViews.put("layout", layout);
        usedViews.put("button", button);
        return usedViews;
    }

    @Override
    public String getName() {
        return "Volume controller";
    }
}
