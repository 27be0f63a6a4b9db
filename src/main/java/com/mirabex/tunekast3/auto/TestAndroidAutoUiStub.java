/*
 * Drives an Android Auto media browser and media session for the radio app. It builds an in-memory
 * menu tree, hands that tree to the browser on request, and turns player events into metadata and
 * playback state. Setup starts a StartHelper whose listener fills the root with stream, podcast,
 * multistation, weather and traffic entries as station data arrives. Audio events reach onMessage
 * by category and are drawn through setState or setMetadata. Commands from the car (play, pause,
 * next, previous, search queries, chosen media ids) are mapped onto audioController calls.
 * setService must run before setupView, because both the menu build and every state update go
 * through service.
 */
package com.mirabex.tunekast3.auto;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.auto.controllers.PodcastsMediaItemController;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.NewRadioPlayer;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StartHelper;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the UiController for the Android Auto category and as the service's UI interface. The
 * root tree is shared state. StartHelper callbacks write it, changeMultistation and
 * selectStartMultistation clear it, and getChildrenFor reads it whenever the browser asks.
 */
public class TestAndroidAutoUiStub extends UiController implements AndroidAutoService.UiInterfecce
{
    /**
     * Episode limit per podcast in loadPodcasts for the first MAX_PODCASTS list positions; later
     * positions get a smaller limit derived from it.
     */
    public static final int MAX_EPISODES = 15;
    /**
     * Most podcasts loadPodcasts returns; its loop ends once this many podcasts with episodes are
     * kept.
     */
    public static final int MAX_PODCASTS = 10;
    /**
     * Milliseconds sayNotAvailable waits before it shows the not-available message.
     */
    public static final int DELAY_BEFORE_STOP = 400;
    /**
     * Minimum milliseconds between two buffering-percent updates in handleRadio; a
     * PROGRESS_CHANGED that arrives sooner is dropped.
     */
    public static final int UPDATE_PROGRESS_INTERVAL = 1000;
    /**
     * Added to DELAY_BEFORE_STOP to time when sayNotAvailable redraws the normal state, giving 400
     * + 3000 = 3400 ms in total.
     */
    public static final int NOT_AVAILABLE_LENGTH = 3000;

    /**
     * Injected. It adds the common dynamic parameters to URLs and fetches podcast data
     * synchronously in loadPodcasts.
     */
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    /**
     * Profile chosen in onStationProfileSelected and null before that. The fallback branches of
     * every handler read it when no current item is known.
     */
    private StationProfile profile;
    /**
     * Owning browser service, set through setService. Strings, the media session, update,
     * notifyChildrenChanged and the location provider are all reached through it.
     */
    private AndroidAutoService service;
    /**
     * Top of the menu tree served by getChildrenFor. setupView creates it, and it is cleared and
     * refilled when stations change.
     */
    public TestMenuItem root;
    /**
     * Loader whose listener callbacks build the menu. changeMultistation replaces it with a new
     * instance, and finalize interrupts it.
     */
    private StartHelper startHelper;
    /**
     * Slider data stored by onSliderLoaded. The podcast-app handlers use it to resolve titles and
     * images.
     */
    private SliderMaster slider;

    /**
     * Podcasts loaded in onNavigationLoaded; playPodcast searches it by podcast id. It is reset to
     * null when nothing usable was loaded.
     */
    private ArrayList<AutoUiController.MenuPodcastItem> podcasts = null;
    /**
     * Episode last chosen by the user, written by playPodcast and by the next/previous callbacks.
     * handlePodcast builds its media id and titles from it.
     */
    private volatile Episode lastSelectedEpisode;
    /**
     * Podcast that owns lastSelectedEpisode. Its pre-roll URL is used when switching episodes, and
     * handlePodcast does nothing while it is null.
     */
    private volatile AutoUiController.MenuPodcastItem lastSelectedPodcast;
    /**
     * Tracks current-playing info for live stations. onCurrentMasterLoaded creates it, and
     * finalize stops it.
     */
    private CurrentPlayingManager currentPlayingManager = null;
    /**
     * True from radio or podcast-app START_BUFFERING until play, pause, stop or progress reaching
     * 100. Only while it is true do progress events change the displayed text.
     */
    private boolean isBuffering = false;
    /**
     * Last buffering percent shown; together with lastProgressUpdateTime it throttles
     * PROGRESS_CHANGED updates.
     */
    private int lastProgress;
    private long lastProgressUpdateTime;

    /**
     * Weather entry data. onNavigationLoaded fills it from the profile or the navigation item, and
     * the audio URL gains location parameters before playback.
     */
    private String weatherImageUrl;
    private String weatherTitle;
    private String weatherAudioUrl;
    /**
     * Traffic entry data, filled the same way as the weather fields.
     */
    private String trafficImageUrl;
    private String trafficTitle;
    private String trafficAudioUrl;
    /**
     * Title and image of whichever of weather or traffic was started last. handleTraffic and
     * handleWeather show these for every state.
     */
    private String currentTitle;
    private String currentImageUrl;

    @Override
    public void initialize() {
        super.initialize();
    }

    public void setService(AndroidAutoService service) {
        this.service = service;
    }

