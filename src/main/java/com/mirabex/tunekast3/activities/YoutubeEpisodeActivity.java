/*
 * Plays one YouTube video, whose id comes from an intent extra, in an embedded YouTube player.
 * When the intent asks for it, a pre-roll video interstitial plays first. onCreate reads the video
 * id, the developer key and the ad flag and loads the ad data. The first onResume then either
 * requests the interstitial, whose status callbacks start the player, or starts the player
 * directly. startYoutubeVideo initializes the player view; on success it loads the video unless
 * the activity is paused, and on failure it opens the watch page in FullScreenWebActivity and
 * finishes when that returns. The paused flag is also read by addAdRequest, which holds ad
 * runnables while paused until checkAndExecuteAdRequests posts them on resume.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;

import roboguice.RoboGuice;

/**
 * ClosableEntity is met through isClosed, which turns true in beforeClose. WithInterstitialRequest
 * is met through addAdRequest and asActivity, while requestAdInterstitial only logs an error.
 */
public class YoutubeEpisodeActivity extends YouTubeBaseActivity implements ClosableEntity, WithInterstitialRequest {
    public static final String YOUTUBE_PRE_ROLL_VIDEO_TAG = "YoutubePreRollVideo";
    public static final String EXTRA_NEED_TO_SHOW_AD_VIDEO = "EXTRA_NEED_TO_SHOW_AD_VIDEO";
    /**
     * Ad runnables held while the activity is paused. Access is synchronized on the activity;
     * checkAndExecuteAdRequests drains the list in onResume and onDestroy clears it.
     */
    protected ArrayList<Runnable> adRequests;
    private HandlerWrapper handlerWrapper;
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    /**
     * onActivityResult matches this code, so only a return from the web fallback closes this
     * activity.
     */
    private static final int OPEN_WEB_ACTIVITY_REQUEST_CODE = 100505;
    private String developerKey = null;
    private String videoId = null;
    private YouTubePlayerView playerView = null;
    private YouTubePlayer youtubePlayer = null;
    private View playerOverlay = null;
    private boolean showAdBeforeVideo = false;
    /**
     * Set when the player finishes initializing while the activity is paused, so the next onResume
     * issues the load; cleared once the load is issued.
     */
    private boolean needLoadVideo;
    @Inject
    private StorageDAO storageDAO;
    @Inject
    private TestingHelper testingHelper;
    @Inject
    private InterstitialController interstitialController;
    /**
     * False from onResume until onPause. The player callback and addAdRequest read it to decide
     * whether work runs now or waits.
     */
    private boolean paused;

    @Inject
    private ObjectManagerHelper objectManager;

