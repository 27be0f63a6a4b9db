/*
 * Builds and drives a side menu on a DrawerLayout's NavigationView. createMenu places the drawer
 * on the start or end edge, colors it, wires the drawer and item listeners, sizes the header,
 * starts the logo load and fills one menu entry per navigation item. Each entry's id is its list
 * index, which is how a tap is mapped back to the model item passed to sendClick. Drawer callbacks
 * report the opened and closed states to the controller, while openMenu and closeMenu report the
 * in-between states before animating. Icons start as a shared default and are replaced by the
 * images downloader through a helper that holds the platform MenuItem.
 */
package com.mirabex.tunekast3.ui.utils;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.calculations.MenuHeaderItemCalculation;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;

public class CommonMainMenuBuilder extends MenuController.Controller {
    /**
     * Chooses the edge for every drawer call: true uses START and false uses END, and createMenu
     * and all open and close methods branch on it.
     */
    private boolean isFromLeft;
    /**
     * Both views are assigned only in createMenu, so the open and close methods and
     * fillFromNavigationControl need createMenu to have run first.
     */
    private DrawerLayout layout;
    private NavigationView navigationView;

    public CommonMainMenuBuilder(MenuController menuController, Activity activity, boolean isFromLeft) {
        super(menuController, activity);
        this.isFromLeft = isFromLeft;
    }

    @Override
    public void createMenu() {
        layout = (DrawerLayout) activity.findViewById(R.id.mainRoot);
        navigationView = (NavigationView) layout.findViewById(R.id.nav_view);

        int shadowColor = menuController.getUiManager().asColor(101);
        int bgColor = menuController.getUiManager().asColor(100);
        float sx = menuController.getUiManager().asScale(1100);

        // Gravity on the NavigationView's DrawerLayout params is what makes it a start or end
        // drawer, and it has to agree with the GravityCompat side used by openMenu and closeMenu.
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) navigationView.getLayoutParams();
        if (isFromLeft) {
            params.gravity = Gravity.START;
        } else {
            params.gravity = Gravity.END;
        }
        navigationView.setLayoutParams(params);

