package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.ArrayList;

/**
 * Owns the vertical list of the main screen: builds its blocks from the page master through a
 * BlockFactory, loads the cells' images, carries the activity's pause and resume to the blocks and
 * cells that listen, and turns the carousels on a timer while the user does not touch the list.
 */
@Singleton
public class VerticalUiController implements ObjectManager.ManagedObject {

    /**
     * Milliseconds between two turns of the carousels.
     */
    private static final int AUTO_SCROLL_PERIOD = 5000;

    /**
     * Told when the main activity pauses and resumes.
     */
    public interface ActivityListener {
        void onPause(Activity activity);

        void onResume(Activity activity);
    }

    /**
     * What the main activity hands over when the controller is registered.
     */
    public static class ControllerInitializer {
        private final RecyclerView recyclerView;
        private final ViewGroup tempHolder;
        private final ViewGroup adMarvelHidedLayout;
        private final PageMaster pageMaster;
        private final HandlerWrapper handler;
        private final ChangeMultistationHelper changeMultistationHelper;
        private final int rssHeadlines;

        public ControllerInitializer(RecyclerView recyclerView, ViewGroup tempHolder, ViewGroup adMarvelHidedLayout,
                                     PageMaster pageMaster, HandlerWrapper handler,
                                     ChangeMultistationHelper changeMultistationHelper, int rssHeadlines) {
            this.recyclerView = recyclerView;
            this.tempHolder = tempHolder;
            this.adMarvelHidedLayout = adMarvelHidedLayout;
            this.pageMaster = pageMaster;
            this.handler = handler;
            this.changeMultistationHelper = changeMultistationHelper;
            this.rssHeadlines = rssHeadlines;
        }
    }

    @Inject
    private UiCalculations calculations;
    @Inject
    private UiManager uiManager;
    @Inject
    private AdSyncController adSyncController;
    @Inject
    private AdBannerRequestController adBannerRequestController;
    @Inject
    @Named("current_master")
    private AtlasCache currentMasterAtlasCache;
    @Inject
    @Named("podcasts_playlist")
    private AtlasCache podcastsPlaylistAtlasCache;

    private ControllerInitializer initializer;
    private MainActivity mainActivity;
    private BlockFactory blockFactory;
    private boolean initialized = false;
    /**
     * Guarded by its own lock; the callbacks go over a copy.
     */
    private final ArrayList<ActivityListener> activityListeners = new ArrayList<>();

    private int carouselsCount = 0;
    private boolean autoScrollDisabled = false;
    private boolean autoScrollStarted = false;
    /**
     * A run number. Each start and cancel changes it, so a tick posted by an earlier timer sees a
     * mismatch and stops.
     */
    private int autoScrollRun = 0;

