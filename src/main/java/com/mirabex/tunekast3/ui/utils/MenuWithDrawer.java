/*
 * Drives a drawer menu built from the app's own views rather than a NavigationView. createMenu
 * places the menu frame on the start or end edge, colors the main_menu view, registers with the
 * back-pressed stack and then fills the menu with a header control and a menu items control. Both
 * controls are stored in the controller's control map under fixed ids, 7000 and 7001, and
 * reloadMenuItems uses 7001 to find the items control again. Item taps arrive through one shared
 * click listener that reads the model item from the view's tag. Drawer callbacks report the opened
 * and closed states, while openMenu and closeMenu report the in-between ones.
 */
package com.mirabex.tunekast3.ui.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.controls.MenuHeadControl;
import com.mirabex.tunekast3.ui.controls.MenuItemsControl;

public class MenuWithDrawer extends MenuController.ControllerWithOnClickListener {
    private ViewGroup menuView;
    private MenuImagesDownloader imagesDownloader;
    /**
     * Assigned in createMenu; the open and close methods, animated or not, need it.
     */
    private DrawerLayout layout;
    private boolean isFromLeft;

    public MenuWithDrawer(MenuController menuController, Activity activity, boolean isFromLeft) {
        super(menuController, activity);
        this.isFromLeft = isFromLeft;
    }

    @Override
    public void createMenu() {
        // Gravity on the menu frame's drawer params picks the edge and has to agree with the
        // GravityCompat side used by openMenu and closeMenu.
        DrawerLayout.LayoutParams params =
                (DrawerLayout.LayoutParams) activity.findViewById(R.id.menuFrame).getLayoutParams();
        if (isFromLeft) {
            params.gravity = Gravity.START;
        } else {
            params.gravity = Gravity.END;
        }

        layout = ((DrawerLayout) activity.findViewById(R.id.mainRoot));

        int bgColor = menuController.getUiManager().asColor(100);

        layout.addDrawerListener(getDrawerListener());

        activity.findViewById(R.id.main_menu).setBackgroundDrawable(new ColorDrawable(bgColor));

        menuController.getUiManager().addControllerToBackPressedStack(activity, this.menuController);

        menuController.setAsClose();

        // menuView must be set before fillFromNavigationControl runs, because that method builds
        // both controls inside it.
        menuView = (ViewGroup) activity.findViewById(R.id.main_menu);
        menuController.getUiCalculations().setup(R.id.main_menu, menuView);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) menuView.getLayoutParams();
        // For a right-side drawer the menu content is aligned to the parent's right edge; for the
        // left side the params are left as they are.
        if (!isFromLeft) {
            params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        fillFromNavigationControl();

        // Registers with the back-pressed stack a second time; clearMenu removes both.
        menuController.getUiManager().addControllerToBackPressedStack(activity, this.menuController);
        menuController.setAsClose();
    }

    @Override
    public void fillFromNavigationControl() {
        // The header control is built first, then the footer is hidden, then the items control is
        // built; both controls go into the controls map under their own ids.
        MenuHeadControl menuHeadControl = new MenuHeadControl(menuController, 7000);
        menuHeadControl.initialize();
        menuHeadControl.setupView(menuController.getUiCalculations(), menuView);
        menuController.getControls().put(menuHeadControl.getId(), menuHeadControl);

        View v = menuView.findViewById(R.id.menu_footer);
        v.setVisibility(View.GONE);

        MenuItemsControl control = new MenuItemsControl(menuController, 7001);
        control.initialize();
        control.setupView(menuController.getUiCalculations(), menuView);
        menuController.getControls().put(control.getId(), control);
    }

    @Override
    public void reloadMenuItems() {
        // Finds the items control under 7001, the id fillFromNavigationControl registered it with,
        // so that method must have run first.
        MenuItemsControl control = (MenuItemsControl) menuController.getControls().get(7001);
        control.reload();
    }

    /**
     * Only the opened and closed callbacks change state; slide and drag-state callbacks are
     * ignored.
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

    private View.OnClickListener onMenuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each item view carries its download helper as its tag. A view with no tag is
            // ignored, and otherwise the helper's item is what sendClick receives.
            MenuImagesDownloader.MenuDownloadImageHelper helper = (MenuImagesDownloader.MenuDownloadImageHelper) v.getTag();
            if (helper != null) {
                menuController.sendClick(helper.item);
            }
        }
    };

    @Override
    public View.OnClickListener getOnMenuItemClickListener() {
        return onMenuItemClickListener;
    }

    @Override
    public void clearMenu() {
        // Removes the back-pressed registration made in createMenu.
        menuController.getUiManager().removeControllerFromBackPressedStack(activity, menuController);
    }

    @Override
    public void openMenu() {
        // opening
        menuController.setState(2);
        // Sets the intermediate state before starting the animation; the drawer listener sets the
        // final one.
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
        // Moves without animation and, unlike openMenu, sets no state itself.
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

    @Override
    public void completeSwipe(int state) {

    }

    /**
     * No custom swipe here: the DrawerLayout's own gestures move this drawer, and completeSwipe
     * and updateSwipe stay empty.
     */
    @Override
    public boolean supportCustomSwipe() {
        return false;
    }

    @Override
    public void updateSwipe(float offset) {

    }


}