    /**
     * Adds the common dynamic parameters and then, when the provider has a location, replaces the
     * lat and lon query parameters. With the fake-location test feature on, the fixed
     * TestingHelper values are used instead of the real fix. An empty or null URL is returned
     * unchanged. With no location, only the common parameters are added.
     */
    private String setLocationAndDynamicPropertiesForUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            url = mirabexHttpUtils.setCommonDynamicParameters(url);
            LocationPair location = service.getLocationProvider().location();
            if (location != null) {
                if (service.getTestingHelper().isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
                    url = MirabexHttpUtils.replaceParameter(url, "lat", TestingHelper.FAKE_LATITUDE);
                    url = MirabexHttpUtils.replaceParameter(url, "lon", TestingHelper.FAKE_LONNGITUDE);
                } else {
                    url = MirabexHttpUtils.replaceParameter(url, "lat", location.getLat());
                    url = MirabexHttpUtils.replaceParameter(url, "lon", location.getLon());
                }
            }
        }

        return url;
    }

    /**
     * Builds the callback set that grows the menu as StartHelper reports startup data. Each
     * callback reads or writes the shared fields profile, slider, podcasts and root. A fresh
     * listener is made for every StartHelper, including the one built in changeMultistation.
     */
    private StartHelper.Listener createListener() {
        return new StartHelper.Listener() {
            @Override
            public void onStarted() {
                // Only metadata with the waiting title is set here; the buffering state from
                // setupView stays in place.
                setMetadata("root", "", service.getString(R.string.auto_wait_menu_title), "");
            }

            @Override
            public void checkAppVersion(boolean isMaster) {
                int versionCheckingResult;

                if (isMaster) {
                    versionCheckingResult = MirabexAppUtils.checkAppVersionSync(service, startHelper.getMasterStationProfile());
                } else {
                    versionCheckingResult = MirabexAppUtils.checkAppVersionSync(service, startHelper.getMultistationStationProfile());
                }

                // Results 0 and 1 both let startup continue with true. Any other result passes
                // false to versionCheckedContinueRun, which decides what follows.
                if ((versionCheckingResult == 0)
                        || (versionCheckingResult == 1)) {
                    startHelper.versionCheckedContinueRun(true, isMaster);
                } else {
                    startHelper.versionCheckedContinueRun(false, isMaster);
                }
            }

            @Override
            public void onSplashImageLoaded(ImageLoader.ImageLoaderResult imageLoaderResult,  final String title) {
                // The splash bitmap is decoded on whichever thread delivers this callback. Only
                // the session update and the root refresh are posted to handler.
                final Bitmap splashBitmap = startHelper.getImageDecoder().decode(imageLoaderResult.getRawImage(), false, false, Bitmap.Config.ARGB_8888);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setMetadata("root", title, service.getString(R.string.auto_wait_menu_title), splashBitmap);
                        service.notifyChildrenChanged("root");
                    }
                });
            }

            @Override
            public void onNeedToShowRegistration(boolean isMaster) {
                // No registration screen is shown in the car; startup resumes at once for the same
                // master flag.
                startHelper.continueAfterRegistration(isMaster);
            }

            @Override
            public void onStationProfileSelected(boolean needLoad) {
                // needLoad picks the master profile, and false picks the multistation profile.
                // Everything below assumes the chosen profile is non-null.
                if (needLoad) {
                    profile = startHelper.getMasterStationProfile();
                } else {
                    profile = startHelper.getMultistationStationProfile();
                }

                // Type 0 takes the branch whose logs call it live. It rebuilds the audio
                // controller for this profile, optionally pre-buffers the stream, drops the
                // podcast-app player and adds a playable stream entry.
                if (profile.getStationType() == 0) {
                    if (profile.getStreamUrls() == null) {
                        LogFactory.get().w(SplashActivity.class, "onStationProfileSelected: type = live, stream urls is null");
                    } else {
                        LogFactory.get().i(SplashActivity.class, "onStationProfileSelected: type = live, stream urls count: " + profile.getStreamUrls().size());
                    }

                    audioController.dispose();
                    // The object manager prepares a new controller for this profile; the next line
                    // reads it back from the manager's first slot.
                    service.getObjectManager().prepareAudioServiceController(service, 4, false, service.getStorageDAO(), profile, null);

                    AudioServiceController audioController = (AudioServiceController) service.getObjectManager().manager().get(0);
                    // Pre-buffering runs only when that controller exists, is initialized and the
                    // profile has radio auto-on set.
                    if (audioController != null && audioController.isInitialized()) {
                        if (profile.isRadioAutoOn()) {
                            audioController.prepareStream(handler, profile.getStreamUrls());
                        }
                    }

                    uiManager.removePlayer(UiController.Category.PODCAST_APP_PLAYER, TestAndroidAutoUiStub.this);

                    // The stream entry keeps sub null, so getChildrenFor offers it as playable.
                    // Its media id "stream" is what playPauseWithId treats as a radio request.
                    TestMenuItem item = new TestMenuItem();
                    item.id = "stream";

                    item.description = new MediaDescriptionCompat.Builder()
                            .setTitle(profile.getDisplayStationName())
                            .setSubtitle(service.getString(R.string.auto_title_play_radio))
                            .setIconUri(Uri.parse(profile.getIconUrl()))
                            .setMediaId("stream")
                            .build();

                    root.sub.add(item);
                    service.notifyChildrenChanged("root");
                } else if (profile.getStationType() == 3) {
                    if (TextUtils.isEmpty(profile.getSliderUrl())) {
                        LogFactory.get().w(SplashActivity.class, "onStationProfileSelected: type = podcast, slider url is empty");
                    }
                    uiManager.removePlayer(UiController.Category.RADIO_PLAYER, TestAndroidAutoUiStub.this);
                }
            }

            @Override
            public void askMultistation() {
                // Replaces the whole root with stations to choose from and leaves podcast stations
                // out. Each id is "start_multistation-" plus the station id, which playPauseWithId
                // routes to selectStartMultistation.
                root.sub.clear();

                for (MultistationItem station : startHelper.getMultistationMaster().getStations()) {
                    if (!station.isPodcast()) {
                        TestMenuItem item = new TestMenuItem();
                        item.description = new MediaDescriptionCompat.Builder()
                                    .setTitle(station.getDisplayStationName())
                                    .setSubtitle(station.getAddress())
                                    .setMediaId("start_multistation-" + station.getStationId())
                                    .setIconUri(Uri.parse(station.getIcon()))
                                    .build();

                        root.sub.add(item);
                    }
                }

                // Metadata shows the master station name, the select-station prompt and the master
                // splash URL.
                TestAndroidAutoUiStub.this.setMetadata("root", startHelper.getMasterStationProfile().getDisplayStationName(), service.getString(R.string.auto_title_select_station), startHelper.getMasterStationProfile().getSplashScreenUlr());
                service.notifyChildrenChanged("root");
            }

            @Override
            public void onSliderLoaded(SliderMaster sliderMaster) {
                slider = sliderMaster;

                // Only podcast-type profiles (type 3) get the app_podcasts entry; other types just
                // store the slider.
                if ((slider != null) && (profile.getStationType() == 3)) {
                    final TestMenuItem item = new TestMenuItem();
                    item.id = "app_podcasts";
                    item.description = new MediaDescriptionCompat.Builder()
                            .setTitle(profile.getDisplayStationName())
                            .setSubtitle(service.getString(R.string.auto_title_play_podcasts))
                            .setIconUri(Uri.parse(profile.getIconUrl()))
                            .setMediaId("app_podcasts")
                            .build();

                    if ((profile != null) && (profile.getStationType() == 3) && (slider != null)) {
                        service.getObjectManager().prepareAudioServiceController(service, 4, false, service.getStorageDAO(), profile, sliderMaster);
                    }

                    final String subtitle;
                    final String title;
                    final String image;

                    // Display values come from slider item 0 when it exists, otherwise from the
                    // profile name and logo, otherwise empty strings. They are final so the posted
                    // runnable can read them.
                    SliderMasterItem item1 = sliderMaster.getSliderMasterItem(0);
                    if (item1 != null) {
                        title = item1.playDisplayableGetTitle();
                        subtitle = item1.playDisplayableGetDescription();
                        image  = item1.playDisplayableGetCellImageUrl();
                    } else {
                        if (profile != null) {
                            title = profile.getDisplayStationName();
                            subtitle = "";
                            image = profile.getLogoUrl();
                        } else {
                            title = "";
                            subtitle = "";
                            image = "";
                        }
                    }

                    // The stopped state for the entry is posted to handler rather than set from
                    // this callback's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TestAndroidAutoUiStub.this.setState("root", title, subtitle, PlaybackStateCompat.STATE_STOPPED, 0x04l, image);
                        }
                    });

                    root.sub.add(item);
                    service.notifyChildrenChanged("root");
                }
            }

            @Override
            public void onNavigationLoaded(NavigationControl navigationControl) {
                // Each section depends on the navigation data: podcasts and stations need their
                // navigation entries, while weather and traffic need an audio URL from the profile
                // or the navigation entry.
                MenuItem podcastsItem = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_PODCASTS);
                if (podcastsItem != null) {
                    // loadPodcasts makes blocking HTTP calls, so this callback waits for the whole
                    // podcast tree before it continues.
                    podcasts = loadPodcasts(podcastsItem.getNextScreenUrl());

                    // The podcast section is added only when at least one podcast loaded and the
                    // first one has episodes; otherwise podcasts is reset to null.
                    if ((podcasts.size() > 0) && (podcasts.get(0).episodes.size() > 0)) {
                        TestMenuItem rootPodcastItem = new TestMenuItem();
                        rootPodcastItem.id = "podcast";

                        rootPodcastItem.description = new MediaDescriptionCompat.Builder()
                                .setTitle(podcastsItem.getNextScreenTitle())
                                .setIconUri(Uri.parse(podcastsItem.getEnableUrl()))
                                .setMediaId(rootPodcastItem.id)
                                .build();
                        root.sub.add(rootPodcastItem);
                        // sub is assigned after the item is already in root. Being non-null, it
                        // makes getChildrenFor offer the section as browsable.
                        rootPodcastItem.sub = new ArrayList<TestMenuItem>();

                        for (AutoUiController.MenuPodcastItem item : podcasts) {
                            TestMenuItem podcastMenuItem = new TestMenuItem();
                            // Podcast ids take the form "podcast-<podcastId>" and episode ids
                            // "podcast_episode-<podcastId>:<episodeId>". For podcast 12 and
                            // episode 7 that is "podcast_episode-12:7", the same string
                            // handlePodcast rebuilds.
                            podcastMenuItem.id = "podcast-" + item.podcast.getPodcastId();
                            podcastMenuItem.description = new MediaDescriptionCompat.Builder()
                                    .setTitle(item.getTitle())
                                    .setSubtitle(item.getSubtitle())
                                    .setIconUri(Uri.parse(item.getImgUrl()))
                                    .setMediaId(podcastMenuItem.id)
                                    .build();
                            podcastMenuItem.sub = new ArrayList<TestMenuItem>();

                            for (Episode episode : item.episodes) {
                                // Episode entries keep sub null and are therefore playable leaves.
                                // They use their podcast's image as icon.
                                TestMenuItem episodeMenuItem = new TestMenuItem();
                                episodeMenuItem.id = "podcast_episode-" + item.podcast.getPodcastId() + ":" + episode.getId();
                                episodeMenuItem.description = new MediaDescriptionCompat.Builder()
                                        .setTitle(episode.getEpisodeTitle())
                                        .setSubtitle(episode.getEpisodeDescription())
                                        .setIconUri(Uri.parse(item.getImgUrl()))
                                        .setMediaId(episodeMenuItem.id)
                                        .build();

                                podcastMenuItem.sub.add(episodeMenuItem);
                            }

                            rootPodcastItem.sub.add(podcastMenuItem);
                        }
                    } else {
                        podcasts = null;
                    }
                }

                MenuItem stationsItem = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_STATIONS);
                // The station list needs both a navigation entry and a loaded multistation master.
                // Child ids are "multistation-<stationId>", which playPauseWithId sends to
                // changeMultistation.
                if ((stationsItem != null) && (startHelper.getMultistationMaster() != null)) {
                    TestMenuItem rootMultistationItem = new TestMenuItem();
                    rootMultistationItem.id = "multistation";

                    rootMultistationItem.description = new MediaDescriptionCompat.Builder()
                            .setTitle(stationsItem.getNextScreenTitle())
                            .setIconUri(Uri.parse(stationsItem.getEnableUrl()))
                            .setMediaId(rootMultistationItem.id)
                            .build();

                    rootMultistationItem.sub = new ArrayList<TestMenuItem>();
                    for (MultistationItem item : startHelper.getMultistationMaster().getStations()) {
                        TestMenuItem multistationItem = new TestMenuItem();
                        multistationItem.description = new MediaDescriptionCompat.Builder()
                                .setTitle(item.getDisplayStationName())
                                .setSubtitle(item.getAddress())
                                .setMediaId("multistation-" + item.getStationId())
                                .setIconUri(Uri.parse(item.getIcon()))
                                .build();
                        rootMultistationItem.sub.add(multistationItem);
                    }

                    root.sub.add(rootMultistationItem);
                }

                // Profile values come first. When the profile has no weather audio URL, the
                // navigation item supplies URL, title and image. When it has one, the item can
                // still replace the image.
                weatherAudioUrl = profile.getWeatherAudioUrl();
                weatherTitle = service.getString(R.string.weather_title);
                weatherImageUrl = profile.getWeatherAlertEnabledImgMd5();

                MenuItem weatherItem = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_WEATHER);
                if (TextUtils.isEmpty(weatherAudioUrl)) {
                    if (weatherItem != null) {
                        weatherAudioUrl = weatherItem.getNextScreenUrl();
                        weatherTitle = weatherItem.getNextScreenTitle();
                        weatherImageUrl = weatherItem.getEnableUrl();
                    }
                } else {
                    if (weatherItem != null) {
                        weatherImageUrl = weatherItem.getEnableUrl();
                    }
                }

                // The weather entry is added inside the location callback, after its URL has
                // gained location parameters. No notifyChildrenChanged runs here, so the entry
                // appears once root is next refreshed. The Boolean parameter is not read.
                if (!TextUtils.isEmpty(weatherAudioUrl)) {
                    service.getLocationProvider().requestAbilityToGetLocation(new RunnableWithParams<Boolean>() {
                        @Override
                        public void run() {
                            weatherAudioUrl = setLocationAndDynamicPropertiesForUrl(weatherAudioUrl);

                            // An empty image falls back to the profile's no-cover URL.
                            if (TextUtils.isEmpty(weatherImageUrl)) {
                                weatherImageUrl = profile.getNoCoverUrl();
                            }

                            TestMenuItem item = new TestMenuItem();
                            item.id = "weather";
                            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                                    .setTitle(weatherTitle)
                                    .setMediaId(item.id);
                            builder.setIconUri(Uri.parse(weatherImageUrl));
                            item.description = builder.build();
                            root.sub.add(item);
                        }
                    });
                }

                // Same resolution as weather: the navigation entry fills in missing traffic data,
                // and otherwise only its image is used.
                trafficAudioUrl = profile.getTrafficAudioUrl();
                trafficTitle = service.getString(R.string.traffic_title);
                trafficImageUrl = profile.getTrafficAlertEnabledImgUrl();

                MenuItem trafficItem = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_TRAFFIC);
                if (TextUtils.isEmpty(trafficAudioUrl) && (trafficItem != null)) {
                    if (trafficItem != null) {
                        trafficAudioUrl = trafficItem.getNextScreenUrl();
                        trafficTitle = trafficItem.getNextScreenTitle();
                        trafficImageUrl = trafficItem.getEnableUrl();
                    }
                } else {
                    if (trafficItem != null) {
                        trafficImageUrl = trafficItem.getEnableUrl();
                    }
                }

                // Added through the same location callback path as weather, with the same no-cover
                // fallback and no refresh of its own.
                if (!TextUtils.isEmpty(trafficAudioUrl)) {
                    service.getLocationProvider().requestAbilityToGetLocation(new RunnableWithParams<Boolean>() {
                        @Override
                        public void run() {
                            trafficAudioUrl = setLocationAndDynamicPropertiesForUrl(trafficAudioUrl);

                            if (TextUtils.isEmpty(trafficImageUrl)) {
                                trafficImageUrl = profile.getNoCoverUrl();
                            }

                            TestMenuItem item = new TestMenuItem();
                            item.id = "traffic";
                            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                                    .setTitle(trafficTitle)
                                    .setMediaId(item.id);
                            builder.setIconUri(Uri.parse(trafficImageUrl));
                            item.description = builder.build();
                            root.sub.add(item);
                        }
                    });
                }
            }

            @Override
            public void onCurrentMasterLoaded(CurrentMaster currentMaster) {
                // Current-playing tracking runs only for live (type 0) profiles.
                if ((profile != null) && (profile.getStationType() == 0)) {
                    currentPlayingManager = new CurrentPlayingManager(new CurrentPlayingManager.AndroidAutoCurrentPlayingUiAdapter(service, currentMaster));

                    // Each update from the manager is routed back through onMessage as radio
                    // AUDIO_METADATA, so handleRadio redraws the stream from getLastLoaded.
                    currentPlayingManager.registerListener(new RunnableWithParams<CurrentMaster>() {
                        @Override
                        public void run() {
                            TestAndroidAutoUiStub.this.onMessage(UiController.Category.RADIO_PLAYER, UiController.Action.AUDIO_METADATA, null);
                        }
                    });
                    currentPlayingManager.start();

                    final CurrentMasterItem currentMasterItem = currentMaster.getCurrentMasterItem(0);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setState("stream", currentMasterItem.getLine2(), currentMasterItem.getLine3(), PlaybackStateCompat.STATE_STOPPED, 0x04l, currentMasterItem.getCellImageUrl());
                        }
                    });
                }
            }

            @Override
            public void onComplete() {
                // Final refresh so entries added without their own notify, such as the podcast and
                // station sections, reach the browser.
                service.notifyChildrenChanged("root");
            }

            @Override
            public void onError() {
                // Errors show as a stopped state with the error title and subtitle; the menu is
                // left as it is.
                TestAndroidAutoUiStub.this.setState("root", service.getString(R.string.auto_error_menu_title), service.getString(R.string.auto_error_menu_subtitle), PlaybackStateCompat.STATE_STOPPED, 0x04l, null);
            }

            @Override
            public void onInterrupted() {
                // Interruption empties the menu and tells the browser.
                root.sub.clear();
                service.notifyChildrenChanged("root");
            }
        };
    }

    @Override
    public void setupView() {
        // root must exist before StartHelper starts, since its callbacks add to root.sub.
        super.setupView();

        root = new TestMenuItem();
        root.id = "root";
        root.sub = new ArrayList<TestMenuItem>();

        // The waiting screen is published as buffering before any data loads.
        setState("root", service.getString(R.string.auto_wait_menu_title), service.getString(R.string.auto_wait_menu_subtitle), PlaybackStateCompat.STATE_BUFFERING, 0x03L, null);
        // Callbacks are delivered through the base controller's handler.
        startHelper = new StartHelper(service.getApplicationContext(), getHandler(), createListener());
        startHelper.start();
    }

    /**
     * Picks one of two fixed action masks depending on whether audio is playing.
     */
    private long getAvailableActions() {
        return audioController.isPlaying() ? 3126L : 3124L;
    }

    /**
     * Normalises text before it goes into metadata: both parts are trimmed, a null title becomes
     * the no-title string, and an empty title is replaced by the subtitle. Examples: ("  ", "News
     * ") gives title "News" and no subtitle; (null, null) gives the no-title string; ("Song", "")
     * gives "Song" with no subtitle key.
     */
    private void setMetadataTitles(MediaMetadataCompat.Builder builder, String title, String subtitle) {
        if (title != null) {
            title = title.trim();
        } else {
            title =  service.getString(R.string.auto_no_title);
        }

        if (subtitle != null) {
            subtitle = subtitle.trim();
        }

        if (TextUtils.isEmpty(title)) {
            if (TextUtils.isEmpty(subtitle)) {
                title = service.getString(R.string.auto_no_title);
                subtitle = null;
            } else {
                title = subtitle;
                subtitle = null;
            }
        }

        // The same value fills both title keys; the subtitle key is written only when non-empty.
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
        if (!TextUtils.isEmpty(subtitle)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
        }
    }

    /**
     * Publishes metadata and playback state together through service.update. Duration and position
     * use -1 for "unknown": if either is -1, no duration is stored and position is forced to -1.
     * Example: duration 600000 and position 120000 store duration 600000 and report position
     * 120000 at speed 1 from the current elapsedRealtime.
     */
    public void setState(String mediaId, String title, String subtitle, int state, long playstate, String imageUrl, long duration, long position) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);

        setMetadataTitles(builder, title, subtitle);

        // One URL fills both the icon and the album-art URI keys; an empty URL writes neither.
        if (!TextUtils.isEmpty(imageUrl)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, imageUrl);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imageUrl);
        }

        if ((duration != -1) && (position != -1)) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        } else {
            position = -1;
        }

        // The given playstate is ORed with play-from-media-id and play-from-search, so those two
        // actions stay available in every state this class reports.
        PlaybackStateCompat.Builder playbackBuilder = new PlaybackStateCompat.Builder()
                .setActions(playstate | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH)
                .setState(state, position, 1f, SystemClock.elapsedRealtime());

        service.update(playbackBuilder.build(), builder.build());
    }

    /**
     * Sets session metadata only; unlike setState, the playback state is left untouched. The image
     * URL and the bitmap are independent, and either or both may be given.
     */
    public void setMetadata(String mediaId, String title, String subtitle, String imageUrl, Bitmap bitmap) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);

        setMetadataTitles(builder, title, subtitle);

        if (!TextUtils.isEmpty(imageUrl)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, imageUrl);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imageUrl);
        }

        if (bitmap != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
        }

        // Written straight to the media session rather than through service.update.
        service.getMediaSession().setMetadata(builder.build());
    }

    public void setMetadata(String mediaId, String title, String subtitle, String imageUrl) {
        setMetadata(mediaId, title, subtitle, imageUrl, null);
    }

    /**
     * Bitmap-only variant, used for the decoded splash image.
     */
    public void setMetadata(String mediaId, String title, String subtitle, Bitmap bitmap) {
        setMetadata(mediaId, title, subtitle, null, bitmap);
    }

    /**
     * Variant without timing: passes -1 for both, so no duration is stored and position is
     * unknown.
     */
    public void setState(String mediaId, String title, String subtitle, int state, long playstate, String imageUrl) {
        setState(mediaId, title, subtitle, state, playstate, imageUrl, -1, -1);
    }

    /**
     * A non-empty url wins. The bitmap and uri are then ignored and the URL path of setState is
     * used.
     */
    public void setStateWithBitmap(String mediaId, String title, String subtitle, int state, long playstate, String url, Bitmap bitmap, String uri) {
        if (TextUtils.isEmpty(url)) {
            setStateWithBitmap(mediaId, title, subtitle, state, playstate, bitmap, uri, -1, -1);
        } else {
            setState(mediaId, title, subtitle, state, playstate, url, -1, -1);
        }
    }

    public void setStateWithBitmap(String mediaId, String title, String subtitle, int state, long playstate, Bitmap bitmap, String uri) {
        setStateWithBitmap(mediaId, title, subtitle, state, playstate, bitmap, uri, -1, -1);
    }

    /**
     * Like setState, but the image is carried as a display-icon bitmap plus an art URI. Both keys
     * are written only when the bitmap is non-null, so a uri without a bitmap is dropped.
     */
    public void setStateWithBitmap(String mediaId, String title, String subtitle, int state, long playstate, Bitmap bitmap, String uri, long duration, long position) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);

        setMetadataTitles(builder, title, subtitle);

        if (bitmap != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, uri);
        }

        if ((duration != -1) && (position != -1)) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        } else {
            position = -1;
        }

        PlaybackStateCompat.Builder playbackBuilder = new PlaybackStateCompat.Builder()
                .setActions(playstate | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH)
                .setState(state, position, 1f, SystemClock.elapsedRealtime());

        service.update(playbackBuilder.build(), builder.build());
    }

    @Override
    public void onMessage(int serviceContext, int code, Bundle data) {
        switch (serviceContext) {
            case UiController.Category.RADIO_PLAYER:
                handleRadio(code, data);
                break;
            case UiController.Category.TRAFFIC:
                handleTraffic(code, data);
                break;
            case UiController.Category.WEATHER:
                handleWeather(code, data);
                break;
            case UiController.Category.PODCAST_PLAYER:
                handlePodcast(code, data);
                break;
            case UiController.Category.PODCAST_APP_PLAYER:
                handlePodcastApp(code, data);
                break;
            default:
                break;
        }
    }

    /**
     * Resolves the traffic item being played. In play-all mode it is the helper's current play-all
     * item; otherwise it is looked up in the traffic master by the current traffic id.
     */
    private TrafficItem getTrfficItem() {
        TrafficHelper helper = audioController.getTrafficHelper();

        TrafficItem trafficItem;
        if (helper.isPlayAll()) {
            trafficItem = helper.getCurrentPlayAllPlaying();
        } else {
            trafficItem = helper.getTrafficMaster().getTrafficItem(helper.getCurrentTrafficId());
        }

        return trafficItem;
    }

    /**
     * Traffic states use currentTitle and currentImageUrl set by playTraffic, always with an empty
     * subtitle. Codes not listed, including AUDIO_METADATA, leave the display unchanged.
     */
    private void handleTraffic(int code, Bundle data) {
        switch (code) {
            case UiController.Action.START_PLAY:
                setState("traffic", currentTitle, "", PlaybackStateCompat.STATE_PLAYING, 0x03l, currentImageUrl);
                break;

            case UiController.Action.START_BUFFERING:
                setState("traffic", currentTitle, "", PlaybackStateCompat.STATE_BUFFERING, 0x03l, currentImageUrl);
                break;

            case UiController.Action.PAUSE:
                setState("traffic", currentTitle, "", PlaybackStateCompat.STATE_PAUSED, 0x04l, currentImageUrl);
                break;

            case UiController.Action.STOP:
                setState("traffic", currentTitle, "", PlaybackStateCompat.STATE_STOPPED, 0x04l, currentImageUrl);
                break;

            case UiController.Action.ERROR:
                // The error state keeps the traffic image but replaces the text.
                setState("traffic", service.getString(R.string.auto_error_traffic_title), service.getString(R.string.auto_error_menu_subtitle), PlaybackStateCompat.STATE_STOPPED, 0x04l, currentImageUrl);
                break;
        }
    }

    /**
     * Mirrors handleTraffic under the "weather" media id, using the title and image set by
     * playWeather.
     */
    private void handleWeather(int code, Bundle data) {
        switch (code) {
            case UiController.Action.START_PLAY:
                setState("weather", currentTitle, "", PlaybackStateCompat.STATE_PLAYING, 0x03l, currentImageUrl);
                break;

            case UiController.Action.START_BUFFERING:
                setState("weather", currentTitle, "", PlaybackStateCompat.STATE_BUFFERING, 0x03l, currentImageUrl);
                break;

            case UiController.Action.PAUSE:
                setState("weather", currentTitle, "", PlaybackStateCompat.STATE_PAUSED, 0x04l, currentImageUrl);
                break;

            case UiController.Action.STOP:
                setState("weather", currentTitle, "", PlaybackStateCompat.STATE_STOPPED, 0x04l, currentImageUrl);
                break;

            case UiController.Action.ERROR:
                setState("weather", service.getString(R.string.auto_error_weather_title), service.getString(R.string.auto_error_menu_subtitle), PlaybackStateCompat.STATE_STOPPED, 0x04l, currentImageUrl);
                break;
        }
    }

    /**
     * Stream states prefer the latest loaded current-playing item, then the profile name and
     * splash image, then the waiting strings when neither exists.
     */
    private void handleRadio(int code, Bundle data) {
        CurrentMasterItem currentMasterItem = null;
        if ((currentPlayingManager != null) && (currentPlayingManager.getLastLoaded() != null)) {
            currentMasterItem = currentPlayingManager.getLastLoaded().getCurrentMasterItem(0);
        }

        switch (code) {
            case UiController.Action.START_PLAY:
                isBuffering = false;

                if (currentMasterItem != null) {
                    setState("stream", currentMasterItem.getLine2(), currentMasterItem.getLine3(), PlaybackStateCompat.STATE_PLAYING, 0x03l, currentMasterItem.getCellImageUrl());
                } else if (profile != null) {
                    setState("stream", profile.getDisplayStationName(), "", PlaybackStateCompat.STATE_PLAYING, 0x03l, profile.getSplashScreenUlr());
                } else {
                    setState("stream", service.getString(R.string.auto_wait_menu_title), service.getString(R.string.auto_wait_menu_title), PlaybackStateCompat.STATE_PLAYING, 0x03l, null);
                }
                break;

            case UiController.Action.START_BUFFERING:
                // Buffering resets the progress counter to 0 and stamps the time, so a progress
                // event within the next 1000 ms is not shown.
                isBuffering = true;
                lastProgress = 0;
                lastProgressUpdateTime = Calendar.getInstance().getTimeInMillis();

                if (currentMasterItem != null) {
                    setState("stream", currentMasterItem.getLine1(), service.getString(R.string.buffering_with_percent_title, 0) + "%", PlaybackStateCompat.STATE_BUFFERING, 0x03l, currentMasterItem.getCellImageUrl());
                } else if (profile != null) {
                    setState("stream", profile.getDisplayStationName(), service.getString(R.string.buffering_with_percent_title, 0) + "%", PlaybackStateCompat.STATE_BUFFERING, 0x03l, profile.getSplashScreenUlr());
                } else {
                    setState("stream", service.getString(R.string.auto_wait_menu_title), service.getString(R.string.buffering_with_percent_title, 0) + "%", PlaybackStateCompat.STATE_BUFFERING, 0x03l, null);
                }
                break;

            // Pause is drawn as stopped, the same as STOP.
            case UiController.Action.PAUSE:
                isBuffering = false;

                if (currentMasterItem != null) {
                    setState("stream", currentMasterItem.getLine2(), currentMasterItem.getLine3(), PlaybackStateCompat.STATE_STOPPED, 0x04l, currentMasterItem.getCellImageUrl());
                } else if (profile != null) {
                    setState("stream", profile.getDisplayStationName(), "", PlaybackStateCompat.STATE_STOPPED, 0x04l, profile.getSplashScreenUlr());
                } else {
                    setState("stream", service.getString(R.string.auto_wait_menu_title), service.getString(R.string.auto_wait_menu_title), PlaybackStateCompat.STATE_STOPPED, 0x04l, null);
                }
                break;

            case UiController.Action.STOP:
                isBuffering = false;

                if (currentMasterItem != null) {
                    setState("stream", currentMasterItem.getLine2(), currentMasterItem.getLine3(), PlaybackStateCompat.STATE_STOPPED, 0x04l, currentMasterItem.getCellImageUrl());
                } else if (profile != null) {
                    setState("stream", profile.getDisplayStationName(), "", PlaybackStateCompat.STATE_STOPPED, 0x04l, profile.getSplashScreenUlr());
                } else {
                    setState("stream", service.getString(R.string.auto_wait_menu_title), service.getString(R.string.auto_wait_menu_title), PlaybackStateCompat.STATE_STOPPED, 0x04l, null);
                }
                break;

            case UiController.Action.PROGRESS_CHANGED:
                // data must be non-null here; a missing percent reads as 0.
                int percent = data.getInt(MediaPlayerService.BUFFER_PERCENT, 0);

                long currentTime = Calendar.getInstance().getTimeInMillis();
                // Milliseconds since the last shown update, narrowed to int. Zero or a negative
                // gap never triggers an update.
                int diff = (int) (currentTime - lastProgressUpdateTime);

                boolean needUpdate  = false;
                if (diff > 0) {
                    if (diff > UPDATE_PROGRESS_INTERVAL) {
                        needUpdate = true;
                    }
                }

                // 100 or more ends buffering and is clamped to 100, so such events produce no
                // buffering text.
                if (percent >= 100) {
                    isBuffering = false;
                    percent = 100;
                }

                // Example: with 20% shown at t=0, an event of 35% at t=1500 shows 35%. An event of
                // 40% at t=1800 is then dropped because only 300 ms passed. An unchanged percent
                // is never re-sent.
                if ((percent != lastProgress) && needUpdate) {
                    lastProgress = percent;
                    lastProgressUpdateTime = currentTime;
                    if (isBuffering) {
                        String subtitle = service.getString(R.string.buffering_with_percent_title, percent) + "%";

                        if (currentMasterItem != null) {
                            // When a current item is known, progress updates carry no image URL.
                            setState("stream", currentMasterItem.getLine1(), subtitle, PlaybackStateCompat.STATE_BUFFERING, 0x03l, null);
                        } else if (profile != null) {
                            setState("stream", profile.getDisplayStationName(), subtitle, PlaybackStateCompat.STATE_BUFFERING, 0x03l, profile.getSplashScreenUlr());
                        } else {
                            setState("stream", service.getString(R.string.auto_wait_menu_title), subtitle, PlaybackStateCompat.STATE_BUFFERING, 0x03l, null);
                        }
                    }
                }

                break;

            case UiController.Action.AUDIO_METADATA:
                // Metadata redraws apply only while a current item exists and the controller is in
                // radio mode.
                if ((currentMasterItem != null) && audioController.isRadio()) {
                    int playbackState = audioController.getRawAudioServiceState();

                    int state;
                    long actions;

                    // Raw state 2 is drawn as buffering and 1 as playing; every other value is
                    // drawn as stopped with the stopped action set.
                    switch (playbackState) {
                        case 2:
                            state = PlaybackStateCompat.STATE_BUFFERING;
                            actions = 0x03l;
                            break;

                        case 1:
                            state = PlaybackStateCompat.STATE_PLAYING;
                            actions = 0x03l;
                            break;

                        default:
                            state = PlaybackStateCompat.STATE_STOPPED;
                            actions = 0x04l;
                            break;
                    }

                    setState("stream", currentMasterItem.getLine2(), currentMasterItem.getLine3(), state, actions, currentMasterItem.getCellImageUrl());
                }

                break;
        }
    }

    /**
     * Maps the controller's current episode to a slider item through
     * NewRadioPlayer.getSliderItemByIdOrFirst with the episode id. Returns null when no episode is
     * current.
     */
    private SliderMasterItem getCurrentPlayingSliderItem() {
        DownloadItem item = audioController.getCurrentEpisode();

        SliderMasterItem sliderItem = null;
        if (item != null) {
            sliderItem = NewRadioPlayer.getSliderItemByIdOrFirst(slider, item.getId());
        }

        return sliderItem;
    }

    /**
     * Podcast-app states use the current slider item, then the profile, then the waiting strings,
     * like the radio fallbacks.
     */
    private void handlePodcastApp(int code, Bundle data) {
        SliderMasterItem sliderItem;

        switch (code) {
            // Buffering here is published as STATE_PLAYING with the playing action set, while
            // isBuffering is raised.
            case UiController.Action.START_BUFFERING:
                sliderItem = getCurrentPlayingSliderItem();
                isBuffering = true;
                if (sliderItem != null) {
                    setState("app_podcasts", sliderItem.playDisplayableGetTitle(), sliderItem.playDisplayableGetDescription(), PlaybackStateCompat.STATE_PLAYING, 0x03l, sliderItem.playDisplayableGetCellImageUrl());
                } else if (profile != null) {
                    setState("app_podcasts", profile.getDisplayStationName(), "", PlaybackStateCompat.STATE_PLAYING, 0x03l, profile.getSplashScreenUlr());
                } else {
                    setState("app_podcasts", service.getString(R.string.auto_wait_menu_title), service.getString(R.string.auto_wait_menu_title), PlaybackStateCompat.STATE_PLAYING, 0x03l, null);
                }
                break;

            // Pause and stop share one stopped display.
            case UiController.Action.PAUSE:
            case UiController.Action.STOP:
                sliderItem = getCurrentPlayingSliderItem();
                isBuffering = false;
                if (sliderItem != null) {
                    setState("app_podcasts", sliderItem.playDisplayableGetTitle(), sliderItem.playDisplayableGetDescription(), PlaybackStateCompat.STATE_STOPPED, 0x04l, sliderItem.playDisplayableGetCellImageUrl());
                } else if (profile != null) {
                    setState("app_podcasts", profile.getDisplayStationName(), "", PlaybackStateCompat.STATE_STOPPED, 0x04l, profile.getSplashScreenUlr());
                } else {
                    setState("app_podcasts", service.getString(R.string.auto_wait_menu_title), service.getString(R.string.auto_wait_menu_title), PlaybackStateCompat.STATE_STOPPED, 0x04l, null);
                }
                break;

            case UiController.Action.START_PLAY:
            case UiController.Action.RESUME:
                sliderItem = getCurrentPlayingSliderItem();
                isBuffering = false;

                if (sliderItem != null) {
                    setState("app_podcasts", sliderItem.playDisplayableGetTitle(), sliderItem.playDisplayableGetDescription(), PlaybackStateCompat.STATE_PLAYING, 0x03l, sliderItem.playDisplayableGetCellImageUrl());
                } else if (profile != null) {
                    setState("app_podcasts", profile.getDisplayStationName(), "", PlaybackStateCompat.STATE_PLAYING, 0x03l, profile.getSplashScreenUlr());
                } else {
                    setState("app_podcasts", service.getString(R.string.auto_wait_menu_title), service.getString(R.string.auto_wait_menu_title), PlaybackStateCompat.STATE_PLAYING, 0x03l, null);
                }

                break;

            // The bundle must carry "EXTRA_SLIDER_ID". The display changes only when that id
            // resolves to an item and the controller is in radio mode; raw state 1 is drawn as
            // playing, 2 as buffering and others as stopped.
            case UiController.Action.SLIDER_CHANGED:
                String itemId = data.getString("EXTRA_SLIDER_ID");
                sliderItem = NewRadioPlayer.getSliderItemByIdOrFirst(slider, itemId);
                if (sliderItem != null) {
                    if (audioController.isRadio()) {
                        int playbackState = audioController.getRawAudioServiceState();

                        int state;
                        long actions;

                        switch (playbackState) {
                            case 1:
                                state = PlaybackStateCompat.STATE_PLAYING;
                                actions = 0x03l;
                                break;

                            case 2:
                                state = PlaybackStateCompat.STATE_BUFFERING;
                                actions = 0x03l;
                                break;

                            default:
                                state = PlaybackStateCompat.STATE_STOPPED;
                                actions = 0x04l;
                                break;
                        }

                        setState("app_podcasts", sliderItem.playDisplayableGetTitle(), sliderItem.playDisplayableGetDescription(), state, actions, sliderItem.playDisplayableGetCellImageUrl());
                    }
                }

                break;
        }
    }

    /**
     * Episode states depend on the last selection; without both parts every event is ignored. The
     * media id equals the episode entry's id in the menu.
     */
    private void handlePodcast(int code, Bundle data) {
        if ((lastSelectedEpisode == null) || (lastSelectedPodcast == null)) {
            return;
        }

        String mediaId = "podcast_episode-" + lastSelectedPodcast.podcast.getPodcastId() + ":" + lastSelectedEpisode.getId();

        switch (code) {
            case UiController.Action.START_BUFFERING:
                // Buffering and playing use action value 0x33, while paused and stopped use 0x34.
                setState(mediaId, lastSelectedEpisode.getEpisodeTitle(), lastSelectedEpisode.getEpisodeDescription(), PlaybackStateCompat.STATE_BUFFERING, 0x33l, lastSelectedPodcast.getImgUrl());
                break;

            case UiController.Action.PAUSE:
                // Pause and play pass the controller's episode duration and position, so the
                // session gets a position. Buffering and stop send neither.
                setState(mediaId, lastSelectedEpisode.getEpisodeTitle(), lastSelectedEpisode.getEpisodeDescription(), PlaybackStateCompat.STATE_PAUSED, 0x34l, lastSelectedPodcast.getImgUrl(), audioController.getEpisodeDuration(), audioController.getEpisodePosition());
                break;

            case UiController.Action.STOP:
                setState(mediaId, lastSelectedEpisode.getEpisodeTitle(), lastSelectedEpisode.getEpisodeDescription(), PlaybackStateCompat.STATE_STOPPED, 0x34l, lastSelectedPodcast.getImgUrl());
                break;

            case UiController.Action.START_PLAY:
            case UiController.Action.RESUME:
                setState(mediaId, lastSelectedEpisode.getEpisodeTitle(), lastSelectedEpisode.getEpisodeDescription(), PlaybackStateCompat.STATE_PLAYING, 0x33l, lastSelectedPodcast.getImgUrl(), audioController.getEpisodeDuration(), audioController.getEpisodePosition());
                break;
        }
    }

    /**
     * Searches only the direct children of the given node. Deeper entries need a second call on
     * the parent found first, as getChildrenFor does for podcasts. Returns null for a null node,
     * an empty id or a node without children.
     */
    private TestMenuItem findMenuItem(TestMenuItem root, String id) {
        TestMenuItem result = null;

        if ((root != null) && !TextUtils.isEmpty(id) && (root.sub != null)) {
            for (TestMenuItem item : root.sub) {
                // The match is case-sensitive and the first match wins.
                if (TextUtils.equals(item.id, id)) {
                    result = item;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public void getChildrenFor(String parentId, final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (!TextUtils.isEmpty(parentId) && !parentId.equalsIgnoreCase("root")) {
            //отдаем детей
            if (parentId.startsWith("podcast")) {
                if (parentId.equalsIgnoreCase("podcast")) {
                    TestMenuItem item = findMenuItem(root, "podcast");

                    if (item != null) {
                        ArrayList<MediaBrowserCompat.MediaItem> list = new ArrayList<MediaBrowserCompat.MediaItem>();

                        for (TestMenuItem subitem : item.sub) {
                            // Children with a sub list are offered as browsable, and leaves as
                            // playable.
                            MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(subitem.description, subitem.sub == null ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                            list.add(mediaItem);
                        }

                        result.sendResult(list);
                    } else {
                        result.detach();
                    }

                } else {
                    // An id such as "podcast-12" is looked up among the podcast section's
                    // children. An episode id finds no match at that level and detaches.
                    TestMenuItem item = findMenuItem(root, "podcast");

                    if (item != null) {
                        TestMenuItem podcastItem = findMenuItem(item, parentId);

                        if (podcastItem != null) {
                            ArrayList<MediaBrowserCompat.MediaItem> list = new ArrayList<MediaBrowserCompat.MediaItem>();

                            for (TestMenuItem subitem : podcastItem.sub) {
                                MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(subitem.description, subitem.sub == null ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                                list.add(mediaItem);
                            }

                            result.sendResult(list);
                        } else {
                            result.detach();
                        }
                    } else {
                        result.detach();
                    }
                }
            } else if (parentId.equalsIgnoreCase("traffic")) {
                TestMenuItem item = findMenuItem(root, "traffic");

                if (item != null) {
                    ArrayList<MediaBrowserCompat.MediaItem> list = new ArrayList<MediaBrowserCompat.MediaItem>();

                    for (TestMenuItem subitem : item.sub) {
                        MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(subitem.description, subitem.sub == null ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                        list.add(mediaItem);
                    }

                    result.sendResult(list);
                } else {
                    result.detach();
                }
            } else if (parentId.equalsIgnoreCase("multistation")) {
                TestMenuItem item = findMenuItem(root, "multistation");

                if (item != null) {
                    ArrayList<MediaBrowserCompat.MediaItem> list = new ArrayList<MediaBrowserCompat.MediaItem>();

                    for (TestMenuItem subitem : item.sub) {
                        // Stations are always offered as playable, whatever their sub field holds.
                        MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(subitem.description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                        list.add(mediaItem);
                    }

                    result.sendResult(list);
                } else {
                    result.detach();
                }
            } else {
                result.detach();
            }
        } else {
            //отдаем корень
            ArrayList<MediaBrowserCompat.MediaItem> list = new ArrayList<MediaBrowserCompat.MediaItem>();

            // Needs root.sub to exist, which setupView ensures.
            for (TestMenuItem subitem : root.sub) {
                MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(subitem.description, subitem.sub == null ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                list.add(mediaItem);
            }

            result.sendResult(list);
        }
    }

    @Override
    public void finalize() {
        super.finalize();
        startHelper.interrupt();

        if (currentPlayingManager != null) {
            currentPlayingManager.stop();
            currentPlayingManager = null;
        }
    }

    @Override
    public void playPreviousItem() {
        if (audioController.isEpisode()) {
           audioController.switchToNextOrPreviousEpisode(new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
                               @Override
                               public void run() {
                                   // The new episode becomes the last selection, so handlePodcast
                                   // titles follow it.
                                   lastSelectedEpisode = getParam().nextEpisode.getEpisode();
                                   if (lastSelectedPodcast != null) {
                                       audioController.playDownloadItem(getParam().nextEpisode, lastSelectedPodcast.podcast.getPreRollAudioUrl(), 1, true);
                                   } else {
                                       audioController.playDownloadItem(getParam().nextEpisode, null, 1, true);
                                   }
                               }
                           }, false
           );
        } else if (audioController.getRawAudioServiceContext() == 8) {
            // A null result means play-all has no earlier item; the helper is then told the audio
            // stopped.
            TrafficItem trafficItem = audioController.getTrafficHelper().getPreviousPlayAllItem();

            if (trafficItem != null) {
                audioController.playTraffic(true, trafficItem.getId(), trafficItem.getAudioUrl());
                onMessage(UiController.Category.TRAFFIC, UiController.Action.AUDIO_METADATA, null);
            } else {
                audioController.getTrafficHelper().onAudioStopped();
            }
        } else {
            sayNotAvailable();
        }
    }

    @Override
    public void playNextItem() {
        if (audioController.isEpisode()) {
            audioController.switchToNextOrPreviousEpisode(new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
                    @Override
                    public void run() {
                        lastSelectedEpisode = getParam().nextEpisode.getEpisode();
                        if (lastSelectedPodcast != null) {
                            audioController.playDownloadItem(getParam().nextEpisode, lastSelectedPodcast.podcast.getPreRollAudioUrl(), 1, true);
                        } else {
                            audioController.playDownloadItem(getParam().nextEpisode, null, 1, true);
                        }
                    }
                }, true
            );
        } else if (audioController.getRawAudioServiceContext() == 8) {
            TrafficItem trafficItem = audioController.getTrafficHelper().getNextPlayAllItem();

            if (trafficItem != null) {
                audioController.playTraffic(true, trafficItem.getId(), trafficItem.getAudioUrl());
                onMessage(UiController.Category.TRAFFIC, UiController.Action.AUDIO_METADATA, null);
            } else {
                audioController.getTrafficHelper().onAudioStopped();
                onMessage(UiController.Category.TRAFFIC, UiController.Action.STOP, null);
            }
        } else {
            sayNotAvailable();
        }
    }

    /**
     * Plays a short alarm, shows the not-available message at 400 ms, and at 3400 ms redraws the
     * radio or podcast-app state. In other modes the message stays until the next event redraws.
     */
    private void sayNotAvailable() {
        // The alarm plays once, from the Runnable prepareAlarm runs after preparation.
        audioController.prepareAlarm("command_not_available.mp3", new Runnable() {
            @Override
            public void run() {
                audioController.playAlarmOnce();
            }
        });

        //дополнительно обновим сообщени через 400 миллисекунд
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Actions follow whether audio plays, while the shown state is always stopped.
                long actions;

                if (audioController.isPlaying()) {
                    actions = 0x03l;
                } else {
                    actions = 0x04l;
                }

                setState("root", service.getString(R.string.auto_error_command_not_available_title), service.getString(R.string.auto_error_command_not_available_subtitle), PlaybackStateCompat.STATE_STOPPED, actions, null);
            }
        }, DELAY_BEFORE_STOP);


        //после сообщения снова показываем текущее состояние радио или подкаста
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (audioController.isRadio()) {
                    onMessage(UiController.Category.RADIO_PLAYER, UiController.Action.AUDIO_METADATA, null);
                } else if (audioController.isPodcastApp()) {
                    // A podcast app that is neither playing nor paused or stopped gets no redraw.
                    if (audioController.isPlaying()) {
                        onMessage(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.START_PLAY, null);
                    } else if (audioController.isPausedOrStopped()) {
                        onMessage(UiController.Category.PODCAST_APP_PLAYER, UiController.Action.PAUSE, null);
                    }
                }
            }
        }, DELAY_BEFORE_STOP + NOT_AVAILABLE_LENGTH);
    }

    @Override
    public void pauseOrStop() {
        if (audioController.isRadio()) {
            audioController.pauseRadio();
        } else if (audioController.isPodcastApp()) {
            audioController.pauseEpisode();
        } else if (audioController.isEpisode()) {
            audioController.pauseEpisode();
        } else if (audioController.getRawAudioServiceContext() == 6) {
            if (audioController.isPlaying()) {
                audioController.stopWeatherAudio();
            } else {
                playWeather();
            }
        } else if ((audioController.getRawAudioServiceContext() == 8)) {
            if (audioController.isPlaying()) {
                audioController.stopTraffic(false);
                onMessage(UiController.Category.TRAFFIC, UiController.Action.STOP, null);
            } else {
                // Buffering is shown before playTraffic, which sends the same buffering event
                // again.
                onMessage(UiController.Category.TRAFFIC, UiController.Action.START_BUFFERING, null);
                playTraffic();
            }
        } else {
            audioController.stopAnyAudio();
        }
    }

    /**
     * Needs podcasts to be loaded. It finds the podcast by id (ignoring case), replaces the
     * controller's episode playlist with all of that podcast's episodes in menu order, and starts
     * the chosen one. Unknown podcast or episode ids do nothing.
     */
    private void playPodcast(String id) {
        String podcastId = PodcastsMediaItemController.extractPodcastId(id);
        String episodeId = PodcastsMediaItemController.extractEpisodeId(id);

        Episode episode;
        AutoUiController.MenuPodcastItem podcast = null;

        for (AutoUiController.MenuPodcastItem p : podcasts) {
            if (p.podcast.getPodcastId().equalsIgnoreCase(podcastId)) {
                podcast = p;
                break;
            }
        }

        if (podcast != null) {
            episode = podcast.getEpisode(episodeId);

            if (episode != null) {
                // The selection is stored before playback starts, so the first player events find
                // it.
                lastSelectedEpisode = episode;
                lastSelectedPodcast = podcast;

                audioController.clearEpisodesPlaylist();
                ArrayList<DownloadItem> newPlaylist = new ArrayList<>();

                for(Episode e: podcast.episodes) {
                    newPlaylist.add(PodcastsMediaItemController.downloadItemFromEpisodeAndPodcast(e, podcast.podcast));
                }

                audioController.addEpisodesToPlayList(newPlaylist);

                // The episode is picked from the new playlist by its id.
                audioController.switchAndStartItemFromList(episodeId);
            }
        }
    }

    @Override
    public void playPauseWithId(String id) {
        if (!TextUtils.isEmpty(id) && !id.equalsIgnoreCase("stream")) {
            if (id.startsWith("podcast")) {
                // Current audio is stopped before the podcast playlist is replaced.
                if (audioController.isPlaying()) {
                    audioController.stopAnyAudio();
                }
                playPodcast(id);
            } else if (id.equalsIgnoreCase("weather")) {
                playWeather();
            } else if (id.startsWith("traffic")) {
                playTraffic();
            } else if (id.startsWith("multistation")) {
                changeMultistation(id);
            } else if (id.startsWith("start_multistation")) {
                selectStartMultistation(id);
            } else if (id.equalsIgnoreCase("app_podcasts")) {
                if (audioController.isPlaying()) {
                    audioController.stopAnyAudio();
                }

                // The app_podcasts entry also starts through playRadio, after any current audio is
                // stopped.
                audioController.playRadio();
            }
        } else {
            if (audioController.isPlaying()) {
                audioController.stopAnyAudio();
            }

            audioController.playRadio();
        }
    }

    /**
     * Switches to another station in the multistation set and reruns the whole startup. The menu
     * is emptied and both lists are refreshed so the car drops old entries. The chosen station is
     * saved as last played, audio stops, the service reinitialises, and a new StartHelper rebuilds
     * everything. Unknown ids or a missing master do nothing.
     */
    private void changeMultistation(String id) {
        String multistationId = PodcastsMediaItemController.extractMultistationId(id);
        if (startHelper.getMultistationMaster() != null) {
            MultistationItem item = startHelper.getMultistationMaster().getStationByStationId(multistationId);
            if (item != null) {
                StationProfile itemProfile = null;

                // The shown profile is the current multistation profile when set, else the master
                // profile.
                if (startHelper.getMultistationStationProfile() == null) {
                    itemProfile = startHelper.getMasterStationProfile();
                } else {
                    itemProfile = startHelper.getMultistationStationProfile();
                }

                setMetadata(id, itemProfile.getDisplayStationName(), service.getString(R.string.auto_wait_menu_title), itemProfile.getSplashScreenUlr());

                TestMenuItem menuItem = findMenuItem(root, "multistation");
                if (menuItem != null) {
                    menuItem.sub.clear();
                }

                service.notifyChildrenChanged("multistation");
                root.sub.clear();

                service.notifyChildrenChanged("root");
                startHelper.getMultistationMaster().setLastPlayedStationId(item.getStationId());

                // The master, now holding the last played station id, is stored through the
                // storage DAO.
                service.getStorageDAO().backupData(MultistationMaster.class, startHelper.getMultistationMaster());

                audioController.stopAnyAudio();
                setState(id, service.getString(R.string.auto_wait_menu_title), service.getString(R.string.auto_wait_menu_subtitle), PlaybackStateCompat.STATE_BUFFERING, 0x03l, null);
                service.reInitialize();

                // handler is re-read from the service after reInitialize, and controls and
                // listeners are cleared, all before the new StartHelper starts with a fresh
                // listener.
                handler = service.getHandler();
                controls.clear();
                listenersByAction.clear();

                startHelper = new StartHelper(service.getApplicationContext(), service.getHandler(), createListener());
                startHelper.start();
            }
        }
    }

    /**
     * Continues the first station choice made from askMultistation's list. It shows the waiting
     * title, empties root and hands the station to startHelper to keep loading. Unknown ids or a
     * missing master do nothing.
     */
    private void selectStartMultistation(String id) {
        String multistationId = PodcastsMediaItemController.extractMultistationId(id);
        if (startHelper.getMultistationMaster() != null) {
            MultistationItem item = startHelper.getMultistationMaster().getStationByStationId(multistationId);
            if (item != null) {
                StationProfile itemProfile = null;

                if (startHelper.getMultistationStationProfile() == null) {
                    itemProfile = startHelper.getMasterStationProfile();
                } else {
                    itemProfile = startHelper.getMultistationStationProfile();
                }

                setMetadata("root", itemProfile.getDisplayStationName(), service.getString(R.string.auto_wait_menu_title), itemProfile.getSplashScreenUlr());

                root.sub.clear();
                service.notifyChildrenChanged("root");

                startHelper.userSelectMultistationContinueLoad(item);
            }
        }
    }

    /**
     * Adds location parameters to the traffic URL at play time, makes traffic the current title
     * and image, shows buffering, and starts playback through startWeatherAudio with callbacks
     * that report under the traffic category.
     */
    private void playTraffic() {
        trafficAudioUrl = setLocationAndDynamicPropertiesForUrl(trafficAudioUrl);

        currentImageUrl = trafficImageUrl;
        currentTitle = trafficTitle;

        onMessage(UiController.Category.TRAFFIC, UiController.Action.START_BUFFERING, null);

        audioController.startWeatherAudio(
                trafficAudioUrl,
                new WeatherAudioListener() {
                    // Holds the audio state handed over through setStoredAudioServiceState;
                    // onAudioStopped restores it.
                    private Object audioServiceStoreData;

                    @Override
                    public void onFailReceiveLocation(int locationFailedState) {
                        // Failures are posted to handler and shown as a traffic ERROR; the
                        // service's error text is not displayed.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onMessage(UiController.Category.TRAFFIC, UiController.Action.ERROR, null);
                            }
                        });
                    }

                    @Override
                    public void onErrorFromService(final String s) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onMessage(UiController.Category.TRAFFIC, UiController.Action.ERROR, null);
                            }
                        });
                    }

                    @Override
                    public void onFailReceiveWeather() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onMessage(UiController.Category.TRAFFIC, UiController.Action.ERROR, null);
                            }
                        });
                    }

                    @Override
                    public void onAudioStopped() {
                        // Restores whatever the controller stored before the clip began.
                        audioController.restoreCurrent(audioServiceStoreData);
                    }

                    @Override
                    public void setStoredAudioServiceState(Object data) {
                        audioServiceStoreData = data;
                    }

                    @Override
                    public void onAudioStarted() {

                    }
                });
    }

    /**
     * Weather counterpart of playTraffic: same URL preparation, buffering display and callbacks,
     * reported under the weather category.
     */
    private void playWeather() {
        weatherAudioUrl = setLocationAndDynamicPropertiesForUrl(weatherAudioUrl);

        currentImageUrl = weatherImageUrl;
        currentTitle = weatherTitle;

        onMessage(UiController.Category.WEATHER, UiController.Action.START_BUFFERING, null);

        audioController.startWeatherAudio(
                weatherAudioUrl,
                new WeatherAudioListener() {
                    // State saved when the weather clip starts and restored when it stops.
                    private Object audioServiceStoreData;

                    @Override
                    public void onFailReceiveLocation(int locationFailedState) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onMessage(UiController.Category.WEATHER, UiController.Action.ERROR, null);
                            }
                        });
                    }

                    @Override
                    public void onErrorFromService(final String s) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onMessage(UiController.Category.WEATHER, UiController.Action.ERROR, null);
                            }
                        });
                    }

                    @Override
                    public void onFailReceiveWeather() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onMessage(UiController.Category.WEATHER, UiController.Action.ERROR, null);
                            }
                        });
                    }

                    @Override
                    public void onAudioStopped() {
                        audioController.restoreCurrent(audioServiceStoreData);
                    }

                    @Override
                    public void setStoredAudioServiceState(Object data) {
                        audioServiceStoreData = data;
                    }

                    @Override
                    public void onAudioStarted() {

                    }
                });
    }

    @Override
    public void playPause() {
        if (audioController.isRadio()) {
            if (audioController.isPlaying()) {
                audioController.pauseRadio();
            } else {
                audioController.playRadio();
            }
        } else if (audioController.isPodcastApp()) {
            if (audioController.isPlaying()) {
                audioController.pauseEpisode();
            } else {
                audioController.playRadio();
            }
        } else if (audioController.isEpisode()) {
            if (audioController.isPaused()) {
                audioController.playEpisode(false);
            } else {
                audioController.pauseEpisode();
            }
        } else if (audioController.getRawAudioServiceContext() == 6) {
            if (audioController.isPlaying()) {
                audioController.stopWeatherAudio();
            } else {
                playWeather();
            }
        } else if ((audioController.getRawAudioServiceContext() == 8)) {
            if (audioController.isPlaying()) {
                audioController.stopTraffic(false);
                onMessage(UiController.Category.TRAFFIC, UiController.Action.STOP, null);
            } else {
                onMessage(UiController.Category.TRAFFIC, UiController.Action.START_BUFFERING, null);
                playTraffic();
            }
        } else {
            audioController.stopAnyAudio();
        }
    }

    @Override
    public void playFromQuery(String query, Bundle extras) {
        LogFactory.get().i(TestAndroidAutoUiStub.class, "Play from query = " + query);

        if (query.isEmpty()) {
            if (audioController.isEpisode() && audioController.isPaused()) {
                audioController.playEpisode(false);
            } else {
                if (audioController.isPlaying()) {
                    audioController.stopAnyAudio();
                }

                audioController.playRadio();
            }
        } else {
            if (query.equalsIgnoreCase("next")) {
                playNextItem();
            } else if (query.equalsIgnoreCase("previous")) {
                playPreviousItem();
            } else if (query.equalsIgnoreCase("pause")) {
                pauseOrStop();
            } else if (query.equalsIgnoreCase("resume")) {
                playPause();
            } else if (query.equalsIgnoreCase("stop")) {
                pauseOrStop();
            } else {
                audioController.playRadio();
            }
        }
    }

    /**
     * Fetches the podcast list synchronously, then each podcast's episode list, paging until
     * enough episodes are held. Returns at most MAX_PODCASTS podcasts, each with at least one
     * episode. A failed list fetch gives an empty result.
     */
    private ArrayList<AutoUiController.MenuPodcastItem> loadPodcasts(String url) {
        ArrayList<AutoUiController.MenuPodcastItem> usedPodcasts = new ArrayList<>();

        url = mirabexHttpUtils.setCommonDynamicParameters(url);

        Podcast podcast = mirabexHttpUtils.getDataSync(url, Podcast.class, handler);

        if (podcast != null) {
            // The loop ends after MAX_PODCASTS kept podcasts or at the end of the list. Podcasts
            // without episodes are skipped but still advance i.
            for (int i = 0; (usedPodcasts.size() < MAX_PODCASTS) && (i < podcast.getSize()); i++) {
                PodcastItem item = podcast.getPodcastItem(i);
                PodcastEpisode nextPage = null;
                PodcastEpisode listPodcast;

                url = item.getNxtScrnUrl();
                listPodcast = mirabexHttpUtils.getDataSync(url, PodcastEpisode.class, handler);

                if ((listPodcast != null) && (listPodcast.getSize() > 0)) {
                    AutoUiController.MenuPodcastItem menuPodcastItem = new AutoUiController.MenuPodcastItem();
                    menuPodcastItem.podcast = listPodcast;
                    menuPodcastItem.podcastItem = item;

                    // Example: for list positions 0 to 9, i / 10 is 0 and the limit is 15; for
                    // positions 10 to 19 it is 15 − 10 = 5.
                    int episodesCount = MAX_EPISODES - (MAX_PODCASTS * (i / MAX_PODCASTS));

                    nextPage = listPodcast;
                    // Pages are fetched while fewer episodes than the limit are held and the last
                    // page was not marked end of list. Each page's episodes are appended to the
                    // first page's list.
                    while ((nextPage != null) && (listPodcast.getSize() < episodesCount) && (!nextPage.isEol())) {
                        nextPage = mirabexHttpUtils.getDataSync(nextPage.getNextListUrl(), PodcastEpisode.class, handler);
                        if (nextPage != null) {
                            listPodcast.getEpisodes().addAll(nextPage.getEpisodes());
                        }
                    }

                    // Only the first realCount episodes are kept; for example, 22 fetched with a
                    // limit of 15 keeps 15.
                    int realCount = Math.min(episodesCount, listPodcast.getSize());

                    menuPodcastItem.episodes = new ArrayList<>(realCount);
                    for (int i1 = 0; i1 < realCount; i1++) {
                        menuPodcastItem.episodes.add(listPodcast.getEpisodes().get(i1));
                    }

                    if (menuPodcastItem.episodes.size() > 0) {
                        usedPodcasts.add(menuPodcastItem);
                    }
                }
            }

        }

        return usedPodcasts;
    }
    @Override
    public int getCategory() {
        return UiController.Category.ANDROID_AUTO;
    }

    @Override
    public boolean isMyContext(int context) {
        return true;
    }

    /**
     * One node of the menu tree. id is the media id matched by findMenuItem, sub holds the
     * children (null marks a playable leaf in getChildrenFor), and description is what the car
     * displays.
     */
    public static class TestMenuItem {
        private String id;
        private ArrayList<TestMenuItem> sub;
        private MediaDescriptionCompat description;
    }
}
