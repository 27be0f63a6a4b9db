/*
 * Owns the app's main menu. It picks one concrete menu implementation, a nested Controller
 * subclass, from the station profile's menu type, and forwards open, close, swipe and teardown
 * calls to it. setupView builds the image downloader and chooses the controller, using a logging
 * stub when none is chosen. It then creates the menu and filters its items by the user's login
 * status. Controllers report open/close progress through setState, and the queries and the toggle
 * read that shared field, while originalItems keeps the full item lists so the visible ones can be
 * rebuilt when login status changes.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.utils.MenuBroadcastReceiver;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.utils.CommonMainMenuBuilder;
import com.mirabex.tunekast3.ui.utils.MenuImagesDownloader;
import com.mirabex.tunekast3.ui.utils.MenuWithDrawer;
import com.mirabex.tunekast3.ui.utils.OldMenuBuilder;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;

public class MenuController extends UiController {

    public static final String EXTRAS_MENU_ITEM = "com.mirabex.tunekast1717_139.menuItemExtras";
    public static final String ACTION_MENU_ITEM_CLICKED = "com.mirabex.tunekast1717_139.menuItemClicked";
    public static final String EXTRA_SEARCH_TEXT = "com.mirabex.tunekast1717_139.EXTRA_SEARCH_TEXT";
    public static final String EXTRA_APP_REF_NAME = "com.mirabex.tunekast1717_139.EXTRA_APP_REF_NAME";
    public static final String EXTRA_ANALYTIC_EVENT = "com.mirabex.tunekast1717_139.EXTRA_ANALYTIC_EVENT";
    public static final String EXTRA_USE_NAME = "com.mirabex.tunekast1717_139.USE_NAME";

    /**
     * Used by checkAutoCloseTimer: the menu is due to close once this many milliseconds have
     * passed since the swipe-open time.
     */
    public static final long AUTO_CLOSE_DELAY = 10000L; // 10 sec

    /**
     * Three consecutive int constants derived from HEADER, so ITEMS is 7001 and FOOTER is 7002;
     * changing HEADER shifts all three together.
     */
    public static class Controls {
        public static final int HEADER = 7000;
        public static final int ITEMS = HEADER + 1;
        public static final int FOOTER = HEADER + 2;
    }

    /**
     * Values held in the state field; OPENING and CLOSING are transitional and are grouped with
     * OPEN and CLOSE respectively by openCloseMenu and the "OrOpening"/"OrClosing" queries.
     */
    public static class MenuState {
        public static final int OPEN = 0;
        public static final int CLOSE = 1;
        public static final int OPENING = 2;
        public static final int CLOSING = 3;
    }

    private MainActivity activity;

    @Inject
    private UiCalculations uiCalculations;
    @Inject
    private TestingHelper testingHelper;
    @Inject
    private DataManager dataManager;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private ImageDecoder imageDecoder;

    private NavigationControl navigationControl;
    private View menuView;
    private volatile boolean tornDown;
    private View vertialUiAndPlayerView;
    private View mainRoot;
    private View verticalUiAniScrollView;
    private MenuImagesDownloader imagesDownloader;
    /**
     * Starts closed and changes only through setState; the stub controller below calls it from its
     * open and close methods.
     */
    private int state = MenuState.CLOSE;
    private Controller controller;
    /**
     * Full, unfiltered copy of the item lists from the last setNavigationControl call;
     * updateMenuInDependOfGigya rebuilds the lists in navigationControl from it.
     */
    NavigationControl originalItems = new NavigationControl();

    public MenuController() {
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public MainActivity getActivity() {
        return activity;
    }


    @Override
    public void setView(View view) {
        mainRoot = view;
    }

    @Override
    public View getView() {
        return mainRoot;
    }

    /**
     * Order matters: tornDown is reset so a later finalize does its work again, and the image
     * downloader exists before the menu is built. The controller must be set before
     * updateMenuInDependOfGigya, because that method ends by calling reloadMenuItems on it; it
     * also reads navigationControl, so setNavigationControl has to have been called first.
     */
    @Override
    public void setupView() {
        super.setupView();
        tornDown = false;

        imagesDownloader = new MenuImagesDownloader(activity, this);

        controller = createMenuBuilder();
        // A menu type not listed in createMenuBuilder leaves the controller null on first setup,
        // so the stub keeps later forwarded calls from failing on null.
        if (controller == null)
            controller = new ControllerStub(this,activity);

        controller.createMenu();
        updateMenuInDependOfGigya();
    }



    /**
     * Assigns the controller field as well as returning it; for a type with no case, the field
     * keeps whatever value it held before. Example: type 2 gives a CommonMainMenuBuilder built
     * with false, and type 4 gives a MenuWithDrawer built with false.
     */
    private Controller createMenuBuilder() {
        // menu type 3 (drawer) is used when there is no station profile
        int propMenuType = 3;

        StationProfile stationProfile = dataManager.getStationProfile();
        if (stationProfile != null)
            propMenuType = stationProfile.getMenuType();

        switch (propMenuType) {
            case 0:
                controller = new OldMenuBuilder(this,activity);
                break;

            case 1:
                controller = new CommonMainMenuBuilder(this,activity,true);
                break;

            case 2:
                controller = new CommonMainMenuBuilder(this,activity,false);
                break;

            case 3:
                controller = new MenuWithDrawer(this, activity, true);
                break;

            case 4:
                controller = new MenuWithDrawer(this, activity, false);
                break;

            case 10:
                controller = new ControllerStub(this,activity);
                break;
        }
        return controller;
    }

    public void setAsOpen() {
        controller.setMenuOpen();
    }

    public void setAsClose() {
        controller.setMenuClose();
    }

    /**
     * Swipe updates and completion reach the controller only if it reports custom swipe support;
     * the stub reports false, so both are ignored there.
     */
    public void updateSwipe(float val) {
        if (controller.supportCustomSwipe())
            controller.updateSwipe(val);
    }

    public void completeSwipe(int forward) {
        if (controller.supportCustomSwipe())
            controller.completeSwipe(forward);
    }

    public void closeMenu() {
        controller.closeMenu();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void openMenu() {
        controller.openMenu();
    }

    /**
     * Toggles on the current state: an opening menu is closed and a closing menu is reopened. A
     * state value outside MenuState does nothing.
     */
    public void openCloseMenu() {
        if (state == MenuState.OPEN || state == MenuState.OPENING)
            closeMenu();
        else if (state == MenuState.CLOSE || state == MenuState.CLOSING)
            openMenu();
    }

    public boolean isOpen() {
        return state == MenuState.OPEN;
    }

    public boolean isOpenOrOpening() {
        return state == MenuState.OPEN || state == MenuState.OPENING;
    }

    public boolean isClose() {
        return state == MenuState.CLOSE;
    }

    public boolean isCloseOrClosing() {
        return state == MenuState.CLOSE || state == MenuState.CLOSING;
    }


    /**
     * Does nothing if the activity or item is null. The menu is closed before the broadcast goes
     * out, and LocalBroadcastManager delivers the intent only within this app's process. The
     * app-ref-name and analytics extras are added only when present or supported, so receivers
     * must treat them as optional.
     */
    public void sendClick(MenuItem item) {
        if (activity != null && item != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_MENU_ITEM_CLICKED);
            intent.putExtra(EXTRAS_MENU_ITEM, item.getName());
            intent.putExtra("nxt_scrn_url", item.getNextScreenUrl());
            intent.putExtra("nxt_scrn_title", item.getNextScreenTitle());
            intent.putExtra("src_url", item.getSrcUrl());
            intent.putExtra("view_type", item.getViewType());

            if (item.getAppRefName() != null)
                intent.putExtra(EXTRA_APP_REF_NAME, item.getAppRefName());

            if (item.getEventName().supported())
                intent.putExtra(EXTRA_ANALYTIC_EVENT, item.getEventName().getAnalyticsEventName());

            closeMenu();
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    /**
     * Compares wall-clock milliseconds from Calendar against the given open time. Example: opened
     * at 50000 and now 60000 gives 10000, which equals AUTO_CLOSE_DELAY and returns true; now
     * 59999 returns false.
     */
    public boolean checkAutoCloseTimer(long swipeOpenTime) {
        return (Calendar.getInstance().getTimeInMillis() - swipeOpenTime) >= AUTO_CLOSE_DELAY;
    }

    public View getMenuView() {
        return menuView;
    }

    public MenuImagesDownloader getImagesDownloader() {
        return imagesDownloader;
    }

    public DataManager getDataManager() {
        return dataManager;
    }


    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public ImageDecoder getImageDecoder() {
        return imageDecoder;
    }

    public NavigationControl getNavigationControl() {
        return navigationControl;
    }

    public void setNavigationControl(NavigationControl navigationControl) {
        this.navigationControl = navigationControl;
        // originalItems is replaced on each call, so only the latest set of items is kept for
        // later restores in updateMenuInDependOfGigya. The items are
        // added by reference, so later changes to those same objects show in both copies.
        originalItems.getMenuItems().clear();
        originalItems.getMenuItems().addAll(navigationControl.getMenuItems());
        originalItems.getMenuItemsWithoutAd().clear();
        originalItems.getMenuItemsWithoutAd().addAll(navigationControl.getMenuItemsWithoutAd());
    }

    /**
     * Rebuilds result from original rather than filtering result in place, so items dropped on an
     * earlier call come back if their type no longer matches; original itself is not changed.
     */
    private void removeGigyaNotLoginMenuItems(ArrayList<MenuItem> result, ArrayList<MenuItem> original) {
        result.clear();
        for (MenuItem item : original) {
            int type = MenuBroadcastReceiver.extractItemType(item.getName(), item.getAppRefName(), true, 0);

            // item types 27 and 28 are only shown to logged-in users
            switch (type) {
                case 27:
                case 28:
                    break;
                default:
                    result.add(item);
            }
        }
    }

    /**
     * While logged in, both visible lists become full copies of originalItems; otherwise both are
     * rebuilt without the logged-in-only types. Example: originals [A, B of type 27, C] give [A,
     * C] when logged out and [A, B, C] after login. Requires activity and navigationControl to be
     * set, and ends by asking the controller to reload its items.
     */
    public void updateMenuInDependOfGigya() {

        int status = activity.getGigiyHelper().getUserStatusWithoutOfSkipFlag();
        // status 1: user is logged in
        if (status == 1) {
            navigationControl.getMenuItems().clear();
            navigationControl.getMenuItems().addAll(originalItems.getMenuItems());
            navigationControl.getMenuItemsWithoutAd().clear();
            navigationControl.getMenuItemsWithoutAd().addAll(originalItems.getMenuItemsWithoutAd());
        }
        else {
            removeGigyaNotLoginMenuItems(navigationControl.getMenuItems(), originalItems.getMenuItems());
            removeGigyaNotLoginMenuItems(navigationControl.getMenuItemsWithoutAd(), originalItems.getMenuItemsWithoutAd());

        }
        getController().reloadMenuItems();
    }

    /**
     * Returns the first item in the currently visible list whose base menu position matches,
     * ignoring case, or null for an empty position, no navigation control or no match. Because it
     * searches the filtered list, a logged-in-only item is not found while logged out.
     */
    public MenuItem getMenuItemWithPosition(String position) {
        if (!TextUtils.isEmpty(position) && navigationControl != null) {
            for (MenuItem item : navigationControl.getMenuItems()) {
                if (position.equalsIgnoreCase(item.getBaseMenuPosition()))
                    return item;
            }
        }
        return null;
    }

    /**
     * Returns 3 after closing an open or opening menu when the activity is a MainActivity, and 1
     * in every other case; the caller decides what each value means.
     */
    @Override
    public int handleBackPressed(Activity activity) {
        int result = 1;
        if (activity instanceof MainActivity && isOpenOrOpening()) {
            closeMenu();
            result = 3;
        }
        return result;
    }

    /**
     * The tornDown flag makes a repeated call return early until setupView clears it again, so the
     * controller's clearMenu runs once per setup when calls come one after another.
     */
    @Override
    public void finalize() {
        if (tornDown) {
            return;
        }
        tornDown = true;
        super.finalize();
        controller.clearMenu();
    }

    public Controller getController() {
        return controller;
    }

    @Override
    public int getCategory() {
        return UiController.Category.MAIN_MENU;
    }

    /**
     * Fallback controller that logs a warning on every call. It has no menu to animate, so open
     * and close set the final state directly, and it reports no custom swipe support.
     */
    private static class ControllerStub extends Controller {

        public ControllerStub(MenuController menuController,Activity activity) {
            super(menuController,activity);
        }

        private void log() {
            LogFactory.get().w("This is stub!");
        }

        @SuppressWarnings("WeakerAccess")
        @Override
        public void createMenu() {
            log();
            fillFromNavigationControl();
        }

        @Override
        public void reloadMenuItems() {
            log();
        }

        @Override
        public void fillFromNavigationControl() {
            log();
        }

        @Override
        public void clearMenu() {
            log();
        }

        @Override
        public void openMenu() {
            log();
            menuController.setState(MenuState.OPEN);
        }

        @Override
        public void closeMenu() {
            log();
            menuController.setState(MenuState.CLOSE);
        }

        @Override
        public void setMenuOpen() {
            log();
            menuController.setState(MenuState.OPEN);
        }

        @Override
        public void setMenuClose() {
            log();
            menuController.setState(MenuState.CLOSE);
        }

        @Override
        public boolean supportCustomSwipe() {
            log();
            return false;
        };

        @Override
        public void updateSwipe(float val) {
            log();
        }

        @Override
        public void completeSwipe(int forward) {
            log();
        }
    }

    /**
     * Contract each menu implementation fulfils. It reaches shared data through menuController, so
     * getNavigationControl always returns the controller's current, possibly filtered, navigation
     * control.
     */
    public static abstract class Controller {
        protected MenuController menuController;
        protected Activity activity;
        protected View container;

        public Controller(MenuController menuController,Activity activity) {
            this.menuController = menuController;
            this.activity = activity;
        }

        public NavigationControl getNavigationControl() {
            return menuController.getNavigationControl();
        }

        abstract public void createMenu();

        abstract public void reloadMenuItems();

        abstract public void fillFromNavigationControl();

        abstract public void clearMenu();

        abstract public void openMenu();

        abstract public void closeMenu();

        abstract public void setMenuOpen();

        abstract public void setMenuClose();

        abstract public boolean supportCustomSwipe();

        abstract public void updateSwipe(float val);

        abstract public void completeSwipe(int forward);
    }

    /**
     * Menu implementations that also hand out a listener for menu item clicks.
     */
    @SuppressWarnings("WeakerAccess")
    public static abstract class ControllerWithOnClickListener extends Controller {

        public ControllerWithOnClickListener(MenuController menuController,Activity activity) {
            super(menuController,activity);
        }

        abstract public View.OnClickListener getOnMenuItemClickListener();
    }


}
