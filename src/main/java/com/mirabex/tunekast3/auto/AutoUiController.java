/*
 * Connects the car's media browser service to the app's playback. It builds a root menu of
 * media-item controllers, answers browse, voice-search and transport requests, and routes audio
 * messages to whichever controller owns the current audio context. setService must come before
 * setupView, because setupView and every status update go through the service. setupView creates
 * the root menu and starts a background thread that runs loadData. loadData checks the licence,
 * gets the station profile and then calls createMenuWithStationProfile, which fills the controller
 * fields that the command and message handlers read. Until that finishes, those fields are null
 * and the handlers skip or fall back.
 */
package com.mirabex.tunekast3.auto;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.auto.controllers.DownloadsMediaItemController;
import com.mirabex.tunekast3.auto.controllers.MediaItemController;
import com.mirabex.tunekast3.auto.controllers.PodcastsMediaItemController;
import com.mirabex.tunekast3.auto.controllers.RootMediaItemController;
import com.mirabex.tunekast3.auto.controllers.StreamMediaItemController;
import com.mirabex.tunekast3.auto.controllers.TrafficMediaItemController;
import com.mirabex.tunekast3.auto.controllers.WeatherMediaItemController;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.MenuActions;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.FileStorage;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Pair;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AutoUiController extends UiController implements com.mirabex.tunekast3.auto.AndroidAutoService.UiInterfecce {
    /**
     * Caps the number of podcasts loadPodcasts keeps. Items whose episode fetch fails or comes
     * back empty do not count toward this cap.
     */
    public static final int MAX_PODCASTS = 10;
    /**
     * Episode budget per podcast in loadPodcasts, before the index-based reduction applied there.
     */
    public static final int MAX_EPISODES = 15;
    @Inject
    private DataManager dataManager;
    @Inject
    private MirabexHttpUtils mirabexHttpUtils;
    @Inject
    private TestingHelper testingHelper;
    /**
     * Set through setService. getContext, setupView, the error screens and loadData all
     * dereference it, so it must be set before any of them runs.
     */
    private AndroidAutoService service;
    /**
     * Null until loadData gets it from the data manager or the network on the background thread.
     */
    private StationProfile stationProfile = null;
    private Bitmap loadingIconBitmap = null;
    /**
     * Created in setupView. playPauseWithId, getChildrenFor, getMediaIdForTag and playFromQuery
     * dereference it, so they need setupView to have run first.
     */
    private RootMediaItemController rootItem;
    /**
     * Registered with the current-playing manager in createMenuWithStationProfile; its run body is
     * empty here.
     */
    private RunnableWithParams<CurrentMaster> currentPlayingListener = new RunnableWithParams<CurrentMaster>() {
        @Override
        public void run() {

        }
    };
    /**
     * Always created once createMenuWithStationProfile runs. Several paths fall back to it when no
     * other controller applies.
     */
    private StreamMediaItemController streamController;
    /**
     * This and the three fields below stay null unless the navigation control has a matching
     * entry. The podcast field stays set even when its menu entry is later removed.
     */
    private PodcastsMediaItemController podcastController;
    private DownloadsMediaItemController downloadsController;
    private WeatherMediaItemController weatherController;
    private TrafficMediaItemController trafficController;

    public AutoUiController() {
        super();
    }

    public Context getContext() {
        return service.getApplicationContext();
    }

    /**
     * Looks up media id for given query.
     *
     * @param query is query we search for in our menu hierarchy .
     * @return Sting media id or null if nothing found.
     */
    private String searchMediaIdForQuery(String query, Bundle extras) {
        String mediaId = null;

        // The media focus only decides which extra holds the search tag; everything not matched
        // below is treated as a title search.
        String mediaFocus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
        int searchType = 5;
        String tag;

        if (TextUtils.equals(mediaFocus, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
            searchType = 0;
            tag = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
        } else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
            searchType = 1;
            tag = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
        } else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE)) {
            searchType = 2;
            tag = extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
        } else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Radio.ENTRY_CONTENT_TYPE)) {
            searchType = 3;
            tag = extras.getString(MediaStore.EXTRA_MEDIA_RADIO_CHANNEL);
        } else if (TextUtils.equals(mediaFocus, MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE)) {
            searchType = 4;
            tag = extras.getString(MediaStore.EXTRA_MEDIA_PLAYLIST);
        } else {
            searchType = 5;
            tag = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
        }

        // Every search type ends in the same tag lookup, so the type only picks which extra was
        // read. A missing or empty tag skips this and goes straight to the raw query.
        if (!TextUtils.isEmpty(tag)) {
            switch (searchType) {
                case 0:
                case 1:
                case 4:
                    mediaId = getMediaIdForTag(tag);
                    break;
                case 2:
                case 3:
                    mediaId = getMediaIdForTag(tag);
                    break;
                case 5:
                    mediaId = getMediaIdForTag(tag);
                    break;
            }
        }

        // Falls back to the spoken query when the tag was absent or matched nothing. For example,
        // with artist focus, an artist extra that finds no entry still lets the full query text be
        // tried.
        if (TextUtils.isEmpty(mediaId)) {
            mediaId = getMediaIdForTag(query);
        }
        return mediaId;
    }

    @Override
    public void playPause()
    {
        // Raw states 1 and 2, which audioServiceStateToPlayBackState maps to playing and
        // buffering, are treated as active and get paused. Any other state resumes or starts.
        int audioServiceCurrentState = audioController.getRawAudioServiceState();
        MediaItemController controller = getActiveController();
        // getActiveController can return a controller field that is still null before the menu is
        // built, so the command is dropped.
        if (controller == null) {
            return;
        }
        if (audioServiceCurrentState == 2 || audioServiceCurrentState == 1)
        {
            controller.pauseOrStop();
        } else {
            controller.resumeOrStart();
        }
    }

    @Override
    public void playPauseWithId(String id)
    {
        // The first main-menu controller whose isMatch accepts the id wins. Menu order is the
        // order of creation, with stream first.
        MediaItemController matchedController = null;
        if (rootItem.getMainMenu() != null) {
            for (MediaItemController controller : rootItem.getMainMenu()) {
                if (controller.isMatch(id)) {
                    matchedController = controller;
                    break;
                }
            }
            // An id no controller claims is handed to the stream controller. If the main menu is
            // null, nothing is played.
            if (matchedController == null) {
                matchedController = streamController;
            }
        }
        if (matchedController!=null) {
            matchedController.playPauseWithId(id);
        }
    }

    @Override
    public void pauseOrStop()
    {
        MediaItemController controller = getActiveController();
        // Without an active controller, such as before the menu exists, audio is stopped directly
        // through the audio controller.
        if (controller!=null) {
            controller.pauseOrStop();
        } else {
            audioController.stopAnyAudio();
        }

    }

    @Override
    public void playNextItem() {
        MediaItemController controller = getActiveController();
        // Only switches when the controller supports it. true asks for the next item here and
        // false for the previous one below.
        if (controller!=null && controller.supportSwitchTo(true)) {
            controller.switchTo(true);
        }
    }

    @Override
    public void playPreviousItem() {
        MediaItemController controller = getActiveController();
        if (controller != null && controller.supportSwitchTo(false)) {
            controller.switchTo(false);
        }
    }

    public DownloadsMediaItemController getDownloadsController() {
        return downloadsController;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void getChildrenFor(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result)
    {
        // Browsing is delegated to the root controller, which answers from the controllers added
        // in createMenuWithStationProfile.
        rootItem.getChildrenFor(parentId, result);
    }

    @Override
    public void setupView() {

        // Setup wait menu with app name station profile not yet downloaded
        rootItem = new RootMediaItemController(this, Controls.MENU);
        rootItem.initialize();

        // Shows a buffering wait screen that offers only search and stop, because no playable
        // items exist yet.
        service.update( new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_STOP)
                .setState(PlaybackStateCompat.STATE_BUFFERING,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,1.0f, SystemClock.elapsedRealtime()).build(), new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, service.getString(R.string.auto_wait_menu_title))
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, service.getString(R.string.auto_wait_menu_subtitle)).build());

        // loadData makes blocking network calls, so it runs off this thread and setupView returns
        // at once.
        loadDataAsync();

    }

    private void loadDataAsync()
    {
        // No reference to the thread is kept, and each call starts a new one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }).start();
    }

    @Override
    public void onMessage(int msg, int controlId, Bundle data) {
        // Picks the receiver from the message category. Download completion in the podcast
        // category goes to the downloads controller, and all other podcast messages go to the
        // podcast controller.
        UiControl controller = null;
        switch (msg)
        {
            case UiController.Category.RADIO_PLAYER:
                controller = streamController;
                break;
            case UiController.Category.PODCAST_PLAYER:
                if (controlId == UiController.Action.DOWNLOAD_COMPLETE) {
                    controller = downloadsController;
                } else {
                    controller = podcastController;
                }
                break;
            case UiController.Category.TRAFFIC:
                controller = trafficController;
                break;
            case UiController.Category.WEATHER:
                controller = weatherController;
                break;
            default:
                break;
        }
        // Messages whose category is unknown, or whose controller was never created, are dropped.
        if (controller != null) {
            controller.onMessage(msg, controlId, data);
        }
    }

    public StationProfile getStationProfile() {
        return stationProfile;
    }

    public void setService(AndroidAutoService service) {
        this.service = service;
    }

    public AndroidAutoService getService() {
        return service;
    }


    /**
     * Ids handed to each controller's constructor: MENU for the root and one per section.
     */
    public static class Controls {
        public static final int MENU = 4000;
        public static final int STREAM = 4001;
        public static final int PODCASTS = 4002;
        public static final int DOWNLOADS = 4003;
        public static final int WEATHER = 4004;
        public static final int TRAFFIC = 4005;
    }

    public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter() {
        return service.getBroadcastGroupAdapter();
    }

    public MirabexHttpUtils getMirabexHttpUtils() {
        return service.getMirabexHttpUtils();
    }

    /**
     * Gets Media Id for the track with tag value given as query.
     *
     * @param query is a search query.
     * @return string media Id or null in case nothing found.
     */
    private String getMediaIdForTag(String query) {
        // The seed pair with score -1 and a null id keeps the list non-empty, so Collections.max
        // does not throw. It also lets the result be null when no controller adds a hit.
        ArrayList<Pair<Float, String>> results = new ArrayList<>();
        results.add(new Pair<Float, String>(-1.0f, null));

        // Each main-menu controller appends its own (score, mediaId) pairs for the query.
        for (MediaItemController controller : rootItem.getMainMenu()) {
            controller.putSearchResultsForQuery(results, query);
        }

        // The highest score wins. For example, [(-1, null), (0.4, "a"), (0.9, "b")] returns "b".
        return Collections.max(results, new Comparator<Pair<Float, String>>() {
            @Override
            public int compare(Pair<Float, String> lhs, Pair<Float, String> rhs) {
                return Float.compare(lhs.getLeftValue().floatValue(), rhs.getLeftValue().floatValue());
            }
        }).getRightValue();
    }

    private MediaItemController getActiveController() {
        MediaItemController result;
        // Maps the raw audio context to its owner: 0, 2, 4 and any unlisted value go to stream, 1
        // and 9 to podcasts, 6 to weather and 8 to traffic. The result is null if that controller
        // was not created.
        switch (service.getAudioServiceController().getRawAudioServiceContext())
        {
            case 0:
            case 2:
            case 4:
                result = streamController;
                break;
            case 1:
            case 9:
                result = podcastController;
                break;
            case 6:
                result = weatherController;
                break;
            case 8:
                result = trafficController;
                break;
            default:
                result = streamController;
                break;
        }
        return result;
    }


    public void loadData() {

        // The terms are accepted on the phone first (SplashActivity's licence screen); until then
        // the car gets the error and no menu.
        String terms = MirabexHttpUtils.loadStringFromFileInAssets(service, service.getString(R.string.path_to_default_terms));
        // An empty or missing terms asset skips the check. Otherwise the MD5 of the asset text
        // must equal the stored value, ignoring case, and with nothing stored the check fails.
        if (!TextUtils.isEmpty(terms) && !FileStorage.getMD5ForString(terms).equalsIgnoreCase(
                PreferenceManager.getDefaultSharedPreferences(service).getString(SplashActivity.SHARED_LICENCE_MD5, ""))) {
            displayError();
            return;
        }

        boolean isOk = true;

        // A cached profile is used first. The network fetch below is synchronous, which is why
        // loadData runs on a background thread.
        stationProfile = dataManager.getStationProfile();
        if (stationProfile == null)
        {
            stationProfile = mirabexHttpUtils.getStationProfileSync(getHandler());
            if (stationProfile == null)
            {
                displayError();
                isOk = false;
            } else {
                // Only a freshly fetched profile is stored back and used to prepare styles.
                dataManager.setStationProfile(stationProfile);
                uiManager.prepareStyles(stationProfile);
            }
        }

        // On failure the error screen stays and no menu is built, so the controller fields remain
        // null.
        if (isOk)
        {
            // The audio service controller is prepared with the profile before the menu is built.
            service.getObjectManager().prepareAudioServiceController(service, 4, false, service.getStorageDAO(), stationProfile, null);
            // The wait screen now shows the station name, with the splash image as artwork.
            service.update( new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_BUFFERING,
                            PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,1.0f, SystemClock.elapsedRealtime()).build(), new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, stationProfile.getDisplayStationName())
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, service.getString(R.string.auto_wait_menu_title))
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, stationProfile.getSplashScreenUlr()).build());
            createMenuWithStationProfile();
        }
    }

    private ArrayList<MenuPodcastItem> loadPodcasts(String preloadPodcastListUrl)
    {
        // Fetches the podcast list, then for each item its first episode page, paging further
        // while under the episode budget. Only podcasts that end up with episodes are returned.
        ArrayList<MenuPodcastItem> result = new ArrayList<>();
        String podcastListUrl = mirabexHttpUtils.setCommonDynamicParameters(preloadPodcastListUrl);
        Podcast podcastList =  mirabexHttpUtils.getDataSync(podcastListUrl, Podcast.class, handler);
        if (podcastList!=null)
        {
            // Stops when MAX_PODCASTS podcasts are kept or the list ends. Skipped items still
            // advance i, so i can pass 10.
            for(int i = 0; result.size() < MAX_PODCASTS && i < podcastList.getSize(); i++)
            {
                PodcastItem podcastItem = podcastList.getPodcastItem(i);
                String nextScreenUrl = podcastItem.getNxtScrnUrl();
                PodcastEpisode retrievedPodcast =  mirabexHttpUtils.getDataSync(nextScreenUrl, PodcastEpisode.class, handler);
                // Items whose episode fetch fails or returns no episodes are skipped and do not
                // use a slot.
                if (retrievedPodcast!=null && retrievedPodcast.getSize() > 0)
                {
                    MenuPodcastItem menuPodcastItem = new MenuPodcastItem();
                    menuPodcastItem.podcast = retrievedPodcast;
                    menuPodcastItem.podcastItem = podcastItem;

                    // Shrinks the budget for items found late in the list. For i from 0 to 9 it is
                    // 15, for 10 to 19 it is 15 - 10 = 5, and from 20 on it is max(0, -5) = 0, so
                    // such items keep no episodes and are not added.
                    int maxEpisodes = Math.max(0, MAX_EPISODES - ((i / MAX_PODCASTS) * MAX_PODCASTS));
                    PodcastEpisode page = retrievedPodcast;
                    // Later pages are appended to the first page's episode list. A failed fetch
                    // (null page) or an end-of-list page stops the loop.
                    while (page!=null && retrievedPodcast.getSize() < maxEpisodes && !page.isEol())
                    {
                        page = mirabexHttpUtils.getDataSync(page.getNextListUrl(), PodcastEpisode.class, handler);
                        if (page!=null)
                        {
                            retrievedPodcast.getEpisodes().addAll(page.getEpisodes());
                        }
                    }

                    // Trims any overshoot from the last page. For example, two pages of 10 give 20
                    // episodes, and a budget of 15 keeps the first 15.
                    int count = Math.min(maxEpisodes, retrievedPodcast.getSize());
                    menuPodcastItem.episodes = new ArrayList<>(count);
                    for(int j = 0; j < count; j++)
                    {
                        menuPodcastItem.episodes.add(retrievedPodcast.getEpisodes().get(j));
                    }
                    // Adds the item only when at least one episode is kept, so a zero budget drops
                    // it.
                    if (menuPodcastItem.episodes.size() > 0) {
                        result.add(menuPodcastItem);
                    }
                }
            }
        }
        return result;
    }


    private void createMenuWithStationProfile() {
        // The current-playing data is fetched synchronously and handed to the manager's car
        // adapter as it arrives, which may be null.
        String url = mirabexHttpUtils.setCommonDynamicParameters(stationProfile.getCurrentUrl());
        CurrentMaster masterControl = mirabexHttpUtils.getDataSync( url, CurrentMaster.class, getHandler());
        // The manager is started, gets the listener and is asked to refresh before the stream
        // controller receives it.
        CurrentPlayingManager currentPlayingManager = new CurrentPlayingManager(new CurrentPlayingManager.AndroidAutoCurrentPlayingUiAdapter(service, masterControl));
        currentPlayingManager.start();
        currentPlayingManager.registerListener(currentPlayingListener);
        currentPlayingManager.requestRefresh();


        // The stream entry is always added first, so it leads the menu order used by
        // playPauseWithId and search.
        streamController = new StreamMediaItemController(this, Controls.STREAM, stationProfile, currentPlayingManager);
        streamController.initialize();
        rootItem.add(streamController);
        // Subscribes the stream controller to the listed playback actions, which then reach it
        // through the listener mechanism.
        registerListener(streamController, UiController.Action.START_PLAY, UiController.Action.PAUSE, UiController.Action.STOP, UiController.Action.START_BUFFERING, UiController.Action.ERROR, UiController.Action.PROGRESS_CHANGED, UiController.Action.AUDIO_METADATA);

        // If the stream controller gives display info, the car moves from the wait screen to a
        // stopped state. That state offers play, play-by-id and search with the stream's metadata.
        DisplayInfo displayInfo = streamController.getScreenDisplayInfo(null);
        if (displayInfo!=null) {
            service.update(new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED,
                            PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime()).build(), displayInfo.toMetadata());
        }

        String url2 = stationProfile.getNavigationControlUrl();
        String navUrl = mirabexHttpUtils.setCommonDynamicParameters(url2);
        // If this fetch returns null, none of the optional sections are built and the menu holds
        // only the stream entry.
        NavigationControl navigationControl = mirabexHttpUtils.getDataSync(navUrl, NavigationControl.class, getHandler());


        if (navigationControl!=null)
        {
            // Each optional section is built only when the navigation control has an entry with
            // that name. Menu order is podcasts, downloads, weather, traffic.
            MenuItem podcastMenuItem = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_PODCASTS);
            if (podcastMenuItem != null)
            {
                podcastController = new PodcastsMediaItemController(this, Controls.PODCASTS, podcastMenuItem.getNextScreenUrl(), podcastMenuItem.getNextScreenTitle(), podcastMenuItem.getEnableUrl(), stationProfile.getPrerollAudioUrl());
                podcastController.initialize();
                rootItem.add(podcastController);
                registerListener(podcastController, UiController.Action.START_PLAY, UiController.Action.STOP, UiController.Action.START_BUFFERING, UiController.Action.PAUSE, UiController.Action.RESUME, UiController.Action.ANDROID_AUTO_ACTION_NEXT, UiController.Action.ANDROID_AUTO_ACTION_PREVIOUS, UiController.Action.ERROR, UiController.Action.PROGRESS_CHANGED);
            }
            MenuItem downloadMenu = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_DOWNLOADS);
            if (downloadMenu != null) {
                // The enabled key is the menu item's name plus "_enabled".
                downloadsController = new DownloadsMediaItemController(this, Controls.DOWNLOADS, downloadMenu.getNextScreenTitle(), downloadMenu.getEnableUrl(), downloadMenu.getName() + "_enabled", downloadMenu.getEnableMd5());
                downloadsController .initialize();
                rootItem.add(downloadsController);
                registerListener(downloadsController, UiController.Action.DOWNLOAD_COMPLETE);
            }

            MenuItem weatherMenu = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_WEATHER);
            if (weatherMenu !=null)
            {
                weatherController = new WeatherMediaItemController(this, Controls.WEATHER, weatherMenu.getNextScreenUrl(), weatherMenu.getNextScreenTitle(), weatherMenu.getEnableUrl());
                weatherController.initialize();
                rootItem.add(weatherController);
                registerListener(weatherController, UiController.Action.START_PLAY, UiController.Action.STOP, UiController.Action.START_BUFFERING, UiController.Action.PAUSE, UiController.Action.RESUME, UiController.Action.ERROR);
            }

            MenuItem trafficMenu = navigationControl.findByNameOrAppRefName(MenuActions.EVENT_TRAFFIC);
            if (trafficMenu !=null)
            {
                trafficController = new TrafficMediaItemController(this, Controls.TRAFFIC, trafficMenu.getNextScreenUrl(), trafficMenu.getNextScreenTitle(), trafficMenu.getEnableUrl());
                trafficController.initialize();
                rootItem.add(trafficController);
                registerListener(trafficController, UiController.Action.START_PLAY, UiController.Action.STOP, UiController.Action.START_BUFFERING, UiController.Action.PAUSE, UiController.Action.RESUME, UiController.Action.ERROR, UiController.Action.ANDROID_AUTO_ACTION_NEXT, UiController.Action.ANDROID_AUTO_ACTION_PREVIOUS);
            }
        }

        // Podcasts are loaded only after every section is in the menu. loadPodcasts adds only
        // items that have episodes, so any non-empty result passes this check.
        if (podcastController!=null) {
            ArrayList<MenuPodcastItem> retrievedPodcasts = loadPodcasts(podcastController.getPodcastsUrl());
            if (retrievedPodcasts.size() > 0 && retrievedPodcasts.get(0).episodes.size() > 0){
                podcastController.setPodcasts(retrievedPodcasts);
                podcastController.setLoadState(1);
            } else {
                // With no podcasts, the entry leaves the main menu, but the field stays set.
                // getActiveController and onMessage can still reach it, and its load state is 2
                // instead of 1.
                rootItem.getMainMenu().remove(podcastController);
                podcastController.setLoadState(2);
            }
        }

        // As the last step, the fully built controller is passed to the testing helper.
        testingHelper.test(8100, this);
    }

    public static long audioServiceStateToPlayBackActions(int state)
    {
        // States 1 and 2 keep stop and pause. States 0 and 3 offer only play, so for example state
        // 3 gives ACTION_PLAY. Any other state offers only stop.
        long actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
        switch (state)
        {
            case 0:
            case 3:
                actions = PlaybackStateCompat.ACTION_PLAY;
                break;
            case 1:
            case 2:
                break;
            default:
                actions = PlaybackStateCompat.ACTION_STOP;
                break;
        }
        return actions;
    }

    public static int audioServiceStateToPlayBackState(int state)
    {
        // 1 is playing, 2 buffering and 3 paused. Everything else, including 0, is reported as
        // stopped.
        int result = PlaybackStateCompat.STATE_STOPPED;
        switch (state)
        {
            case 1:
                result = PlaybackStateCompat.STATE_PLAYING;
                break;
            case 2:
                result = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case 3:
                result = PlaybackStateCompat.STATE_PAUSED;
                break;
            default:
                break;
        }
        return result;
    }

    public static int audioServiceStateToUiAction(int serviceAudioState)
    {
        // 0 maps to stop, 2 to buffering and 3 to pause. State 1 and any unknown value fall
        // through to START_PLAY.
        switch (serviceAudioState)
        {
            case 0:
                return UiController.Action.STOP;
            case 2:
                return UiController.Action.START_BUFFERING;
            case 3:
                return UiController.Action.PAUSE;
            default:
                break;
        }
        return UiController.Action.START_PLAY;
    }

    /**
     * The station profile could not be loaded, or the terms are not yet accepted on the phone: the
     * car shows the menu error in place of the wait screen.
     */
    public void displayError(){
        showError(service.getString(R.string.auto_error_menu_title), service.getString(R.string.auto_error_menu_subtitle));
    }

    public void showError(String message) {
        // Uses the standard error title with the caller's message.
        showError(service.getString(R.string.auto_error_menu_title), message);
    }

    private void showError(String title, String message) {
        // The error state still allows search and play-by-id so the driver can retry. The message
        // is used both as the error text and as the subtitle.
        service.update(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f, SystemClock.elapsedRealtime())
                .setErrorMessage(message).build(), new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, message).build());
    }

    /**
     * A voice search plays the menu entry that matches it best; with no match (or no menu yet) the
     * car is told the command is not available.
     */
    @Override
    public void playFromQuery(String query, Bundle extras) {
        // An empty query or an empty main menu skips the search. Null extras are replaced by an
        // empty Bundle because the search reads extras without a null check.
        String mediaId = TextUtils.isEmpty(query) || rootItem.getMainMenu().isEmpty() ? null
                : searchMediaIdForQuery(query, extras != null ? extras : new Bundle());
        if (mediaId != null) {
            // The winning id is played through the same path as a direct media-id request.
            playPauseWithId(mediaId);
        } else {
            showError(service.getString(R.string.auto_error_command_not_available_title),
                    service.getString(R.string.auto_error_command_not_available_subtitle));
        }
    }

    @Override
    public int getCategory() {
        return UiController.Category.ANDROID_AUTO;
    }

    /**
     * One podcast entry built by loadPodcasts: the list item, the fetched episode data and the
     * trimmed episode list the menu shows.
     */
    public static class MenuPodcastItem {
        public PodcastEpisode podcast;
        public PodcastItem podcastItem;
        /**
         * Starts empty, so a new item never has a null list. loadPodcasts replaces it with a list
         * sized to the kept count.
         */
        public ArrayList<Episode> episodes= new ArrayList<>();

        public String getTitle()
        {
            // Prefers the list item's podcast name, then the episode data's podcast name, then its
            // plain name. With podcastItem null the result is empty even if podcast is set.
            String result = "";
            if (podcastItem!=null)
            {
                if (!TextUtils.isEmpty(podcastItem.getPodcastName())) {
                    result = podcastItem.getPodcastName();
                } else if (podcast!=null) {
                    if (!TextUtils.isEmpty(podcast.getPodcastName())) {
                        result = podcast.getPodcastName();
                    } else if (!TextUtils.isEmpty(podcast.getName())) {
                        result = podcast.getName();
                    }
                } else if (podcast!=null) {
                    if (!TextUtils.isEmpty(podcast.getPodcastName())) {
                        result = podcast.getPodcastName();
                    } else if (!TextUtils.isEmpty(podcast.getName())) {
                        result = podcast.getName();
                    }
                }

            }

            return result;
        }

        public String getSubtitle(){
            // Tries the item's description, then its additional description, then the podcast's
            // description. Without an item, only the podcast's description is used.
            String result = "";
            if (podcastItem!=null)
            {
                if (!TextUtils.isEmpty(podcastItem.getPodcastDescription())) {
                    result = podcastItem.getPodcastDescription();
                } else if (!TextUtils.isEmpty(podcastItem.getPodcastAdditionalDescription())) {
                    result = podcastItem.getPodcastAdditionalDescription();
                } else if (podcast!=null && !TextUtils.isEmpty(podcast.getPodcastDescription())) {
                    result = podcast.getPodcastDescription();
                }
            } else if (podcast!=null && !TextUtils.isEmpty(podcast.getPodcastDescription())) {
                result = podcast.getPodcastDescription();
            }

            return result;
        }

        public String getImgUrl() {
            // The list item's image wins. The episode data's image is used only when the item has
            // none, and an empty string is returned otherwise.
            String result = "";
            if (podcastItem!=null && !TextUtils.isEmpty(podcastItem.getImgUrl())) {
                result = podcastItem.getImgUrl();
            } else  if (podcast!=null && !TextUtils.isEmpty(podcast.getImgUrl())) {
                result = podcast.getImgUrl();
            }
            return result;
        }

        public Episode getEpisode(String episode) {
            // Returns the first kept episode whose id equals the argument, ignoring case. An empty
            // id or no match gives null.
            if (!TextUtils.isEmpty(episode)) {
                for(Episode item: episodes)
                {
                    if (episode.equalsIgnoreCase(item.getId())) {
                        return item;
                    }
                }
            }
            return null;
        }
    }
}
