/*
 * Keeps one shared registry of UI controllers grouped by integer category, plus a per-activity
 * stack of controllers that get first chance at the back button, a font table and a table of style
 * values. Each create method looks for an existing controller of the wanted class in its category;
 * it reuses that one after calling finalize, or else builds and injects a new one and registers
 * it. It then configures the controller with setters, sets up its view and initializes it.
 * Messages go out to one category or to all controllers, and finalization tears down every
 * registration. prepareStyles fills the style values from a station profile, and asColor and
 * asScale read them back with fallbacks.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.activities.BaseAdActivity;
import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.utils.CustomFont;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.views.AutoScrollingTextView;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import roboguice.RoboGuice;

/**
 * Guice's Singleton scope gives one instance per injector, so every injected user shares these
 * maps. The back-press and style methods lock on this object; the category map is read and written
 * without that lock.
 */
@Singleton
public class UiManager {

    /**
     * Set in the constructor from getApplicationContext, so this long-lived object holds no
     * activity; used for resources and member injection.
     */
    private Context context;

    /**
     * Category id to the controllers registered in it. One controller may sit in several
     * categories, as the notification player does, and getPlayer returns the first entry, so
     * insertion order matters.
     */
    private HashMap<Integer, ArrayList<UiController>> playersByCategory;

    /**
     * Per-activity list used as a stack: the last controller added is asked first in
     * handleBackPressed. An activity's entry goes away only when
     * removeControllerFromBackPressedStack empties its list.
     */
    private HashMap<Activity, ArrayList<UiController>> backPressedStacks;

    @Inject
    private TestingHelper testingHelper;

    @Inject
    private UiCalculations uiCalculations;

    /**
     * Font id to custom font, filled once by CustomFont.loadCustomFonts; id 0 is the fallback that
     * getCustomFont uses for unknown ids.
     */
    private HashMap<Integer, CustomFont> fonts;

    /**
     * Style id (see Styles) to a boxed Integer color or Float scale; each typed reader ignores an
     * entry of the wrong type.
     */
    private HashMap<Integer, Object> styles;

    private boolean tvMode;

    @Inject
    public UiManager(Context context) {
        this.context = context.getApplicationContext();
        playersByCategory = new HashMap<>();
        backPressedStacks = new HashMap<>();
        fonts = new HashMap<>();
        styles = new HashMap<>();
        // Fonts are loaded here, before any lookup; getCustomFont needs an entry under id 0 to
        // fall back on.
        CustomFont.loadCustomFonts(fonts, context);
    }

    /**
     * size is a dimension resource id, not a pixel value; an unknown fontId falls back to font 0.
     */
    public void configureTextView(TextView textView, int size, int fontId) {
        CustomFont font = getCustomFont(fontId);
        // The dimension resource is read in pixels and passed with an explicit pixel unit, as in
        // setDefaultFontForView.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(size) * font.getScale());
        textView.setTypeface(font.getTypeface(), font.getStyle());
    }

    public CustomFont getDefaultFont() {
        // Same lookup as getCustomFont(0), and null if no font was loaded under id 0.
        return fonts.get(0);
    }

    public Typeface getDefaultTypeface() {
        return getCustomFont(0).getTypeface();
    }

    public float getDefaultScale() {
        return getCustomFont(0).getScale();
    }

    public CustomFont getCustomFont(int fontId) {
        CustomFont customFont = fonts.get(fontId);
        // Unknown ids fall back to font 0: with only ids 0 and 1 loaded, id 5 yields font 0. The
        // result is null only when font 0 is absent too.
        customFont = (customFont != null) ? customFont : fonts.get(0);
        return customFont;
    }