    private boolean isClosed;
    private AdInterstitialData pageMasterAdVideo;
    /**
     * Makes the ad-or-player start in onResume happen once, so later resumes do not request
     * another ad or initialize the player again.
     */
    private boolean wasVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counter shared with BaseActivity; onPause decrements it only when the activity is
        // finishing.
        BaseActivity.getAppActivityInstancesCounter().incrementAndGet();
        isClosed = false;
        adRequests = new ArrayList<>();
        // Every player and ad callback in this class is posted to the main looper through this
        // wrapper.
        handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), this);
        // Injection has to come before the next lines, which use the injected testingHelper,
        // objectManager, storageDAO and interstitialController; until then those fields are null.
        RoboGuice.injectMembers(getApplicationContext(), this);
        setContentView(R.layout.youtube_episode_activity);
        testingHelper.test(100, this, savedInstanceState);

        // A missing extra leaves videoId null, and onResume then shows a toast and finishes
        // instead of playing.
        videoId = getIntent().getStringExtra("EXTRA_VIDEO_ID");
        developerKey = YoutubeChannelActivity.loadYoutubeDeveloperKey(this);

        showAdBeforeVideo = getIntent().getBooleanExtra(EXTRA_NEED_TO_SHOW_AD_VIDEO, false);

        playerView = (YouTubePlayerView) findViewById(R.id.youtube_player);
        playerOverlay = findViewById(R.id.youtube_player_overlay);
        // The overlay is shown only when player initialization fails.
        playerOverlay.setVisibility(View.GONE);
        // A fresh start and a restore from saved state prepare the object manager the same way
        // except for the third argument to create.
        if (savedInstanceState == null) {
            ObjectManagerHelper.Builder.create(this, objectManager, 3)
                    .setStorageDAO(storageDAO)
                    .prepareAll();
        } else {
            ObjectManagerHelper.Builder.create(this, objectManager, 2)
                    .setStorageDAO(storageDAO)
                    .prepareAll();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mirabex.tunekast1717_139.VideoActivity.StartAction"));
        // If the ad data stays null, onResume skips the interstitial and starts playback directly.
        if (showAdBeforeVideo) {
            pageMasterAdVideo = interstitialController.prefs().loadPageMasterAdVideoData();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mirabex.tunekast1717_139.VideoActivity.StartAction"));
    }

    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Called from onResume directly, or from the interstitial listener for statuses 2, 4 and 6.
     * Each call initializes the player view again.
     */
    private void startYoutubeVideo() {
        LogFactory.get().i(YoutubeEpisodeActivity.class, "Show youtube video.");
        playerView.initialize(developerKey, new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, final boolean wasRestored) {
                // Posting to the main looper keeps the player fields in step with the lifecycle
                // methods that read paused and needLoadVideo.
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        youtubePlayer = player;
                        // When wasRestored is true, the player is kept but no video is loaded
                        // here.
                        if (!wasRestored) {
                            youtubePlayer = player;
                            // While paused, loading waits for onResume through needLoadVideo.
                            if (!paused) {
                                youtubePlayer.loadVideo(videoId);
                                needLoadVideo = false;
                            } else {
                                needLoadVideo = true;
                            }
                        }
                    }
                });
            }

            @Override
            public void onInitializationFailure(final YouTubePlayer.Provider provider, final YouTubeInitializationResult errorReason) {
                playerOverlay.setVisibility(View.VISIBLE);
                // Fall back to playing the video in a web view
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fallback builds the public watch URL from videoId and hands it to
                        // the web activity.
                        String url = "http://www.youtube.com/watch?v=" + videoId;
                        openWebViewWithVideo(url);
                    }
                });
            }
        });
    }

    private void openWebViewWithVideo(String url) {
        Intent intent = new Intent();
        intent.putExtra("content_url", url);
        intent.putExtra("content_title", "");
        intent.setClass(this, FullScreenWebActivity.class);
        // setPackage limits the intent to this app's own package.
        intent.setPackage(getPackageName());
        startActivityForResult(intent, OPEN_WEB_ACTIVITY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the web activity, whatever resultCode, closes this one. beforeClose
        // releases the player and sends the stop broadcast before finish.
        if (requestCode == OPEN_WEB_ACTIVITY_REQUEST_CODE) {
            beforeClose();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        testingHelper.test(101, this);
        BaseActivity.appActivityResumePauseCounter.incrementAndGet();
        // Ad runnables queued during the pause are posted here; paused is cleared after this, so
        // addAdRequest posts later requests directly.
        checkAndExecuteAdRequests();
        interstitialController.resume(getApplicationContext());
        paused = false;
        // Only the first resume decides between the ad and the player.
        if (!wasVideo) {
            wasVideo = true;

            if (videoId != null && developerKey != null) {
                if (showAdBeforeVideo) {
                    LogFactory.get().i(YoutubeEpisodeActivity.class, "need to show ad video");
                    // Clears the deferred-load state so that, on the ad path, only the listener
                    // callbacks below start the player.
                    paused = false;
                    needLoadVideo = false;
                    // The site id and the partner id must both be non-empty to request the
                    // interstitial; otherwise playback starts without an ad.
                    if (pageMasterAdVideo != null && !TextUtils.isEmpty(pageMasterAdVideo.getSiteId())
                            && !TextUtils.isEmpty(pageMasterAdVideo.getPartnerId())) {
                        HashMap<String, Object> parameters = pageMasterAdVideo.mapParameters();
                        interstitialController.createInterstitial(YOUTUBE_PRE_ROLL_VIDEO_TAG, this,
                                parameters,
                                pageMasterAdVideo.getPartnerId(),
                                pageMasterAdVideo.getSiteId(),
                                new AdStatusListener() {
                                    @Override
                                    public int onStatusChanged(int status, Object... args) {
                                        String statusString = Status.print(status);
                                        switch (status) {
                                            case 1:
                                                LogFactory.get().i(InterstitialController.class, statusString + ": Video Interstitial " + YOUTUBE_PRE_ROLL_VIDEO_TAG + " received, display");
                                                return 101;
                                            case 2:
                                                LogFactory.get().i(InterstitialController.class, "Fail to receive Video Interstitial (" + YOUTUBE_PRE_ROLL_VIDEO_TAG + ")");
                                                startYoutubeVideo();
                                                break;
                                            case 5:
                                                LogFactory.get().i(InterstitialController.class, statusString + ": Ad Video Interstitial started at " + YOUTUBE_PRE_ROLL_VIDEO_TAG);
                                                break;
                                            case 4:
                                                LogFactory.get().i(InterstitialController.class, statusString + ": Fail to show Video Interstitial at " + YOUTUBE_PRE_ROLL_VIDEO_TAG);
                                                startYoutubeVideo();
                                                break;
                                            case 6:
                                                startYoutubeVideo();
                                                break;
                                            default:
                                                LogFactory.get().i(InterstitialController.class, statusString + ": Video Interstitial " + YOUTUBE_PRE_ROLL_VIDEO_TAG + ", status does not processed");
                                                break;
                                        }
                                        return 100;
                                    }
                                });
                    } else {
                        LogFactory.get().w(YoutubeEpisodeActivity.class, "There is no page master ad properties.");
                        startYoutubeVideo();
                    }
                } else {
                    LogFactory.get().i(YoutubeEpisodeActivity.class, "No need to show ad video - show youtube video.");
                    startYoutubeVideo();
                }
            } else {
                // Without both an id and a key nothing can play, so the activity closes after the
                // toast.
                CustomToast.showToast(this, "Fail to get video id or developer key id");
                finish();
            }
        }
        // Issues the load that the player callback deferred because it ran while paused.
        if (needLoadVideo) {
            needLoadVideo = false;
            if (youtubePlayer != null) {
                youtubePlayer.loadVideo(videoId);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Checking isFinishing means the instance counter drops only on the finishing pause, while
        // the resume/pause counter drops on every pause.
        if (isFinishing()) {
            BaseActivity.getAppActivityInstancesCounter().decrementAndGet();
        }
        BaseActivity.appActivityResumePauseCounter.decrementAndGet();
        paused = true;
        if (youtubePlayer != null && youtubePlayer.isPlaying()) {
            youtubePlayer.pause();
        }
        // On finish the player is released here, ahead of onDestroy.
        if (isFinishing()) {
            beforeClose();
        } else {
            testingHelper.test(103, this);
        }
    }

    /**
     * Can run from both onActivityResult and the finishing onPause. The null check on
     * youtubePlayer keeps the player from being released twice.
     */
    private void beforeClose() {
        testingHelper.test(104, this);
        isClosed = true;
        if (youtubePlayer != null) {
            youtubePlayer.release();
            youtubePlayer = null;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mirabex.tunekast1717_139.VideoActivity.StopAction"));
    }


    @Override
    protected void onDestroy() {
        testingHelper.test(105, this);
        // Drops queued ad runnables that never ran.
        adRequests.clear();
        super.onDestroy();
    }

    @Override
    public void requestAdInterstitial(String tag, String adType) {
        LogFactory.get().e(YoutubeEpisodeActivity.class, "This method should not be called for Youtube!");
    }

    /**
     * Posts the request to the main looper if the activity is active; otherwise it is held until
     * the next onResume.
     */
    @Override
    public void addAdRequest(final Runnable adRequest) {
        synchronized (this) {
            if (!paused) {
                handlerWrapper.post(adRequest);
            } else {
                adRequests.add(adRequest);
            }

        }
    }

    private void checkAndExecuteAdRequests() {
        synchronized (this) {
            // Posting every entry and then clearing, all under one lock, posts each queued request
            // once.
            for (Runnable adRequest : adRequests) {
                handlerWrapper.post(adRequest);
            }
            adRequests.clear();
        }
    }

    @Override
    public Activity asActivity() {
        return this;
    }
}