        navigationView.setItemTextAppearance(R.style.MainMenuTextAppearance);
        // Enabled and pressed states map to the same color, so item text keeps one color whether
        // or not it is pressed.
        navigationView.setItemTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{android.R.attr.state_pressed}},
                new int[]{shadowColor, shadowColor}));

        navigationView.setItemBackground(new ColorDrawable(bgColor));
        navigationView.setBackgroundColor(bgColor);
        layout.setBackgroundColor(bgColor);

        // Icons are tinted with the same two-state list as the text.
        navigationView.setItemIconTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{android.R.attr.state_pressed}},
                new int[]{shadowColor, shadowColor}));

        // The listener is attached before any open or close call, so the controller's state
        // follows the drawer when its animations finish.
        layout.addDrawerListener(getDrawerListener());

        // The controller is pushed onto the back-pressed stack and marked closed while the menu is
        // built; clearMenu removes the registration again.
        menuController.getUiManager().addControllerToBackPressedStack(activity, menuController);
        menuController.setAsClose();

        navigationView.setNavigationItemSelectedListener(getNavigationListener());
        // The header calculation is scaled with sx first, then applied to the logo view, and only
        // then is the whole header layout set up. The cast assumes the calculation registered
        // under ui_menu_header_sizes is a MenuHeaderItemCalculation.
        MenuHeaderItemCalculation calculation = (MenuHeaderItemCalculation) menuController.getUiCalculations().getCalculation(R.id.ui_menu_header_sizes);

        View headerLayout = navigationView.getHeaderView(0);
        final ImageView stationImage = (ImageView) headerLayout.findViewById(R.id.menu_station_image);
        calculation.setScale(sx, menuController.getUiCalculations());
        calculation.setupView(stationImage, menuController.getUiCalculations());
        menuController.getUiCalculations().setup(R.id.menu_header, headerLayout);

        // The logo loads asynchronously, and the menu entries are filled without waiting for it.
        StationProfile sp = menuController.getDataManager().getStationProfile();
        setupHeaderImage(sp.getLogoUrl(), sp.getLogoMd5(), stationImage);
        fillFromNavigationControl();
    }

    private NavigationView.OnNavigationItemSelectedListener getNavigationListener() {
        return new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                boolean found = false;
                // Ids were set to list indexes in fillFromNavigationControl, so a bounds check is
                // enough to map a tap back to its item. Example: with 5 navigation items, tapping
                // the entry with id 2 sends getMenuItems().get(2), while an id of 5 or -1 returns
                // false and sends nothing.
                if (id >= 0 && id < menuController.getNavigationControl().getSize()) {
                    found = true;
                    menuController.sendClick((com.mirabex.tunekast3.models.MenuItem) menuController.getNavigationControl().getMenuItems().get(id));
                }
                return found;
            }
        };
    }

    /**
     * Only the opened and closed callbacks act, setting the final states; slide progress and
     * drag-state changes are ignored.
     */
    private DrawerLayout.DrawerListener getDrawerListener() {
        return new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // opened
                menuController.setState(0);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // closed
                menuController.setState(1);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        };
    }

    @Override
    public void clearMenu() {
        // Only undoes the back-pressed registration; the drawer listener and menu entries stay on
        // the views.
        menuController.getUiManager().removeControllerFromBackPressedStack(activity, menuController);
    }

    @Override
    public void openMenu() {
        // opening
        menuController.setState(2);
        // The intermediate state is set before the animated call, and the drawer listener replaces
        // it when the drawer finishes opening.
        if (isFromLeft) {
            layout.openDrawer(GravityCompat.START);
        } else {
            layout.openDrawer(GravityCompat.END);
        }
    }

    @Override
    public void closeMenu() {
        // closing
        menuController.setState(3);
        if (isFromLeft) {
            layout.closeDrawer(GravityCompat.START);
        } else {
            layout.closeDrawer(GravityCompat.END);
        }
    }

    @Override
    public void setMenuOpen() {
        // Jumps to the open position with animation off and, unlike openMenu, sets no state
        // itself.
        if (isFromLeft) {
            layout.openDrawer(GravityCompat.START, false);
        } else {
            layout.openDrawer(GravityCompat.END, false);
        }
    }

    @Override
    public void setMenuClose() {
        if (isFromLeft) {
            layout.closeDrawer(GravityCompat.START, false);
        } else {
            layout.closeDrawer(GravityCompat.END, false);
        }
    }

    private void setupHeaderImage(final String urlSrc, String md5, final ImageView stationImage) {
        // The logo is requested under the fixed key "logo-icon" together with its md5, and the
        // controller's handler is passed along for the callback.
        menuController.getImageLoader().asyncLoadImage(urlSrc, "logo-icon", md5, true,
                new ImageLoader.LoadedCallback() {
                    @Override
                    public void loaded(final ImageLoader.ImageLoaderResult imageLoaderResult) {
                        // A null result only logs, and the header keeps whatever image the view
                        // already shows.
                        if (imageLoaderResult != null) {
                            LogFactory.get().i(MenuController.class, "Logo image loaded");

                            // A bitmap that fails to decode is dropped without a log. The view
                            // update is posted to the controller's handler so it runs on that
                            // handler's thread.
                            final Bitmap bitmap = MirabexAppUtils.loadNonPurgeableBitmap(imageLoaderResult.getRawImage());
                            if (bitmap != null) {
                                menuController.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        stationImage.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        } else {
                            LogFactory.get().i(MenuController.class, "Fail to load Logo image");
                        }
                    }
                }, menuController.getHandler());
    }

    @Override
    public void completeSwipe(int state) {

    }

    @Override
    public void reloadMenuItems() {

    }

    @Override
    public void updateSwipe(float offset) {

    }

    /**
     * Each call appends one entry per navigation item without clearing the menu first, so calling
     * it again adds a second set.
     */
    @Override
    public void fillFromNavigationControl() {
        MenuImagesDownloader helper = menuController.getImagesDownloader();

        for (int i = 0; i < menuController.getNavigationControl().getMenuItems().size(); i++) {
            com.mirabex.tunekast3.models.MenuItem menuItem = (com.mirabex.tunekast3.models.MenuItem) menuController.getNavigationControl().getMenuItems().get(i);

            // Item id and order are both the list index i, which the selection listener relies on
            // to find the model item.
            MenuItem mi = navigationView.getMenu().add(Menu.NONE, i, i, menuItem.getName());
            int counter = helper.getNextCounter();

            MenuImagesDownloadHelper menuHelper = new MenuImagesDownloadHelper(menuItem, counter, mi);

            // Icons are cached by item name. On a miss the default drawable is stored under the
            // name before the download is queued, so a later item with the same name finds that
            // placeholder and queues no request of its own. The entry shows the default until the
            // helper sets the downloaded icon.
            Drawable drawable = helper.getByName(menuItem.getName());
            if (drawable == null) {
                helper.putDrawable(menuItem.getName(), helper.getDefaultDrawable());
                helper.addRequest(menuHelper, menuItem, counter);
                mi.setIcon(helper.getDefaultDrawable());
            } else {
                mi.setIcon(drawable);
            }
        }
    }

    /**
     * Returns false, so this builder has no custom swipe: completeSwipe and updateSwipe stay
     * empty, and the DrawerLayout's own gestures move the drawer.
     */
    @Override
    public boolean supportCustomSwipe() {
        return false;
    }

    /**
     * Adapts the downloader's helper to a NavigationView entry. The object passed as actionView
     * must be a platform MenuItem, because setDrawableToView casts the inherited imageView field
     * back to one.
     */
    private static class MenuImagesDownloadHelper extends
            MenuImagesDownloader.MenuDownloadImageHelper {

        public MenuImagesDownloadHelper(com.mirabex.tunekast3.models.MenuItem item, int counter,
                                        Object actionView) {
            super(item, counter, actionView);
        }

        @Override
        public void setDrawableToView(Drawable d) {
            MenuItem item = (MenuItem) imageView;
            item.setIcon(d);
        }
    }
}