    private GestureDetector.OnGestureListener gestureDetectorListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // the user holds the list: the carousels stay where they are until the finger is up
            cancelAutoScrollTimer();
            return false;
        }
    };

    @Override
    public int getName() {
        return ObjectManager.Names.VERTICAL_UI_CONTROLLER;
    }

    @Override
    public void configure(Context ctx, Object initializer) {
        // Only stored here; the initializer is read when initialize runs.
        this.initializer = (ControllerInitializer) initializer;
    }

    /**
     * Builds the list in the main activity's recycler view; any other context (or a missing
     * initializer) leaves the controller as it is.
     */
    @Override
    public void initialize(Context ctx, int initContext) {
        if (!(ctx instanceof MainActivity) || initializer == null) {
            return;
        }
        // A second initialize disposes the old factory first. That stops its loading and drops
        // every listener, so views must call initialize again.
        if (initialized) {
            dispose();
        }
        mainActivity = (MainActivity) ctx;
        blockFactory = new BlockFactory(mainActivity, initializer.handler);
        // The same layout manager goes to the factory and to the recycler view.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
        blockFactory.setLayoutManager(layoutManager);
        initializer.recyclerView.setLayoutManager(layoutManager);
        if (initializer.pageMaster != null) {
            // The carousel count decides the timer; with 0 carousels it never starts.
            carouselsCount = blockFactory.findAllCarousels(initializer.pageMaster);
            blockFactory.createAdapterFromPageMaster(initializer.pageMaster);
            initializer.recyclerView.setAdapter(blockFactory.getAdapter());
        } else {
            LogFactory.get().e(VerticalUiController.class, "No page master, vertical ui stays empty");
        }
        initialized = true;
        startAutoScrollTimer();
    }

    @Override
    public void dispose() {
        // The timer is cancelled first; a tick that still runs also checks blockFactory for null.
        cancelAutoScrollTimer();
        if (blockFactory != null) {
            // Loading stops before the factory is disposed and dropped.
            blockFactory.stopLoadData();
            blockFactory.dispose();
            blockFactory = null;
        }
        if (initializer != null && initializer.recyclerView != null) {
            initializer.recyclerView.setAdapter(null);
        }
        synchronized (activityListeners) {
            activityListeners.clear();
        }
        carouselsCount = 0;
        mainActivity = null;
        initialized = false;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    public void addActivityListener(ActivityListener listener) {
        synchronized (activityListeners) {
            // Duplicates are ignored, so a listener hears each pause and resume once.
            if (!activityListeners.contains(listener)) {
                activityListeners.add(listener);
            }
        }
    }

    public void removeActivityListener(ActivityListener listener) {
        synchronized (activityListeners) {
            activityListeners.remove(listener);
        }
    }

    public void onResumeActivity(Activity activity) {
        // A copy, so a listener may add or remove listeners during the call.
        for (ActivityListener listener : listenersCopy()) {
            listener.onResume(activity);
        }
        startAutoScrollTimer();
    }

    public void onPauseActivity(Activity activity) {
        // The timer stops before the listeners pause.
        cancelAutoScrollTimer();
        for (ActivityListener listener : listenersCopy()) {
            listener.onPause(activity);
        }
    }

    private ArrayList<ActivityListener> listenersCopy() {
        synchronized (activityListeners) {
            return new ArrayList<>(activityListeners);
        }
    }

    /**
     * An up (or cancelled) touch lets the carousels turn again; the event is never consumed.
     */
    public boolean checkUpPressedAction(MotionEvent ev) {
        int action = ev.getActionMasked();
        // A cancelled gesture counts as an up, so the carousels are never left stopped.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            startAutoScrollTimer();
        }
        // Never consumed, so the list still gets the event.
        return false;
    }

    public GestureDetector.OnGestureListener getGestureDetectorListener() {
        return gestureDetectorListener;
    }

    /**
     * Shows the image at url (cell key, md5) in imageView through the atlas, at width x height;
     * until it arrives the view shows the loading image. Only the last request of a view is shown.
     * When noCoverOnFail is set, a missing or unloadable image is replaced by the station's
     * no-cover image.
     */
    public void checkAndLoadImage(String key, String url, String md5, ImageView imageView, AtlasCache atlas,
                                  int width, int height, boolean noCoverOnFail) {
        // A null or empty url loads nothing.
        if (TextUtils.isEmpty(url)) {
            if (noCoverOnFail) {
                setImageNoCover(atlas, imageView);
            } else {
                refreshImageBackground(imageView);
            }
            return;
        }
        loadImage(key, url, md5, imageView, atlas, width, height, noCoverOnFail);
    }

    private void loadImage(String key, final String url, String md5, final ImageView imageView, final AtlasCache atlas,
                           Integer width, Integer height, final boolean noCoverOnFail) {
        if (url.equals(imageView.getTag(R.id.vertical_ui_image_url_tag))) {
            // already shown or on its way
            return;
        }
        // The tag is set before the request, so a later request for another url replaces this one.
        imageView.setTag(R.id.vertical_ui_image_url_tag, url);
        imageView.setImageResource(R.drawable.loading);
        // The url is passed as the callback's tag and compared with the view's tag on arrival.
        atlas.loadOrGetDrawable(url, key, md5, width, height, false, url, new AtlasCache.LoadDrawableCallback() {
            @Override
            public void loaded(Drawable drawable, Object tag) {
                // A reply for a url the view no longer wants, as after the view was bound again,
                // is dropped.
                if (!tag.equals(imageView.getTag(R.id.vertical_ui_image_url_tag))) {
                    return;
                }
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                } else {
                    LogFactory.get().w(VerticalUiController.class, "Fail to load image " + url);
                    // The tag is cleared so the same url is requested again next time.
                    imageView.setTag(R.id.vertical_ui_image_url_tag, null);
                    // Without noCoverOnFail the view keeps the loading image.
                    if (noCoverOnFail) {
                        setImageNoCover(atlas, imageView);
                    }
                }
            }
        }, initializer.handler.getHandler());
    }

    /**
     * The atlas whose cells suit a line of lineStyle cells: large squares for a full-width cell,
     * medium ones for cells side by side.
     */
    public AtlasCache getAtlasForViewStyle(int lineStyle) {
        // A style of 1 or less (0 and negatives too) uses the current master atlas; 2 and up use
        // the podcasts playlist atlas.
        return lineStyle <= 1 ? currentMasterAtlasCache : podcastsPlaylistAtlasCache;
    }

    /**
     * Puts the loading image back in the view and forgets its last image request.
     */
    public void refreshImageBackground(ImageView imageView) {
        imageView.setTag(R.id.vertical_ui_image_url_tag, null);
        imageView.setImageResource(R.drawable.loading);
    }

    /**
     * Shows the station's no-cover image in the view (the loading image when the station has none).
     */
    public void setImageNoCover(AtlasCache atlas, ImageView imageView) {
        // Before initialize or after dispose there is no activity, so the loading image is shown.
        String noCoverUrl = mainActivity == null ? null : mainActivity.getStationProfile().getNoCoverUrl();
        if (TextUtils.isEmpty(noCoverUrl)) {
            refreshImageBackground(imageView);
        } else {
            // Loaded with noCoverOnFail off, so a failing no-cover url does not request itself
            // again. Null sizes are passed for width and height.
            loadImage("no_cover", noCoverUrl, null, imageView, atlas, null, null, false);
        }
    }

    public AtlasCache getCurrentMasterAtlasCache() {
        return currentMasterAtlasCache;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public UiManager getUiManager() {
        return uiManager;
    }

    public UiCalculations getCalculations() {
        return calculations;
    }

    public ChangeMultistationHelper getChangeMultistationHelper() {
        // These getters dereference the initializer, so configure must have run first.
        return initializer.changeMultistationHelper;
    }

    public HandlerWrapper getHandler() {
        return initializer.handler;
    }

    public AdSyncController getAdSyncController() {
        return adSyncController;
    }

    public AdBannerRequestController getAdBannerRequestController() {
        return adBannerRequestController;
    }

    public ViewGroup getAdMarvelHidedLayout() {
        return initializer.adMarvelHidedLayout;
    }

    public int getRssHeadlines() {
        return initializer.rssHeadlines;
    }

    public BlockFactory getBlockFactory() {
        return blockFactory;
    }

    /**
     * Scrolls the list so the line shows.
     */
    public void scrollTo(VerticalUiLine line) {
        if (blockFactory == null || blockFactory.getAdapter() == null) {
            return;
        }
        // Uses equals; a line not in the list gives -1 and nothing scrolls.
        int position = blockFactory.getAdapter().getAllLines().indexOf(line);
        if (position >= 0) {
            initializer.recyclerView.smoothScrollToPosition(position);
        }
    }

    public void disableAutoScrollTimer() {
        // Setting this only makes the next tick stop. Enabling again does not restart the timer;
        // startAutoScrollTimer does.
        autoScrollDisabled = true;
    }

    public void enableAutoScrollTimer() {
        autoScrollDisabled = false;
    }

    public void cancelAutoScrollTimer() {
        autoScrollStarted = false;
        // Any tick already posted now carries an old run number and exits.
        autoScrollRun++;
    }

    /**
     * Every AUTO_SCROLL_PERIOD ms the carousels move to their next item, while the timer is
     * enabled, not cancelled and the page has carousels.
     */
    public void startAutoScrollTimer() {
        // The started flag keeps a second chain of ticks from being posted.
        if (autoScrollDisabled || autoScrollStarted || carouselsCount == 0 || blockFactory == null) {
            return;
        }
        autoScrollStarted = true;
        final int run = ++autoScrollRun;
        initializer.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A tick from a cancelled or superseded timer ends here without reposting.
                if (run != autoScrollRun || !autoScrollStarted || autoScrollDisabled || blockFactory == null) {
                    return;
                }
                BlockItemController carousels =
                        blockFactory.getOrCreateBlockControllerForType(BlockFactory.BlockContentTypes.CAROUSEL);
                // Only a CarouselBlockController is scrolled; any other controller is left alone.
                if (carousels instanceof CarouselBlockController) {
                    ((CarouselBlockController) carousels).scrollToNextItems();
                }
                // Reposts itself with the same run number, so the chain lasts until it is
                // cancelled or disabled.
                initializer.handler.postDelayed(this, AUTO_SCROLL_PERIOD);
            }
        }, AUTO_SCROLL_PERIOD);
    }
}