    /**
     * True only for a Boolean true tag under the given key; a missing tag, a non-Boolean tag or
     * false all let the view be processed.
     */
    private boolean checkNeedExclude(View view, int id) {
        Object value = view.getTag(id);
        if (value != null && value instanceof Boolean) {
            boolean b = (boolean)value;
            if (b) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the view tree depth first. The ignore tag is checked before recursing, so a tagged
     * view is skipped along with all its children.
     */
    public void setDefaultFontForView(View view) {
        if (checkNeedExclude(view, R.id.ui_ignore_custom_font_tag)) {
            return;
        }
        // Containers are only recursed into and never styled themselves; only leaf views change.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setDefaultFontForView(viewGroup.getChildAt(i));
            }
        } else {
            if (view instanceof TextView) {
                TextView textView = (TextView)view;
                Typeface tf = textView.getTypeface();
                // 1 = bold custom font, 0 = default custom font
                int customFontId = (tf != null && tf.isBold()) ? 1 : 0;
                CustomFont font = getCustomFont(customFontId);
                // Scales the current pixel size, so a second call on the same view scales again:
                // 40px with scale 1.1 becomes 44px, then 48.4px.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * font.getScale());
                textView.setTypeface(font.getTypeface(), font.getStyle());

                // setLetterSpacing exists only from API 21, so older devices keep their spacing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Letter spacing in ems, with getLettersSpacing read as a percentage that
                    // cancels a -0.05 base: 100 gives 0, 50 gives -0.025 and 0 gives -0.05.
                    textView.setLetterSpacing( -(0.05f - 0.05f * (font.getLettersSpacing()/100f)));
                }
            } else if (view instanceof AutoScrollingTextView) {
                AutoScrollingTextView textView = (AutoScrollingTextView) view;
                Typeface tf = textView.getTypeface();
                int customFontId = (tf != null && tf.isBold()) ? 1 : 0;
                CustomFont font = getCustomFont(customFontId);
                // Unlike the TextView branch, no unit is passed to this view's own setTextSize.
                textView.setTextSize(textView.getTextSize() * font.getScale());
                textView.setTypeface(font.getTypeface(), font.getStyle());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textView.setLetterSpacing( -(0.05f - 0.05f * (font.getLettersSpacing()/100f)));
                }
            }
        }
    }

    /**
     * @return True if application  running in TV mode
     */
    public boolean isTvMode() {
        return tvMode;
    }

    /**
     * Set TV mode of applications view
     * @param tvMode
     */
    public void setTvMode(boolean tvMode) {
        this.tvMode = tvMode;
    }

    /**
     * A null activity or controller is ignored. Adding the same controller twice registers it
     * twice; removal later drops every copy.
     */
    public void addControllerToBackPressedStack(Activity activity, UiController uiController) {
        if (activity == null || uiController == null) return;
        synchronized (this) {
            ArrayList<UiController> controllers = backPressedStacks.get(activity);
            if (controllers == null) {
                controllers = new ArrayList<>();
                backPressedStacks.put(activity, controllers);
            }
            controllers.add(uiController);
        }
    }

    /**
     * Removes every registration of the controller; the activity's list goes once it is empty, so
     * the manager keeps no finished activity. Returns true whenever the activity has a list, even
     * if the controller was not in it.
     */
    public boolean removeControllerFromBackPressedStack(Activity activity, UiController uiController) {
        if (activity == null || uiController == null) return false;
        synchronized (this) {
            ArrayList<UiController> controllers = backPressedStacks.get(activity);
            if (controllers != null) {
                controllers.removeAll(Collections.singleton(uiController));
                if (controllers.isEmpty()) {
                    backPressedStacks.remove(activity);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Asks controllers from newest to oldest until one handles the press. A controller that asks
     * to be removed is dropped and the next older one is asked.
     */
    public boolean handleBackPressed(Activity activity) {
        // The controller's handleBackPressed runs while this manager's lock is held.
        synchronized (this) {
            ArrayList<UiController> controllers = backPressedStacks.get(activity);
            if (controllers != null) {
                boolean handled = false;
                int i = controllers.size() - 1;
                // The index moves down by one each pass, so removing the entry at i never shifts
                // the older entries still to be asked. With [A, B, C], if C is not handled but
                // asks to be removed, the list becomes [A, B] and B is asked next.
                while (!handled && i >= 0 && controllers.size() > 0) {
                    UiController controller = controllers.get(i);
                    int handlerResult = controller.handleBackPressed(activity);
                    handled = UiController.BackPressedResult.handled(handlerResult);
                    if (UiController.BackPressedResult.needRemove(handlerResult)) {
                        controllers.remove(i);
                    }
                    i--;
                }
                // Removals here can leave an empty list in the map, and then handled is false.
                return handled;
            }
            return false;
        }
    }

    /**
     * First controller registered in the category, or null when there is none.
     */
    public UiController getPlayer(int category) {
        ArrayList<UiController> uiControllers = playersByCategory.get(category);
        if (uiControllers != null && uiControllers.size() > 0) {
            return uiControllers.get(0);
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, or null for an unknown category; removePlayer drops
     * emptied lists, so removal never leaves an empty list here.
     */
    public ArrayList<UiController> getPlayers(int category) {
        return playersByCategory.get(category);
    }

    /**
     * First controller in the category that is an instance of clazz, so subclasses match too; null
     * if none.
     */
    public UiController playerOfClass(int category, Class clazz) {
        ArrayList<UiController> uiControllers = playersByCategory.get(category);
        if (uiControllers != null) {
            for (UiController uiController : uiControllers) {
                if (clazz.isInstance(uiController)) {
                    return uiController;
                }
            }
        }
        return null;
    }

    /**
     * Duplicates are allowed. The put creates the entry for a new category and just stores the
     * same list again for an existing one.
     */
    public void addPlayer(int category, UiController uiController) {
        ArrayList<UiController> uiControllers = playersByCategory.get(category);
        if (uiControllers == null) {
            uiControllers = new ArrayList<UiController>();
        }
        uiControllers.add(uiController);
        playersByCategory.put(category, uiControllers);
    }

    /**
     * Removes only the first equal occurrence and drops the category once its list is empty;
     * returns whether anything was removed.
     */
    public boolean removePlayer(int category, UiController uiController) {
        ArrayList<UiController> uiControllers = playersByCategory.get(category);
        if (uiControllers != null) {
            boolean result = uiControllers.remove(uiController);
            if (uiControllers.size() == 0) {
                playersByCategory.remove(category);
            }
            return result;
        }
        return false;
    }

    /**
     * Reuses the NewRadioPlayer in the radio category after finalizing it, or builds, injects and
     * registers a new one; the new one is then configured the same way.
     */
    public void createNewRadioPlayer(BaseActivity activity, HandlerWrapper handler, CurrentPlayingManager currentPlayingManager) {
        NewRadioPlayer radioPlayer = (NewRadioPlayer) playerOfClass(UiController.Category.RADIO_PLAYER, NewRadioPlayer.class);
        if (radioPlayer == null) {
            radioPlayer = new NewRadioPlayer();
            RoboGuice.injectMembers(context, radioPlayer);
            // The object returned by prepareTestData replaces the new player, so that returned
            // object is what gets registered.
            radioPlayer = (NewRadioPlayer) testingHelper.prepareTestData(6000, radioPlayer, 10);
            addPlayer(UiController.Category.RADIO_PLAYER, radioPlayer);
        } else {
            radioPlayer.finalize();
        }
        // createPodcastAppPlayer passes false for the same player class.
        radioPlayer.setType(true);
        radioPlayer.setActivity(activity);
        radioPlayer.createView(null);
        // The station profile is reached through the activity set above, so setActivity must come
        // first. The playing manager is started only when the station type is 0.
        if (radioPlayer.getActivity().getDataManager().getStationProfile().getStationType() == 0) {
            if (currentPlayingManager != null) currentPlayingManager.start();
        } else {
            radioPlayer.getActivity().getDataManager().getStationProfile().getStationType();
        }
        radioPlayer.setCurrentPlayingManager(currentPlayingManager);
        radioPlayer.setHandler(handler);
        radioPlayer.setupView();
        testingHelper.test(6002, radioPlayer, 10);
        radioPlayer.initialize();
        testingHelper.test(6003, radioPlayer, 10);
        // Runs after initialize, so a muted player starts at a quarter of its maximum volume.
        checkMuteVolume(radioPlayer);
    }

    /**
     * Same lifecycle as createNewRadioPlayer, but in the podcast app category, with a slider
     * layout and without the station-type check.
     */
    public void createPodcastAppPlayer(MainActivity activity, HandlerWrapper handler, SliderMaster layout, CurrentPlayingManager currentPlayingManager) {
        NewRadioPlayer radioPlayer = (NewRadioPlayer) playerOfClass(UiController.Category.PODCAST_APP_PLAYER, NewRadioPlayer.class);
        if (radioPlayer == null) {
            radioPlayer = new NewRadioPlayer();
            RoboGuice.injectMembers(context, radioPlayer);
            radioPlayer = (NewRadioPlayer) testingHelper.prepareTestData(6000, radioPlayer, 25);
            addPlayer(UiController.Category.PODCAST_APP_PLAYER, radioPlayer);
        } else {
            radioPlayer.finalize();
        }
        radioPlayer.setType(false);
        radioPlayer.setActivity(activity);
        radioPlayer.createView(null);

        radioPlayer.setCurrentPlayingManager(currentPlayingManager);
        radioPlayer.setHandler(handler);
        radioPlayer.setSlider(layout);
        radioPlayer.setupView();
        testingHelper.test(6002, radioPlayer, 25);
        radioPlayer.initialize();
        testingHelper.test(6003, radioPlayer, 25);
        checkMuteVolume(radioPlayer);
    }


    /**
     * Looks only in the podcast player category but registers a new instance in the radio, podcast
     * app and podcast player categories. Broadcasts to any of them reach it, and it stays
     * registered in the other categories unless each is removed separately.
     */
    public NotificationPlayer createNotificationPlayer(Context context) {
        NotificationPlayer radioPlayer = (NotificationPlayer) playerOfClass(UiController.Category.PODCAST_PLAYER, NotificationPlayer.class);
        if (radioPlayer == null) {
            radioPlayer = new NotificationPlayer();
            // The context parameter hides the field, so injection uses the caller's context while
            // the player itself gets the application context.
            RoboGuice.injectMembers(context, radioPlayer);
            radioPlayer = (NotificationPlayer) testingHelper.prepareTestData(6000, radioPlayer, 110);
            addPlayer(UiController.Category.RADIO_PLAYER, radioPlayer);
            addPlayer(UiController.Category.PODCAST_APP_PLAYER, radioPlayer);
            addPlayer(UiController.Category.PODCAST_PLAYER, radioPlayer);
        } else {
            radioPlayer.finalize();
        }
        radioPlayer.setContext(context.getApplicationContext());
        radioPlayer.setupView();
        testingHelper.test(6002, radioPlayer, 110);
        radioPlayer.initialize();
        testingHelper.test(6003, radioPlayer, 110);
        return radioPlayer;
    }

    /**
     * Checks if player volume set to 0 set it value to max / 4
     * @param radioPlayer
     */
    private void checkMuteVolume(UiController radioPlayer ) {
        // Integer division: a maximum of 15 gives 3, and a maximum below 4 gives 0, so the volume
        // stays 0.
        if (radioPlayer.getAudioController().getVolume() == 0) {
            int newVolumeValue = radioPlayer.getAudioController().getMaxVolume() / 4;
            radioPlayer.getAudioController().setVolume(newVolumeValue);
        }
    }

    /**
     * podcast must be non-null because its getters are called directly; the view is looked up in
     * the episode activity's layout.
     */
    public PodcastPlayer createPodcastPlayer(EpisodeActivity activity, DownloadItem podcast, boolean disableNextPrevEpisodes) {
        PodcastPlayer podcastPlayer = (PodcastPlayer) playerOfClass(UiController.Category.PODCAST_PLAYER, PodcastPlayer.class);
        if (podcastPlayer == null) {
            podcastPlayer = new PodcastPlayer();
            RoboGuice.injectMembers(context, podcastPlayer);
            podcastPlayer = (PodcastPlayer) testingHelper.prepareTestData(6000, podcastPlayer, 20);
            // Registered under the player's own getCategory but looked up in the podcast player
            // category, so reuse depends on the two matching.
            addPlayer(podcastPlayer.getCategory(), podcastPlayer);
        } else {
            podcastPlayer.finalize();
        }

        View view = activity.findViewById(R.id.episode_player_relative_layout);
        view = testingHelper.prepareTestData(6001, view, 20);

        podcastPlayer.setHandler(activity.getHandlerWrapper());
        podcastPlayer.setView(view);
        podcastPlayer.setPodcast(podcast);
        // Pre-roll settings are copied from the download item once, at creation.
        podcastPlayer.setPrerollUrl(podcast.getPodcastPreRollAudioUrl());
        podcastPlayer.setPreRollAudioVideoState(podcast.getPodcastPreRollAudioVideoState());
        podcastPlayer.setPreRollVideoInterval(podcast.getPodcastPreRollVideoPeriod());
        podcastPlayer.setPreRollVideoParameters(podcast.getAdInterstitialData());
        podcastPlayer.setDisableNextPrevEpisodes(disableNextPrevEpisodes);
        podcastPlayer.setEpisodeActivity(activity);
        podcastPlayer.setupView();
        testingHelper.test(6002, podcastPlayer, 20);

        podcastPlayer.initialize();
        testingHelper.test(6003, podcastPlayer, 20);
        return podcastPlayer;
    }

    /**
     * Unlike the player builders, initialize runs here before setActivity and setupView.
     */
    public MenuController createMainMenu(MainActivity activity, HandlerWrapper handler, NavigationControl navigationControl) {
        MenuController menuController = (MenuController) playerOfClass(UiController.Category.MAIN_MENU, MenuController.class);
        if (menuController == null) {
            menuController = new MenuController();
            RoboGuice.injectMembers(context, menuController);
            menuController = (MenuController) testingHelper.prepareTestData(6000, menuController, 70);
            addPlayer(menuController.getCategory(), menuController);
        } else {
            menuController.finalize();
        }

        View view = activity.findViewById(R.id.mainRoot);
        view = testingHelper.prepareTestData(6001, view, 70);

        menuController.setHandler(handler);
        menuController.setView(view);
        menuController.setNavigationControl(navigationControl);
        menuController.initialize();
        testingHelper.test(6003, menuController, 70);
        menuController.setActivity(activity);
        menuController.setupView();
        testingHelper.test(6002, menuController, 70);
        return menuController;
    }

    /**
     * Builds the share view inside parent, full width and pinned to its bottom, makes parent
     * visible and plays the open_menu animation on it. Null text arguments become empty strings.
     */
    public ShareController createShareMenu(Activity activity, HandlerWrapper handler, ViewGroup parent, int shareType, String trackName,
                                           String logoUrl, String urlForBrowser, String description, String stationName, String episodeName, String podcastName) {
        ShareController shareController = (ShareController) playerOfClass(UiController.Category.SHARE, ShareController.class);
        if (shareController == null) {
            shareController = new ShareController();
            RoboGuice.injectMembers(context, shareController);
            addPlayer(shareController.getCategory(), shareController);
        } else {
            shareController.finalize();
        }


        // The controller creates the view, and parent gets this new child on every call, including
        // when the controller is reused.
        View shareMenu = shareController.createView(parent);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        shareMenu.setLayoutParams(params);
        shareController.setView(shareMenu);
        parent.addView(shareMenu);
        parent.setVisibility(View.VISIBLE);
        shareController.setHandler(handler);
        shareController.setActivity(activity);
        shareController.setLogoUrl(StringUtils.nullAsEmpty(logoUrl));
        shareController.setTrackName(StringUtils.nullAsEmpty(trackName));
        shareController.setEpisodeName(StringUtils.nullAsEmpty(episodeName));
        shareController.setPodcastName(StringUtils.nullAsEmpty(podcastName));
        shareController.setStationName(StringUtils.nullAsEmpty(stationName));
        shareController.setTitleOfShare(StringUtils.nullAsEmpty(description));
        shareController.setType(shareType);
        shareController.setUrlForBrowser(StringUtils.nullAsEmpty(urlForBrowser));
        shareController.initialize();

        shareController.setupView();

        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.open_menu);
        // All three callbacks are empty, so the animation triggers no follow-up work.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        shareMenu.startAnimation(anim);

        return shareController;

    }

    /**
     * Finalizes and unregisters the first share controller; returns true only if one was
     * registered.
     */
    public boolean removeShareMenu() {
        ShareController shareController = (ShareController) playerOfClass(UiController.Category.SHARE, ShareController.class);
        if (shareController != null) {
            shareController.finalize();
            removePlayer(UiController.Category.SHARE, shareController);
            return true;
        }
        return false;
    }


    public UiCalculations getUiCalculations() {
        return uiCalculations;
    }

    /**
     * Delivers to the controllers of one category in registration order; an unknown category does
     * nothing.
     */
    public void receiveMessage(int category, int message, Bundle data) {
        ArrayList<UiController> uiControllers = playersByCategory.get(category);
        if (uiControllers != null) {
            for (UiController uiController : uiControllers ) {
                // The loop walks the live list, so onMessage must not add or remove controllers of
                // this category, or ArrayList iteration throws.
                uiController.onMessage(category, message, data);
            }
        }
    }

    /**
     * A controller registered in several categories, like the notification player, gets the
     * message once per category.
     */
    public void receiveAll(int category, int message, Bundle data) {
        Collection<ArrayList<UiController>> cUiControllers = playersByCategory.values();
        for (ArrayList<UiController> uiControllers : cUiControllers) {
            for (UiController uiController : uiControllers ) {
                uiController.onMessage(category, message, data);
            }
        }
    }

    /**
     * A controller in several categories is finalized once per category. Back-press stacks, styles
     * and fonts are left as they are.
     */
    public void finalization() {
        Collection<ArrayList<UiController>> cUiControllers = playersByCategory.values();
        for (ArrayList<UiController> uiControllers : cUiControllers) {
            for (UiController uiController : uiControllers ) {
                uiController.finalize();
            }
            uiControllers.clear();
        }
        playersByCategory.clear();
    }

    /**
     * Unregisters from the podcast player category only.
     */
    public void removePodcastPlayer(PodcastPlayer podcastPlayer) {
        if (podcastPlayer != null) {
            podcastPlayer.finalize();
            removePlayer(UiController.Category.PODCAST_PLAYER, podcastPlayer);
        }
    }


    /**
     * Same reuse-or-create pattern; setActivity must precede setupView, which looks up views in
     * that activity.
     */
    public VerticalUiShareUiController createVerticalUiShareController(BaseAdActivity activity) {
        VerticalUiShareUiController controller = (VerticalUiShareUiController) playerOfClass(UiController.Category.VERTICAL_UI_SHARE, VerticalUiShareUiController.class);
        if (controller == null) {
            controller = new VerticalUiShareUiController();
            RoboGuice.injectMembers(context, controller);
            addPlayer(controller.getCategory(), controller);
        } else {
            controller.finalize();
        }
        controller.setActivity(activity);
        controller.initialize();
        controller.setupView();
        return controller;
    }


    /**
     * Keys for the styles map. prepareStyles stores a Float under MenuLogoImageScale and Integer
     * colors under the other keys.
     */
    public static class Styles {
        public static final int MenuBackgroundColor = 100;
        public static final int MenuTextColor = 101;
        public static final int MenuLogoImageScale = 1100;


        public static final int NewPlayerBackground = 2000;
        public static final int PlayerCurrentPlayTextColor = 2101;
        public static final int PlayerCurrentPlayTextBackgroundColor = 2102;


    }

    /**
     * Returns defaultColor when the style is missing or not an Integer, for example a Float scale
     * stored under that id.
     */
    public synchronized int asColor(int styleId, int defaultColor) {
        Object o = styles.get(styleId);
        if (o != null && o instanceof Integer) {
            return ((Integer) o).intValue();
        }
        return defaultColor;
    }

    /**
     * Same lookup, with black as the fallback.
     */
    public synchronized int asColor(int styleId) {
        Object o = styles.get(styleId);
        if (o != null && o instanceof Integer) {
            return ((Integer) o).intValue();
        }
        return Color.BLACK  ;
    }

    /**
     * A missing id or a non-Float entry gives 1, so a scale stored as Integer or Double is
     * ignored.
     */
    public synchronized float asScale(int styleId) {
        Object o = styles.get(styleId);
        if (o != null && o instanceof Float) {
            return ((Float) o).floatValue();
        }
        return 1f;
    }

    /**
     * Any object is accepted; each reader decides by runtime type whether to use it.
     */
    public synchronized void putStyle(int styleid, Object value) {
        styles.put(styleid, value);
    }

    public synchronized Object removeStyle(int styleId) {
        return styles.remove(styleId);
    }

    /**
     * Writes all six keys on every call, so a null profile resets them to white and black colors
     * and a scale of 1.
     */
    public void prepareStyles(StationProfile stationProfile) {
        int menuBgColor = Color.WHITE;
        int menuTextColor = Color.BLACK;
        float menuLogoScale = 1f;
        int playerBgColor = Color.WHITE;
        int playerCurrentTextColor = Color.WHITE;
        int playerCurrentTextBgColor = Color.BLACK;

        if (stationProfile != null) {
            menuBgColor = stationProfile.getMenuBgColor();
            menuTextColor = stationProfile.getMenuTextColor();
            menuLogoScale = stationProfile.getMenuLogoScale();
            playerBgColor = stationProfile.getPlayerBgColor();
            playerCurrentTextColor = stationProfile.getPlayerTextColor();
            // When the profile's text background color string is empty, the player background
            // color is used instead.
            playerCurrentTextBgColor = (StringUtils.isEmpty(stationProfile.getPlayerTextBackgroundColorString()))
                    ? playerBgColor : stationProfile.getPlayerTextBackgroundColor();
        }

        putStyle(Styles.MenuBackgroundColor, menuBgColor);
        putStyle(Styles.MenuTextColor, menuTextColor);
        putStyle(Styles.MenuLogoImageScale, menuLogoScale);
        putStyle(Styles.NewPlayerBackground, playerBgColor);
        putStyle(Styles.PlayerCurrentPlayTextColor, playerCurrentTextColor);
        putStyle(Styles.PlayerCurrentPlayTextBackgroundColor, playerCurrentTextBgColor);
    }

    /**
     * Carries a category, action and bundle for a subclass's run method; the fields are set once
     * in the constructor.
     */
    public static abstract class MessageRunnable implements Runnable {
        protected int category;
        protected int action;
        protected Bundle bundle;

        public MessageRunnable(int category, int action, Bundle bundle) {
            this.category = category;
            this.action = action;
            this.bundle = bundle;
        }
    }

}
