/*
 * Shows a share menu over a parent RelativeLayout and sends the current station, track or podcast
 * episode by email, Facebook or Twitter. A caller sets the content through the setters and
 * setActivity, then createView inflates the menu and setupView wires the buttons, disables the
 * MainActivity touch listener and registers the controller for back presses. Each share button
 * handler reads the fields at click time, reports the share to omnitureHelper and asks uiManager
 * to remove the menu; for Twitter without a session, the removal waits until authorization ends.
 * finalize unregisters from the back stack and, on the handler thread, animates the menu out,
 * detaches it and restores the saved touch listener.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.utils.ColorChanger;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.social.FacebookHelper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

public class ShareController extends UiController {

    public static final String URL_FOR_SHARE = "share url";
    public static final String TYPE_TITLE_OF_SHARE = "Title of share";
    public static final String STATION_NAME_PARAMETER = "station_name_parameter";
    public static final String TRACK_NAME_PARAMETER = "track_name_parameter";
    public static final String NEED_OPEN_BROWSER_BUTTON = "need open browser button";
    public static final String TYPE_OF_SUBJECT = "Subject for email";
    public static final String IS_PODCAST = "is_podcast";
    public static final String LOGO_URL = "logo_url";
    /**
     * Only TYPE_PODCAST is tested by the click handlers; any other type, including TYPE_STATION,
     * TYPE_SONG or the default 0, takes the track-name branch.
     */
    public static final int TYPE_STATION = 1;
    public static final int TYPE_PODCAST = 2;
    public static final int TYPE_SONG = 3;
    /**
     * Tweet texts longer than this are shortened in the Twitter handler; see the worked example
     * there.
     */
    private static final int MAX_TWEET_LEN = 139;
    /**
     * MainActivity's touch listener, saved by setupActivity while the menu is open and put back
     * when the close animation ends.
     */
    private MainActivity.MotionEventListener savedTouchListener = null;
    /**
     * Set by finalize so that repeated calls tear down only once; setupView clears it so that a
     * reopened menu can be torn down again.
     */
    private volatile boolean tornDown;
    /**
     * Shared by the menu background and the Cancel button, so a tap on either closes the menu.
     */
    private View.OnClickListener onClosePressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            uiManager.removeShareMenu();
        }
    };
    private Context context;
    private RelativeLayout parentLayout;
    private RelativeLayout menuLayout;
    private String titleOfShare;
    private String urlForBrowser;
    private TextView shareTitle;
    private TextView shareCancelButton;
    private TextView shareFacebookButton;
    private TextView shareEmailButton;
    private TextView shareTwitterButton;
    /**
     * True from setupView until the runnable posted by finalize runs; handleBackPressed uses it to
     * decide whether a back press is consumed.
     */
    private boolean open = false;
    private Activity activity;
    private int type;
    private String podcastName;
    private String episodeName;
    private String stationName;
    private String trackName;
    private String logoUrl;

    @Inject
    private OmnitureHelper omnitureHelper;

    @Inject
    private FacebookHelper facebookHelper;

    @Inject
    private Config config;

    private TwitterAuthClient twitterAuthClient;

    /**
     * These setters only store values, and the click handlers read them when a button is pressed,
     * so values changed after setupView still take effect.
     */
    public void setUrlForBrowser(String urlForBrowser) {
        this.urlForBrowser = urlForBrowser;
    }

    public void setTitleOfShare(String titleOfShare) {
        this.titleOfShare = titleOfShare;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    public void setPodcastName(String podcastName) {
        this.podcastName = podcastName;
    }

    public void setEpisodeName(String episodeName) {
        this.episodeName = episodeName;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    /**
     * Keeps parent as parentLayout, which finalize later removes the menu from and hides; parent
     * must be a RelativeLayout or the cast throws ClassCastException. The menu is inflated without
     * a root, so the caller attaches the returned view, and context taken from parent is used by
     * every click handler.
     */
    @Override
    public View createView(View parent) {
        parentLayout = (RelativeLayout) parent;
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        menuLayout = (RelativeLayout) inflater.inflate(R.layout.share_code_main, null);
        uiManager.setDefaultFontForView(menuLayout);
        context = parent.getContext();
        return menuLayout;
    }

    /**
     * Resets open before the base initialization so that isOpen reports false until setupView
     * runs.
     */
    @Override
    public void initialize() {
        open = false;
        super.initialize();
    }

    /**
     * Must follow createView, since it looks up children of menuLayout and uses context;
     * setActivity should come first as well, because setupActivity and the back-stack registration
     * use activity.
     */
    @Override
    public void setupView() {
        super.setupView();
        menuLayout.setOnClickListener(onClosePressed);
        open = true;
        tornDown = false;

        setupActivity();

        // setupFacebook must run before the backgrounds below are set, since it assigns
        // shareFacebookButton.
        setupEmail();

        setupFacebook();

        setupTwitter();

        shareTitle = (TextView) menuLayout.findViewById(R.id.shareTitle);
        shareCancelButton = (TextView) menuLayout.findViewById(R.id.Cancel);
        shareCancelButton.setOnClickListener(onClosePressed);

        // One radius and one colour serve all three backgrounds; only the four boolean flags
        // passed to buildRoundedDrawable differ per view.
        float share_corner_radius = uiCalculations.dimen(R.dimen.n_vertical_cell_image_radius);
        shareTitle.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(context,
                share_corner_radius,
                context.getResources()
                        .getColor(R.color.share_item_background), true, true, false, false));
        shareFacebookButton.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(context,
                share_corner_radius,
                context.getResources()
                        .getColor(R.color.share_item_background), false, false, true, true));
        shareCancelButton.setBackgroundDrawable(ColorChanger.buildRoundedDrawable(context,
                share_corner_radius,
                context.getResources()
                        .getColor(R.color.share_item_background), true, true, true, true));

        // finalize removes this entry itself, which is why handleBackPressed reports that the
        // stack need not drop it.
        uiManager.addControllerToBackPressedStack(activity, this);
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Does nothing unless activity is a MainActivity; in that case touches stay enabled and
     * finalize has nothing to restore.
     */
    private void setupActivity() {
        if (activity != null && activity instanceof MainActivity) {
            MainActivity main = (MainActivity) activity;
            //disable touch events for activity
            savedTouchListener = main.getActiveTouchListener();
            main.setActiveTouchListener(null);
        }
    }

    /**
     * Builds an ACTION_SEND intent and opens a chooser. A podcast subject uses stationName and its
     * body reuses the podcast Twitter message; any other type uses trackName for the subject and
     * formats the email content string with urlForBrowser alone.
     */
    private void setupEmail() {
        shareEmailButton = (TextView) menuLayout.findViewById(R.id.Email);
        shareEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent Email = new Intent(android.content.Intent.ACTION_SEND);
                Email.setType("plain/text");
                Email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});

                String subject;
                if (type == TYPE_PODCAST) {
                    subject =
                        context.getString(R.string.podcast_email_share_subject_message, stationName);
                } else {
                    subject =
                        context.getString(R.string.email_share_subject_message, trackName);
                }
                Email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

                String body = type == TYPE_PODCAST ? context.getString(R.string.podcast_twitter_share_message,
                        podcastName, episodeName, stationName, urlForBrowser) :
                        context.getString(R.string.email_share_content_message,
                        urlForBrowser);
                Email.putExtra(android.content.Intent.EXTRA_TEXT, body);
                // The share is counted and the menu removed as soon as the chooser starts, whether
                // or not an email is then sent.
                context.startActivity(Intent.createChooser(Email, "Send mail..."));
                omnitureHelper.onShared(context);
                uiManager.removeShareMenu();
            }
        });
    }

    /**
     * Must be forwarded from the host activity so that a Twitter login started by the Twitter
     * button can deliver its result; before the first share without a session, twitterAuthClient
     * is null and nothing happens.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (twitterAuthClient != null) {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setupTwitter() {

        shareTwitterButton = (TextView) menuLayout.findViewById(R.id.Twitter);
        shareTwitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String tweetTextMessage;
                if (type == TYPE_PODCAST) {
                    tweetTextMessage =
                        context.getString(R.string.podcast_twitter_share_message,
                            podcastName, episodeName, stationName, urlForBrowser);
                } else {
                    tweetTextMessage = context.getString(R.string.twitter_share_message, trackName,
                        urlForBrowser);
                }
                tweetTextMessage = tweetTextMessage.trim();

                // Too long: the text is rebuilt with an empty string in place of urlForBrowser,
                // and if it is still over 139 characters, the first 135 are kept, trimmed and
                // followed by three dots. For a 200-character message without its URL this gives
                // 135 + 3 = 138 characters, fewer if the cut ends in spaces.
                if (tweetTextMessage.length() > MAX_TWEET_LEN) {
                    if (type == TYPE_PODCAST) {
                        tweetTextMessage =
                            context.getString(R.string.podcast_twitter_share_message,
                                podcastName, episodeName, stationName, "");
                    } else {
                        tweetTextMessage = context.getString(R.string.twitter_share_message, trackName,
                                "");
                    }
                    tweetTextMessage = tweetTextMessage.trim();
                    if (tweetTextMessage.length() > MAX_TWEET_LEN) {
                        tweetTextMessage = tweetTextMessage
                                .substring(0, MAX_TWEET_LEN - 4)
                                .trim()
                                .concat("...");
                    }
                }

                // With no active Twitter session, the client is created once and then reused, so
                // that onActivityResult can reach it.
                TwitterSession session = (TwitterSession) TwitterCore.getInstance()
                        .getSessionManager()
                        .getActiveSession();
                if (session == null) {
                    if (twitterAuthClient == null) {
                        twitterAuthClient = new TwitterAuthClient();
                    }
                    // Any authorization still in progress is cancelled before a new one starts.
                    twitterAuthClient.cancelAuthorize();
                    // Copied into a final local because tweetTextMessage is reassigned and cannot
                    // be captured by the callback.
                    final String text = tweetTextMessage;
                    // context is cast to Activity here, so this path needs the parent view's
                    // context to be an Activity.
                    twitterAuthClient.authorize((Activity) context, new Callback<TwitterSession>() {
                        @Override
                        public void success(Result<TwitterSession> twitterSessionResult) {
                            Intent intent = new ComposerActivity
                                    .Builder(context)
                                    .session(twitterSessionResult.data)
                                    .text(text)
                                    .createIntent();
                            context.startActivity(intent);
                            uiManager.removeShareMenu();
                        }

                        @Override
                        public void failure(TwitterException e) {
                            // The error is logged and the menu is still removed.
                            LogFactory.get().e(ShareController.class, "Fail to authorize in twitter",
                                    e);
                            uiManager.removeShareMenu();
                        }
                    });
                } else {
                    Intent intent = new ComposerActivity
                            .Builder(context)
                            .session(session)
                            .text(tweetTextMessage)
                            .createIntent();

                    context.startActivity(intent);
                    uiManager.removeShareMenu();
                }
                // Runs right after the composer starts or authorization begins, so a share is
                // reported even if login later fails or no tweet is sent.
                omnitureHelper.onShared(context);
            }
        });
    }

    /**
     * Shares urlForBrowser as the link, with a subject and content chosen by type and a logo image
     * URL.
     */
    private void setupFacebook() {
        shareFacebookButton = (TextView) menuLayout.findViewById(R.id.Facebook);
        shareFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = urlForBrowser;

                // An empty logoUrl is replaced by the configured defaultLogoUrl and kept in the
                // field, so later clicks skip the lookup; if that is empty too, only an error is
                // logged and the share goes ahead.
                if (StringUtils.isEmpty(logoUrl)) {
                    logoUrl = config.getProperty("defaultLogoUrl");
                }
                if (StringUtils.isEmpty(logoUrl)) {
                    LogFactory.get().e(ShareController.class, "defaultLogoUrl is missing!");
                }

                String subject;
                if (type == TYPE_PODCAST) {
                    subject = context.getString(R.string.podcast_fb_share_subject_message, stationName);
                } else {
                    subject = context.getString(R.string.fb_share_subject_message, trackName);
                }

                String content;
                if (type == TYPE_PODCAST) {
                    content = context.getString(R.string.podcast_fb_share_content_message,
                            podcastName, episodeName, stationName, "");
                } else {
                    content = context.getString(R.string.fb_share_content_message, trackName, "");
                }

                facebookHelper.shareLink(activity,  link, subject, content,
                        logoUrl);
                omnitureHelper.onShared(context);
                uiManager.removeShareMenu();
            }
        });
    }

    /**
     * Runs its body at most once per opening. super.finalize clears listeners and controls, and
     * the back-stack entry is removed at once, while the view changes are posted to handler so
     * that they run on its thread.
     */
    @Override
    public void finalize() {
        if (tornDown) {
            return;
        }
        tornDown = true;
        super.finalize();
        uiManager.removeControllerFromBackPressedStack(activity, this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // open turns false only when this runnable runs, so a back press before then is
                // still treated as handled.
                open = false;
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.close_menu);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal waits for the close animation to end so that the menu stays
                        // visible while it plays.
                        parentLayout.removeView(menuLayout);
                        parentLayout.setVisibility(View.GONE);
                        // restore touch events for activity
                        if (activity != null && activity instanceof MainActivity) {
                            ((MainActivity) activity).setActiveTouchListener(savedTouchListener);
                        }
                    }
                });
                menuLayout.startAnimation(animation);
            }
        });
    }

    /**
     * Returns 3, HANDLED_NOT_REMOVE, while open, leaving removal of the back-stack entry to
     * finalize; otherwise returns 1, NOT_HANDLED_NOT_REMOVE.
     */
    @Override
    public int handleBackPressed(Activity activity) {
        if (isOpen()) {
            uiManager.removeShareMenu();
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * Must be set before setupView; the touch listener, the back stack, the close animation and
     * the Facebook share all use it.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCategory() {
        return Category.SHARE;
    }

}
