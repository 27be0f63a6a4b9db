/*
 * Shows the details of one song, fetched from a URL passed in the launching intent, with buttons
 * for an audio sample, a video sample and a purchase link. onCreate disables the three buttons,
 * shows a loading indicator and requests the SongInfo. When the data arrives, the indicator is
 * hidden, the text fields and a numbered song list are filled, and each button is enabled only if
 * its URL is present. The audio button's label and playing flag follow player-update broadcasts
 * rather than clicks. The loaded SongInfo is backed up in onSave and read back in onRestore, and
 * key or touch input resets an auto-close timer that onResume starts.
 */
package com.mirabex.tunekast3.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.ui.ShareController;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

/**
 * Extends the ad-screen base and supplies the banner wrapper, its container and its request
 * properties through the overridden getters.
 */
public class SongInfoActivity extends BaseAdActivity {

    /**
     * Cover-art cache; pending loads are cancelled in onPause and the cache is reactivated in
     * onResume.
     */
    @Inject
    @Named("current_master")
    private AtlasCache oneImageAtlasCache;

    /**
     * Starts as the injected instance and is replaced by the fetched data in initializeSongInfo,
     * or by the stored copy in onRestore.
     */
    @Inject
    private SongInfo songInfo;
    
    private ShareController shareController;

    @InjectView(R.id.header_back_button)
    private Button headerBackButton;

    @InjectView(R.id.header_back_button_area)
    private ViewGroup backButtonArea;

    @InjectView(R.id.header_title_textview)
    private TextView headerTitleTextView;
    
    @InjectView(R.id.songinfo_empty_layout)
    private ViewGroup songinfoEmptyLayout;
    
    @InjectView(R.id.songinfo_main_layout)
    private ViewGroup mainLayout;

    @InjectView(R.id.song_title_textview)
    private TextView songTitleTextView;

    @InjectView(R.id.song_textview)
    private TextView songTextView;

    @InjectView(R.id.buy_button)
    private Button buyButton;

    @InjectView(R.id.song_info_layout)
    private LinearLayout songInfoLayout;

    @InjectView(R.id.song_info_imageview)
    private ImageView songInfoImageView;

    @InjectView(R.id.artist_title_textview)
    private TextView artistTitleTextView;

    @InjectView(R.id.artist_textview)
    private TextView artistTextView;

    @InjectView(R.id.album_title_textview)
    private TextView albumTitleTextView;

    @InjectView(R.id.album_textview)
    private TextView albumTextView;

    @InjectView(R.id.album_songs_title_textview)
    private TextView albumSongsTitleTextView;

    @InjectView(R.id.videosample_button)
    private Button videsampleButton;

    @InjectView(R.id.audiosample_button)
    private Button audiosampleButton;

    /**
     * Taken from the intent extra on first launch or from the restored SongInfo after recreation,
     * and copied into the SongInfo once it loads so that a backup carries it.
     */
    private String url;

    /**
     * Set true by buffering, play or resume broadcasts and false by pause or stop broadcasts; the
     * audio button reads it to choose between stopping and starting.
     */
    private boolean audioSampleIsPlaying = false;
    
    /**
     * Records whether the radio was running when this screen was created.
     */
    protected boolean radioWasPlaying = false;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;
    
    private BroadcastReceiver audioUiControllerReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated screen whose stored SongInfo is empty has nothing to show, so it closes
        // before inflating the layout.
        if (null != savedInstanceState && storageDAO.hasEmptyRestore(SongInfo.class)) {
            finish();
            return;
        }
        setContentView(R.layout.songinfo_layout);

        String title;

        audioSampleIsPlaying = false;
        
        if (!audioServiceController.isRadioStopped()) {
            radioWasPlaying = true;
        } else {
            radioWasPlaying = false;
        }
        
        // default state
        disableButton(videsampleButton);
        audiosampleButton.setText(R.string.audio_sample_button);
        // All three buttons stay disabled until initializeSongInfoUi finds their URLs.
        disableButton(audiosampleButton);
        disableButton(buyButton);

        // On first launch the URL and title come from the intent extras; after recreation they
        // come from the SongInfo saved in onSave, whose URL was set in the data callback.
        if (null == savedInstanceState) {
            url = getIntent().getStringExtra("nxt_scrn_url");
            title = getIntent().getStringExtra("nxt_scrn_title");
        } else {
            url = songInfo.getUrl();
            title = songInfo.getLine2();
        }
        headerTitleTextView.setText(title);
        // The indicator stays until the success callback hides it; on error or timeout it is left
        // showing.
        showIndicator(indicatorImageView);

        headerBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        audiosampleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Because the flag comes from broadcasts, a click while buffering also stops the
                // episode; without an audio URL a click does nothing.
                if (audioSampleIsPlaying) {
                    audioServiceController.stopEpisode();
                } else {
                    if (StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
                        // The sample URL is loaded into the audio service first, then playback is
                        // started.
                        audioServiceController.changeEpisodeUrl(null, songInfo.getAudioUrl(), null, 1);
                        audioServiceController.playEpisode(true);
                    }
                }

            }
        });

        videsampleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the video screen only when a video URL exists, passing that URL and a
                // finish_on_completion flag set to true.
                if (StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
                    Intent i = new Intent();
                    i.putExtra("uri", songInfo.getVideoUrl());
                    i.putExtra("finish_on_completion", true);
                    i.setClass(SongInfoActivity.this, VideoActivity.class);
                    i.setPackage(getPackageName());
                    MirabexAppUtils.openActivity(SongInfoActivity.this, VideoActivity.class, i);
                }
            }
        });

        buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the purchase link in a browser only when it is non-empty.
                if (StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
                    MirabexAppUtils.openBrowser(SongInfoActivity.this, songInfo.getMercSongUrl());
                }
            }
        });

        // The fetch starts after every listener is attached, so the buttons exist but stay
        // disabled until data arrives.
        initializeSongInfo();
        expandTouchArea(backButtonArea, headerBackButton);

        adBannerWrapper = adBannerRequestController.createAndAddBanner(this);
        initializeAdBanner();
        
        // Registers the player-update receiver with the filter from getIntentFilter, so the audio
        // button's label and flag track the episode player.
        broadcastManager.getAndRegister(broadcastGroupAdapter, getAudioUiControllerReceiver(), getIntentFilter());
    }
    
    /**
     * The filter accepts only the player UI update action.
     */
    private IntentFilter getIntentFilter() {
        IntentFilter audioFilter = new IntentFilter();
        audioFilter.addAction("com.mirabex.tunekast1717_139PlayerUi.Update");

        return audioFilter;
    }

    public BroadcastReceiver getAudioUiControllerReceiver() {
        // Built on the first call and reused on later calls, so every caller gets the same
        // receiver instance.
        if (this.audioUiControllerReceiver == null) {
            this.audioUiControllerReceiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {

                    int category = UiController.Category.fromIntent(intent);
                    int action = UiController.Action.fromIntent(intent);

                    // 20 is the audio playback category
                    switch (category) {
                    // Only episode-player events change the button. For example, START_PLAY sets
                    // the playing text and the flag to true, while STOP restores the default text
                    // and clears the flag.
                    case UiController.Category.PODCAST_PLAYER:
                        switch (action) {
                        case UiController.Action.START_BUFFERING:
                            audiosampleButton.setText(R.string.audio_sample_button_buffering_text);
                            audioSampleIsPlaying = true;
                            break;
                        case UiController.Action.PAUSE:
                            audiosampleButton.setText(R.string.audio_sample_button);
                            audioSampleIsPlaying = false;
                            break;
                        case UiController.Action.STOP:
                            audiosampleButton.setText(R.string.audio_sample_button);
                            audioSampleIsPlaying = false;
                            break;
                        case UiController.Action.START_PLAY:
                            audiosampleButton.setText(R.string.audio_sample_button_playing_text);
                            audioSampleIsPlaying = true;
                            break;
                        case UiController.Action.RESUME:
                            audiosampleButton.setText(R.string.audio_sample_button_playing_text);
                            audioSampleIsPlaying = true;
                            break;
                        }
                    default:
                        // ignore other categories
                        break;
                    }

                }
            };
        }
        return audioUiControllerReceiver;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending cover-art loads are cancelled on every pause.
        oneImageAtlasCache.cancelAll();
        // The sample is stopped only when the screen is closing, so a plain pause, such as the
        // video screen opening on top, leaves it playing.
        if (isFinishing()) {
            audioServiceController.stopEpisode();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        oneImageAtlasCache.activate();
        // The auto-close timer restarts each time the screen returns, and the dispatch overrides
        // below reset it on each input event.
        autoCloseController.startTimer();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key event counts as activity and restarts the auto-close countdown before normal
        // dispatch.
        autoCloseController.reset();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touch events reset the countdown in the same way before normal dispatch.
        autoCloseController.reset();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSave() {
        // Stores the current SongInfo, including the URL set after loading; onRestore reads it
        // back and onCreate's empty-restore check looks at it.
        storageDAO.backupData(SongInfo.class, songInfo);
    }

    @Override
    protected void onRestore() {
        super.onRestore();

        // Replaces the injected instance with the stored copy, which onCreate then reads the URL
        // and title from.
        songInfo = storageDAO.restoreData(SongInfo.class);
    }

    private AdBannerRequestController.AdBannerWrapper adBannerWrapper;

    @InjectView(R.id.ad_banner_container)
    private RelativeLayout adBannerContainer;

    @Override
    protected AdBannerRequestController.AdBannerWrapper getAdView() {
        return adBannerWrapper;
    }

    @Override
    public ViewGroup getAdBannerContainer() {
        return adBannerContainer;
    }

    @Override
    protected AdRequestProperties createAdBannerProperties() {
        // Ad properties are read from preferences as JSON under a fixed key and parsed into
        // AdRequestProperties.
        return JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES",
                AdRequestProperties.class, preferences);
    }

    private void initializeSongInfo() {
        // Callbacks run through handlerWrapper. On success the loaded object replaces songInfo and
        // receives the request URL. Errors are only logged, and a timeout also shows a
        // connection-error toast.
        mirabexHttpUtils.getSongInfo(url, handlerWrapper, new DataCallback<SongInfo>() {

            @Override
            public void onReady(SongInfo data) {
                songInfo = data;
                songInfo.setUrl(url);
                hideIndicator(indicatorImageView);
                initializeSongInfoUi();

                // Reports the page name carried by the loaded data as the analytics screen.
                GoogleAnalytics.sendScreenName(SongInfoActivity.this, songInfo.getPageName());
            }

            @Override
            public void onError(Exception e) {
                LogFactory.get().e(SongInfoActivity.class, "getSongInfo(...) error ", e);
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                CustomToast.showToast(SongInfoActivity.this, getString(R.string.connection_error));
                LogFactory.get().e(SongInfoActivity.class, "timeout exception", e);
            }
        });
    }

    private void initializeSongInfoUi() {
        // Each button is enabled only when its URL is non-empty, matching the checks its click
        // listener makes.
        if (StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
            enableButton(videsampleButton);
        }

        if (StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
            enableButton(audiosampleButton);
        }

        if (StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
            enableButton(buyButton);
        }

        songInfoLayout.setVisibility(View.VISIBLE);

        // Cover art is requested at the screen width and shown square: on a 1080-pixel-wide screen
        // the image view becomes 1080 by 1080.
        final int width = getResources().getDisplayMetrics().widthPixels;
        oneImageAtlasCache.loadOrGetDrawable(songInfo.getCoverArt(), null, null, width, null, false, null,
                new AtlasCache.LoadDrawableCallback() {

                    @Override
                    public void loaded(Drawable drawable, Object tag) {
                        // A null drawable leaves the image view at its layout size.
                        if (drawable != null) {
                            ViewGroup.LayoutParams lp = songInfoImageView.getLayoutParams();
                            lp.width = width;
                            lp.height = width;
                            songInfoImageView.setLayoutParams(lp);
                            songInfoImageView.setImageDrawable(drawable);
                        }
                    }
                }, handlerWrapper.getHandler());

        songTitleTextView.setText(songInfo.getLine1());
        songTextView.setText(songInfo.getLine2());
        // The header switches from the title extra to the loaded second line.
        headerTitleTextView.setText(songInfo.getLine2());
        artistTitleTextView.setText(songInfo.getLine3());
        artistTextView.setText(songInfo.getLine4());
        albumTitleTextView.setText(songInfo.getLine5());
        albumTextView.setText(songInfo.getLine6());
        albumSongsTitleTextView.setText(songInfo.getLine7());

        // Appends one inflated, default-font text row per album song, numbered from 1, so the
        // entry at index 0 shows as "1. " followed by its name. A size of zero adds no rows.
        if (songInfo.getSize() > 0) {
            for (int i = 0; i < songInfo.getSize(); i++) {
                String song = songInfo.getSong(i);
                TextView tv = (TextView) getLayoutInflater().inflate(R.layout.song_text, null);
                uiManager.setDefaultFontForView(tv);
                tv.setText((i + 1) + ". " + song);
                songInfoLayout.addView(tv);
            }
        }
    }

    /**
     * Disabled buttons are shown grey; enableButton turns them back to red.
     */
    private void disableButton(Button button) {
        button.setEnabled(false);
        button.setTextColor(getResources().getColor(R.color.color_dark_gray));
    }

    private void enableButton(Button button) {
        button.setEnabled(true);
        button.setTextColor(getResources().getColor(R.color.color_main_red));
    }
    
    public void openShareMenu() {
        // Keeps a second menu from opening while one is already open.
        if (shareController != null && shareController.isOpen()) {
            LogFactory.get().w(SongInfoActivity.class, "Share menu is open!");
            return;
        }

        RelativeLayout emptyView = (RelativeLayout) findViewById(R.id.songinfo_empty_layout);
        String stationName = dataManager.getStationProfile().getDisplayStationName();
        String appSharingUrl = dataManager.getStationProfile().getAppSharingUrl();
        String appIconUrl = dataManager.getStationProfile().getLogoUrl();
        // Builds the share menu inside the empty layout from the station's display name, sharing
        // URL and logo URL. It keeps the controller so the guard above and closeShareMenu can see
        // it.
        shareController = uiManager.createShareMenu(this, handlerWrapper, emptyView, 1, null, appIconUrl,
                appSharingUrl, null, stationName, null, null);

    }
    
    public void closeShareMenu() {
        uiManager.removeShareMenu();
        // Clearing the reference lets openShareMenu create a new menu next time.
        shareController = null;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 80 identifies the share menu
        ShareController menu = (ShareController) uiManager.playerOfClass(UiController.Category.SHARE, ShareController.class);
        if (menu != null) {
            menu.onActivityResult(requestCode, resultCode, data);
        }
    }
}
