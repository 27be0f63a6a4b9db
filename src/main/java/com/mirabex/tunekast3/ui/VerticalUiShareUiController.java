/*
 * Drives sharing from vertical-UI cells to Twitter and to the station's Facebook wall, using a
 * sign-in web view in the hosting activity. A share remembers the cell that started it. The
 * callbacks onStart, onSuccess and onError update that cell's loading state, add or remove this
 * controller on the manager's back-press stack, and clear the cell at the end. setActivity must be
 * called before setupView, which finds the web view and builds the Twitter helper with the
 * activity.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseAdActivity;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.social.FacebookHelper;
import com.mirabex.tunekast3.utils.social.TwitterHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.mirabex.tunekast3.verticalui.VerticalViewShareCell;
import com.mirabex.tunekast3.verticalui.VerticalViewShareWithFacebookCell;
import com.mirabex.tunekast3.verticalui.VerticalViewShareWithTwitterCell;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

public class VerticalUiShareUiController extends UiController  implements TwitterHelper.TweetInterface {

    private BaseAdActivity activity;

    private ViewGroup webViewLayout;

    private WebView webView;

    private TwitterHelper twitterHelper;

    @Inject
    private FacebookHelper facebookHelper;

    @Inject
    private VerticalUiController verticalUiController;

    /**
     * Set by onStart and cleared by onSuccess and onError; tweet ignores requests while it is set,
     * but fbPostToWall does not check it.
     */
    private boolean inWork = false;

    /**
     * Cell of the share in progress; while it is null, back presses return 0 and loading calls do
     * nothing.
     */
    private VerticalViewShareCell currentShareCell;

    @Override
    public int handleBackPressed(Activity activity) {
        if (currentShareCell != null) {
            // The cell decides whether to cancel, and the result is 2 or 3, which the manager
            // decodes with BackPressedResult.
            return currentShareCell.tryToCancel() ? 2 : 3;
        }
        return 0;
    }

    public void setActivity(BaseAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setupView() {
        webViewLayout = (ViewGroup) activity.findViewById(R.id.main_auth_layout);
        webView = (WebView) activity.findViewById(R.id.main_auth_web_view);
        twitterHelper = new TwitterHelper(activity);
    }

    @Override
    public void onStart() {
        inWork = true;
        if (currentShareCell != null) {
            currentShareCell.showLoading(true);
        }
        activity.getUiManager().addControllerToBackPressedStack(activity, this);
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public WebView getStationLoginWebView() {
        return webView;
    }

    @Override
    public HandlerWrapper getHandler() {
        // Read from the activity on every call rather than stored.
        return activity.getHandlerWrapper();
    }

    @Override
    public int getCategory() {
        return UiController.Category.VERTICAL_UI_SHARE;
    }

    @Override
    public void displayLoading(boolean display) {
        if (currentShareCell != null) {
            currentShareCell.showLoading(display);
        }
    }

    @Override
    public void displayWebView(boolean display) {
        // Also restores the full size that displayStationLoginWebView sets to 0 by 0.
        webViewLayout.setVisibility(display ? View.VISIBLE : View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        webView.setLayoutParams(params);
        webView.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError(final String message) {
        LogFactory.get().e(activity.getClass(), "Fail to share with twitter : " + message);
        DialogUtils.showMessageBox(activity, activity.getString(R.string.error_title), message);
        inWork = false;
        displayLoading(false);
        displayWebView(false);
        // Cleared only after the UI reset above, so displayLoading can still reach the cell.
        currentShareCell = null;
        activity.getUiManager().removeControllerFromBackPressedStack(activity, this);
    }

    @Override
    public void onSuccess(String message) {
        LogFactory.get().i(activity.getClass(), "Share message with twitter - success. " + message);
        if (currentShareCell != null) {
            currentShareCell.clearShare();
        }
        inWork = false;
        displayLoading(false);
        displayWebView(false);
        currentShareCell = null;
        activity.getUiManager().removeControllerFromBackPressedStack(activity, this);
    }


    @Override
    public void displayStationLoginWebView(boolean display) {
        // Showing makes the web view visible at zero size while the cell shows loading; hiding
        // restores full size for later use by displayWebView.
        if (display) {
            displayLoading(true);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            params.height = 0;
            params.width = 0;
            webView.setLayoutParams(params);
            webView.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            webView.setLayoutParams(params);
        }
    }


    public void tweet(VerticalViewShareWithTwitterCell cell, String message) {
        // inWork turns true only when onStart runs, so a second tweet sent before that still
        // replaces the cell.
        if (!inWork) {
            currentShareCell = cell;
            twitterHelper.tweet(message, this);
        }
    }

    public void fbPostToWall(VerticalViewShareWithFacebookCell cell, String message) {
        currentShareCell = cell;
        // Calls onStart itself, so loading shows on the cell and the controller joins the
        // back-press stack.
        onStart();
        facebookHelper.postToStationWall(activity, message, new RunnableWithParams<Boolean>() {
            @Override
            public void run() {
                // Any result reports success with an empty message; the Boolean parameter is not
                // read.
                VerticalUiShareUiController.this.onSuccess("");
            }
        });
    }
}
