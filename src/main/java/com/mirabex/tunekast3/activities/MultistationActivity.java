/*
 * Loads the multistation list for the current station profile and lets the user pick a station,
 * either from one flat list or from up to four tabs (genre, city, near me, by name) chosen from
 * the server's tab names. onCreate restores the profile, wires the buttons and calls loadData.
 * When the data arrives, createAdapters, setupLoadHelper and initialize run in that order, and
 * initialize ends in selectTab, which installs the matching adapter. Every pick, whether made
 * directly in a station list or returned from the genre or city sub-screen, goes through
 * onActivityResult. From there a podcast opens its episode screen, and a station is handed to
 * StationLoaderHelper, whose openMainActivity callback starts or returns to MainActivity. Shared
 * state includes lastRequestId, which discards stale near-me responses, and isMainActivityCalled,
 * which is persisted so MainActivity is reached only once.
 */
package com.mirabex.tunekast3.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.SelectMultistationParameters;
import com.mirabex.tunekast3.utils.StationListAdapter;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

/**
 * Collaborators such as storageDAO, handlerWrapper, mirabexHttpUtils, locationProvider,
 * objectManager, audioServiceController and preferences are not declared here; they come from the
 * superclass chain.
 */
public class MultistationActivity extends BaseAdActivity {

    /**
     * Callback that setupLoadHelper gives to the loader helper; its parameter array holds the
     * StationProfile at index 0 and the SliderMaster at index 1. Only a non-null profile of
     * station type 3 with a non-null slider disposes the controller at position 0 of
     * objectManager.manager() and prepares a replacement audio service controller. In every other
     * case it does nothing.
     */
    private RunnableWithParams<Object[]> onSliderMasterLoaded = new RunnableWithParams<Object[]>() {
        @Override
        public void run() {
            StationProfile stationProfile = ((StationProfile) getParam()[0]);
            SliderMaster masterSlider = ((SliderMaster) getParam()[1]);
            if (stationProfile != null) {
                if (stationProfile.getStationType() == 3) {
                    if (masterSlider != null) {
                        ((AudioServiceController) objectManager.manager().get(0)).dispose();
                        objectManager.prepareAudioServiceController(MultistationActivity.this, 1, false, storageDAO, stationProfile, masterSlider);
                    }
                }
            }
        }
    };


    /**
     * Stays null until loadData's onReady stores it. createAdapters, initialize, the click
     * listeners and onActivityResult all dereference it, so none of them may run before the data
     * has loaded.
     */
    private MultistationMaster multistation;

    @InjectView(R.id.multistation_button_first) private RadioButton buttonTabFirst;
    @InjectView(R.id.multistation_button_left) private RadioButton buttonTabLeft;
    @InjectView(R.id.multistation_button_right) private RadioButton buttonTabRight;
    @InjectView(R.id.multistation_button_last) private RadioButton buttonTabLast;
    @InjectView(R.id.multistation_now) private Button buttonPlay;
    @InjectView(R.id.multistation_back) private Button buttonBack;
    @InjectView(R.id.multistation_listview) private ListView multistationList;
    @InjectView(R.id.header_title_textview) private TextView titleTextView;
    @InjectView(R.id.multistation_header_label) private TextView headerLabel;
    @InjectView(R.id.multistation_switcher_container) private LinearLayout switcherContainer;
    @InjectView(R.id.multistation_indicatior) private RelativeLayout multistationIndicatiorLayout;
    @InjectView(R.id.indicator_image_view) private ImageView indicatorImageView;
    @InjectView(R.id.multistation_layout) private RelativeLayout rootLayout;

    /**
     * The four tab buttons in screen order; a button's position is also its view tag and its index
     * into tabTypes.
     */
    private RadioButton[] tabButtons;
    private ProgressDialog progressDialog;
    /**
     * Starts at INDEX_NOT_SET (-2), so the first selectTab call, with 0 or -1, always differs from
     * it and installs an adapter.
     */
    private int currentTabIndex = Tabs.INDEX_NOT_SET;
    /**
     * Holds one tab type per server tab name, indexed by button position; it is built only in the
     * full-menu branch of initialize.
     */
    private int[] tabTypes;
    /**
     * Built lazily on the first getTabType call.
     */
    private HashMap<String, Integer> tabNamesToIds;
    /**
     * Read from the "is_first" intent extra. It hides the play button, drops podcasts from the
     * lists, and makes runMainActivity start MainActivity instead of returning a result.
     */
    private boolean isFirst = false;
    /**
     * Guards runMainActivity so the first-launch path starts MainActivity only once.
     */
    private boolean isMainStarted = false;
    /**
     * Each tab change that passes selectTab's index check increments this counter. Near-me
     * callbacks compare the id they captured with the current value, so a response that arrives
     * after the user has switched tabs is ignored.
     */
    private AtomicInteger lastRequestId = new AtomicInteger();
    /**
     * Cleared and refilled with the stations from each current near-me response.
     */
    private List<MultistationItem> nearList = new ArrayList<MultistationItem>();
    /**
     * Makes callMainActivity act only once. onSave stores it in preferences and onRestore reads it
     * back, so the rule survives process restoration.
     */
    private boolean isMainActivityCalled;
    private StationProfile stationProfile;

    @Inject @Named("podcasts_playlist") private AtlasCache atlasCache;
    @Inject private Config config;
    @Inject private ImageDecoder imageDecoder;
    @Inject private ImageLoader imageLoader;
    @Inject private TrafficHelper trafficHelper;

    /**
     * setupButtons must run before loadData, because loadData's success path reaches initialize
     * and selectTab, and both use tabButtons.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multistation);

        String lastStationProfileKey = StationLoaderHelper.getLastStationProfileKey(MultistationActivity.this);
        // When no last profile key is stored, the "StationProfile_Master" entry is restored
        // instead.
        String defaultKey = TextUtils.isEmpty(lastStationProfileKey) ? "StationProfile_Master" : lastStationProfileKey;
        stationProfile = (StationProfile) storageDAO.restoreDataFromFilesWithParam(StationProfile.class, defaultKey, false);

        isFirst = getIntent().getBooleanExtra("is_first", false);

        // Both stay hidden until initialize decides which of them the loaded data calls for.
        headerLabel.setVisibility(View.INVISIBLE);
        switcherContainer.setVisibility(View.INVISIBLE);

        setupButtons();

        loadData();
    }


    /**
     * Runs only after the multistation data and the adapters exist. For a full menu it first hides
     * all four tab buttons, then shows one button per server tab name, giving it a left, center or
     * right drawable and the upper-cased name as its text. For example, tabs
     * ["Stations","Genre","Near Me"] give left, center and right buttons and tabTypes [3,0,2].
     * With a single tab, index 0 takes the left drawable because the first branch wins.
     */
    private void initialize() {
        hideLoadingImage();
        GoogleAnalytics.sendScreenName(MultistationActivity.this, multistation.getPageName());

        String pageTitle = multistation.getPageTitle();
        if (TextUtils.isEmpty(pageTitle)) pageTitle = getString(R.string.multistation_header_label);
        titleTextView.setText(pageTitle);

        if (stationProfile.isFullMultistationMenu() && multistation.getTabs() != null) {
            for (int i = 0; i < 4; i++) {
                tabButtons[i].setVisibility(View.GONE);
            }
            tabTypes = new int[multistation.getTabs().length];
            for (int i = 0; i < tabTypes.length && i < multistation.getTabs().length; i++) {
                if (i == 0) {
                    tabButtons[i].setBackgroundResource(R.drawable.left_tab_red_selector);
                    tabButtons[i].setButtonDrawable(R.drawable.left_tab_red_selector);
                } else if (i == multistation.getTabs().length - 1) {
                    tabButtons[i].setBackgroundResource(R.drawable.right_tab_red_selector);
                    tabButtons[i].setButtonDrawable(R.drawable.right_tab_red_selector);
                } else {
                    tabButtons[i].setBackgroundResource(R.drawable.center_tab_red_selector);
                    tabButtons[i].setButtonDrawable(R.drawable.center_tab_red_selector);
                }
                String name = multistation.getTabs()[i];
                tabTypes[i] = getTabType(name);
                tabButtons[i].setVisibility(View.VISIBLE);
                tabButtons[i].setText((name.toUpperCase()));
            }

            headerLabel.setVisibility(View.VISIBLE);
            switcherContainer.setVisibility(View.VISIBLE);
            selectTab(0);
        } else {
            headerLabel.setVisibility(View.VISIBLE);
            switcherContainer.setVisibility(View.GONE);
            // Index -1 is below INDEX_FIRST_TAB, so selectTab keeps the type NO_TABS and installs
            // the flat noFullAdapter.
            selectTab(Tabs.INDEX_TAB_NOT_USED);
        }
    }

    /**
     * One click listener serves all four tabs by reading back the index stored as each button's
     * tag. The first button starts out checked. Play and back both finish with RESULT_BACK; back
     * is always hidden, and play is hidden on a first launch.
     */
    private void setupButtons() {
        tabButtons = new RadioButton[]{buttonTabFirst, buttonTabLeft, buttonTabRight, buttonTabLast};
        View.OnClickListener onTabClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectTab((Integer) v.getTag());
            }
        };
        for (int i = 0; i < tabButtons.length; i++) {
            tabButtons[i].setOnClickListener(onTabClickListener);
            tabButtons[i].setTag(i);
        }
        switchToTab(Tabs.INDEX_FIRST_TAB);

        View.OnClickListener onExitClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(ActivityResults.RESULT_BACK, null);
                finish();
            }
        };
        buttonPlay.setOnClickListener(onExitClickListener);
        buttonBack.setOnClickListener(onExitClickListener);
        buttonBack.setVisibility(View.GONE);
        if (isFirst) buttonPlay.setVisibility(View.GONE);
        else buttonPlay.setVisibility(View.VISIBLE);
    }

    /**
     * Index -1 maps to NO_TABS; any index from 0 up is looked up in tabTypes, so tabTypes must
     * already exist. Selecting the tab that is already current does nothing. Otherwise
     * previousIndex is captured before the change so that near-me failure paths can go back to it,
     * and a new request id is issued. A tab of type UNKNOWN falls into default, which leaves the
     * adapter and currentTabIndex unchanged.
     */
    private void selectTab(int index) {
        int type = Tabs.NO_TABS;

        if (index >= Tabs.INDEX_FIRST_TAB) {
            type = tabTypes[index];
        }
        if (index != currentTabIndex) {
            hideLoadingImage();
            final int previousIndex = currentTabIndex;
            final int requestId = lastRequestId.incrementAndGet();
            switch (type) {
                case Tabs.GENRE: {
                    multistationList.setAdapter(genreAdapter);
                    currentTabIndex = index;
                    switchToTab(index);
                    break;
                }
                case Tabs.CITY: {
                    multistationList.setAdapter(cityAdapter);
                    currentTabIndex = index;
                    switchToTab(index);
                    break;
                }
                // Unlike the other cases, this case starts an asynchronous location and network
                // request, and showLoadingimage inside it shows the spinner again after the
                // hideLoadingImage call above.
                case Tabs.NEAR: {
                    switchToTab(index);
                    multistationList.setAdapter(nearAdapter);
                    switchToNearMeStations(requestId, previousIndex);
                    currentTabIndex = index;
                    break;
                }
                case Tabs.BY_NAME: {
                    multistationList.setAdapter(nameAdapter);
                    currentTabIndex = index;
                    switchToTab(index);
                    break;
                }
                // switchToTab is skipped here because the index is -1, which is not a button
                // position.
                case Tabs.NO_TABS: {
                    multistationList.setAdapter(noFullAdapter);
                    currentTabIndex = index;
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * The buttons are kept exclusive by hand: every other button is unchecked and this one is
     * checked. The index must be between 0 and 3.
     */
    private void switchToTab(final int index) {
        for (int i = 0; i < tabButtons.length; i++) {
            if (i != index) {
                tabButtons[i].setChecked(false);
            }
        }
        tabButtons[index].setChecked(true);
    }

    /**
     * Shows the spinner, then restores or downloads the list for the profile's station list URL. A
     * null result, an error and a timeout all log the problem and show a connection-error box that
     * finishes the activity.
     */
    private void loadData() {
        showLoadingimage();
        StationLoaderHelper.restoreOrLoadMultistations(this, stationProfile.getStationListUrl(), isFirst,
                mirabexHttpUtils, storageDAO, handlerWrapper,
                new DataCallback<MultistationMaster>() {
                    @Override
                    public void onReady(MultistationMaster data) {
                        multistation = data;
                        if (data != null) {
                            // This order matters: initialize ends in selectTab, which installs the
                            // adapters created here, and the loader helper receives the
                            // multistation object.
                            createAdapters();
                            setupLoadHelper();
                            initialize();
                        } else {
                            LogFactory.get().e(MultistationActivity.class, "fail to load multistation, data is null");
                            DialogUtils.showMessageBoxAndFinish(getString(R.string.connection_error), MultistationActivity.this);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        LogFactory.get().e(MultistationActivity.class, "fail to load multistation, error", e);
                        DialogUtils.showMessageBoxAndFinish(getString(R.string.connection_error), MultistationActivity.this);
                    }

                    @Override
                    public void onTimeout(SocketTimeoutException e) {
                        LogFactory.get().e(MultistationActivity.class, "fail to load multistation, timeout", e);
                        DialogUtils.showMessageBoxAndFinish(getString(R.string.connection_error), MultistationActivity.this);
                    }
                });
    }

    /**
     * Asks the server for stations near the location, passing longitude before latitude. A
     * response is applied only if the user has not changed tabs since requestId was issued. A null
     * payload returns to the previous tab without a message. An error or timeout returns to the
     * previous tab and shows a connection error, but only for the current request; it is logged in
     * every case.
     */
    private void loadNearStations(final int requestId, final int previousIndex, final LocationPair location) {
        mirabexHttpUtils.getLocalMultistations(stationProfile.getStationListUrl(), location.getLon(), location.getLat(), handlerWrapper,
                new DataCallback<MultistationMaster>() {
                    @Override
                    public void onReady(MultistationMaster data) {
                        if (requestId == lastRequestId.get()) {

                            if (data != null) {
                                hideLoadingImage();
                                nearList.clear();
                                nearList.addAll(data.getStations());
                                nearAdapter.notifyDataSetChanged();
                            } else {
                                selectTab(previousIndex);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (requestId == lastRequestId.get()) {
                            selectTab(previousIndex);
                            DialogUtils.showMessageBox(MultistationActivity.this, getString(R.string.connection_error));
                        }
                        LogFactory.get().e(MultistationActivity.class, "OnError", e);
                    }

                    @Override
                    public void onTimeout(SocketTimeoutException e) {
                        if (requestId == lastRequestId.get()) {
                            selectTab(previousIndex);
                            DialogUtils.showMessageBox(MultistationActivity.this, getString(R.string.connection_error));
                        }
                        LogFactory.get().e(MultistationActivity.class, "Timeout Exception", e);
                    }
                });
    }

    /**
     * Gets the last known location, using a prompt message that asks for the current location.
     * Result 0 with a location loads the near stations. Result 0 without a location, and result 3,
     * go back to the previous tab and show the location-problem message; the first of these is
     * posted through handlerWrapper. Results 1 and 2 go back silently. Other codes are ignored.
     * None of these branches checks requestId.
     */
    private void switchToNearMeStations(final int requestId, final int previousIndex) {
        showLoadingimage();
        locationProvider.getLastLocation(this,
                null,
                getString(R.string.use_your_current_location_message),
                true,
                new RunnableWithParams<LocationProvider.RequestResult>() {
                    @Override
                    public void run() {
                        switch (getParam().result) {
                            case 0:
                                LocationPair loc = getParam().location;
                                if (loc != null) {
                                    loadNearStations(requestId, previousIndex, loc);
                                } else {
                                    handlerWrapper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            selectTab(previousIndex);
                                            DialogUtils.showMessageBox(MultistationActivity.this, getString(R.string.gps_get_location_problems));
                                        }
                                    });
                                }
                                break;

                            case 1:
                                selectTab(previousIndex);
                                break;
                            case 2:
                                selectTab(previousIndex);
                                break;
                            case 3:
                                selectTab(previousIndex);
                                DialogUtils.showMessageBox(MultistationActivity.this, getString(R.string.gps_get_location_problems));
                                break;
                        }
                    }
                });
    }

    /**
     * Loader-helper callback that posts loadMultiStations onto handlerWrapper instead of running
     * it on the calling thread.
     */
    Runnable continueStartMultistation = new Runnable() {
        @Override
        public void run() {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {

                    loaderHelper.loadMultiStations();

                }
            });

        }
    };

    /**
     * Loader-helper callback that posts a call continuing the load with the helper's current
     * station profile.
     */
    Runnable continueStartMaster = new Runnable() {
        @Override
        public void run() {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    loaderHelper.continueLoadSelectedStationProfile(loaderHelper.getStationProfile());
                }
            });
        }
    };

    /**
     * Loader-helper callback that ends the station load. Unless the activity is closed, it reaches
     * runMainActivity through callAdVideo and callMainActivity, with each step posted through
     * handlerWrapper.
     */
    Runnable openMainActivity = new Runnable() {
        @Override
        public void run() {
            if (!isClosed()) {
                callAdVideo();
            }
        }
    };

    /**
     * Loader-helper callback that switches to the UI thread, dismisses the progress dialog opened
     * by openMainActivity(item) and shows the connection-error toast, at most once per resume.
     */
    Runnable onShowErrorMessage = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    showErrorMessage();
                }
            });
        }
    };

    /**
     * Loader-helper callback for a loaded profile image; it only posts a getStationProfile call
     * and does nothing with the returned value.
     */
    StationLoaderHelper.LoadImageComplete stationProfileImageLoaded = new StationLoaderHelper.LoadImageComplete() {
        @Override
        public void onComplete(Object bitmap, String entityId) {
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    loaderHelper.getStationProfile();
                }
            });
        }
    };

    /**
     * Null until setupLoadHelper runs after the data loads, and set back to null in onDestroy.
     */
    private StationLoaderHelper loaderHelper;

    /**
     * Gives the helper every dependency, a fixed pool of four threads, the loaded multistation
     * object and the six callbacks above. It must run after multistation is set, or the helper
     * receives null.
     */
    public void setupLoadHelper() {

        loaderHelper = new StationLoaderHelper(this, this);
        loaderHelper.setStationProfile(stationProfile);
        loaderHelper.setMirabexHttpUtils(mirabexHttpUtils);
        loaderHelper.setImageLoader(imageLoader);
        loaderHelper.setImageDecoder(imageDecoder);
        loaderHelper.setConfig(config);
        loaderHelper.setContext(this);
        loaderHelper.setStorageDAO(storageDAO);
        loaderHelper.setDataManager(dataManager);
        loaderHelper.setUiManager(uiManager);
        loaderHelper.setAnalyticsHelper(analyticsHelper);
        loaderHelper.setOmnitureHelper(omnitureHelper);
        loaderHelper.setTrafficHelper(trafficHelper);
        loaderHelper.setTestingHelper(testingHelper);
        loaderHelper.setInterstitialController(interstitialController);
        loaderHelper.setAdSyncController(adSyncController);
        loaderHelper.setAdIdProviderHelper(adIdProviderHelper);
        loaderHelper.setExecutor(Executors.newFixedThreadPool(4));
        loaderHelper.setMultistationMaster(multistation);
        loaderHelper.setContinueStartMultistation(continueStartMultistation);
        loaderHelper.setContinueStartMaster(continueStartMaster);
        loaderHelper.setOnSliderMasterLoaded(onSliderMasterLoaded);
        loaderHelper.setOpenMainActivity(openMainActivity);
        loaderHelper.setOnShowErrorMessage(onShowErrorMessage);
        loaderHelper.setStationProfileImageLoaded(stationProfileImageLoaded);


    }

    /**
     * Posts the call to callMainActivity through handlerWrapper.
     */
    private void callAdVideo() {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                callMainActivity();
            }
        });
    }

    /**
     * The flag makes this act only once; a second call is only logged, under the
     * InterstitialController tag. The flag is set before posting, so two quick calls cannot both
     * post runMainActivity.
     */
    private void callMainActivity() {
        if (!isMainActivityCalled) {
            isMainActivityCalled = true;
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    runMainActivity();
                }
            });
        } else {
            LogFactory.get().e(InterstitialController.class, "Multistation: Problem! - Main activity calls twice!!!");
        }
    }

    /**
     * Disposes the audio controller if it has been initialized. On a first launch it starts
     * MainActivity with an explicit class and package, once and only if the activity is not
     * closed, and then finishes. Otherwise it returns result code 600 with an intent whose action
     * is MainActivity's class string, and finishes.
     */
    public void runMainActivity() {
        if (audioServiceController.isInitialized()) audioServiceController.dispose();

        if (isFirst) {
            if (!isMainStarted && !isClosed()) {
                isMainStarted = true;
                Intent mainIntent = new Intent(MainActivity.class.toString());
                mainIntent.setClass(getApplicationContext(), MainActivity.class);
                mainIntent.setPackage(getPackageName());
                startActivity(mainIntent);
                System.gc();
                finish();
            }
        } else {
            Intent intent = new Intent(MainActivity.class.toString());
            setResult(600, intent);
            System.gc();
            finish();
        }
    }

    @Override protected void onResume() {
        // Resetting the flag before anything else lets the connection-error toast appear again
        // after each resume.
        errorMessageShowed = false;
        super.onResume();
        atlasCache.activate();
        // The auto-close timer runs only when this screen was opened from inside the app, not on a
        // first launch.
        if (!isFirst) autoCloseController.startTimer();
        // The current adapter is cast to ArrayAdapter, so any adapter installed on the list must
        // be one. Refreshing it redraws the rows after returning from another screen.
        if (multistationList.getAdapter() != null) ((ArrayAdapter) multistationList.getAdapter()).notifyDataSetChanged();
    }

    @Override protected void onLoad() {
        super.onLoad();
        // A fresh load clears the once-only flag, so a new session can reach MainActivity again.
        isMainActivityCalled = false;
    }

    @Override protected void onSave() {
        super.onSave();
        // Stores the once-only flag under SHARED_MULTISTATION_IS_MAIN_CALLED so that onRestore can
        // read it back.
        preferences.edit().putBoolean("SHARED_MULTISTATION_IS_MAIN_CALLED", isMainActivityCalled).commit();
    }

    @Override protected void onRestore() {
        super.onRestore();
        isMainActivityCalled = preferences.getBoolean("SHARED_MULTISTATION_IS_MAIN_CALLED", false);
        LogFactory.get().e(MultistationActivity.class, "Multistation was restored!");
    }

    private boolean errorMessageShowed;

    /**
     * Posted through handlerWrapper. errorMessageShowed keeps repeated failures from stacking
     * toasts until onResume resets it.
     */
    private void showErrorMessage() {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                if (!errorMessageShowed) {
                    CustomToast.showToast(MultistationActivity.this, R.string.connection_error);
                    errorMessageShowed = true;
                }
            }
        });
    }


    /**
     * The lookup ignores case, and both "stations" and "shows" map to BY_NAME. For example, "Near
     * Me" becomes "near me" and maps to NEAR (2), while "Podcasts" has no entry and returns
     * UNKNOWN (-1).
     */
    private int getTabType(String name) {
        if (tabNamesToIds == null) {
            tabNamesToIds = new HashMap<String, Integer>();
            tabNamesToIds.put("stations".toLowerCase(), Tabs.BY_NAME);
            tabNamesToIds.put("shows".toLowerCase(), Tabs.BY_NAME);
            tabNamesToIds.put("cities".toLowerCase(), Tabs.CITY);
            tabNamesToIds.put("genre".toLowerCase(), Tabs.GENRE);
            tabNamesToIds.put("near me".toLowerCase(), Tabs.NEAR);
        }
        Integer result = tabNamesToIds.get(name.toLowerCase());
        if (result != null) {
            return result;
        }
        return Tabs.UNKNOWN;
    }

    /**
     * Posted through handlerWrapper so it can be called from any thread. The animation start is
     * posted once more onto the image view, so it runs after the view has taken the new animation
     * background.
     */
    private void showLoadingimage() {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                multistationIndicatiorLayout.setVisibility(View.VISIBLE);
                indicatorImageView.setBackgroundResource(R.drawable.activity_indicator_animation);
                final AnimationDrawable manipulation = (AnimationDrawable) indicatorImageView.getBackground();
                indicatorImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        manipulation.start();
                    }
                });
            }
        });
    }

    /**
     * Posted through handlerWrapper like the show call. The null check covers the case where the
     * spinner was never shown and the view has no background yet.
     */
    private void hideLoadingImage() {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable manipulation = (AnimationDrawable) indicatorImageView.getBackground();
                if (manipulation != null) {
                    manipulation.stop();
                }
                multistationIndicatiorLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Which adapters exist depends on the branch in createAdapters: genre, city, name and near
     * adapters for a full menu, and only noFullAdapter otherwise. The others stay null.
     */
    private ListAdapter genreAdapter = null;
    private ListAdapter cityAdapter = null;
    private StationListAdapter nameAdapter = null;
    private StationListAdapter nearAdapter = null;
    private StationListAdapter noFullAdapter = null;

    /**
     * Tests the same condition as initialize, so that selectTab always finds the adapter for the
     * branch initialize takes. The genre and city rows reuse their views through ViewHolder, and
     * each row's holder.message carries its text to the click listener. The near and name lists go
     * through fillStationsAndPodcasts and share nearOnClick.
     */
    private void createAdapters() {
        if (stationProfile.isFullMultistationMenu() && multistation.getTabs() != null) {
            List<String> genres = multistation.getGenres();

            genreAdapter = new ArrayAdapter<String>(this, R.layout.multistation_list_item, genres) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    String message = getItem(position);
                    View v = convertView;
                    ViewHolder holder;
                    if (convertView == null) {
                        holder = new ViewHolder();
                        LayoutInflater vi = (LayoutInflater)MultistationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.multistation_list_item, null);
                        uiManager.setDefaultFontForView(v);
                        VerticalViewAdapter.disableDrawingCaches(v);
                        holder.title = (TextView) v.findViewById(R.id.multistation_item_text);
                        v.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                        v = convertView;
                    }
                    holder.message = message;
                    v.setOnClickListener(genreOnClick);
                    holder.title.setText(message);
                    return v;
                }
            };

            List<String> cities = multistation.getCites();
            cityAdapter = new ArrayAdapter<String>(this, R.layout.multistation_list_item, cities) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    String message = getItem(position);
                    View v = convertView;
                    ViewHolder holder;
                    if (convertView == null) {
                        holder = new ViewHolder();
                        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.multistation_list_item, null);
                        VerticalViewAdapter.disableDrawingCaches(v);
                        uiManager.setDefaultFontForView(v);
                        holder.title = (TextView) v.findViewById(R.id.multistation_item_text);
                        v.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                        v = convertView;
                    }
                    holder.message = message;
                    v.setOnClickListener(cityOnClick);
                    holder.title.setText(message);
                    return v;
                }
            };


            nearAdapter = new StationListAdapter(this, R.layout.select_station_item, fillStationsAndPodcasts(this, nearList, isFirst));
            nearAdapter.setProperties(this, nearOnClick, atlasCache);
            nameAdapter = new StationListAdapter(this, R.layout.select_station_item, fillStationsAndPodcasts(this, multistation.getStations(), isFirst));
            nameAdapter.setProperties(this, nearOnClick, atlasCache);


        } else {
            noFullAdapter = new StationListAdapter(this, R.layout.select_station_item, fillStationsAndPodcasts(this, multistation.getStations(), isFirst));
            noFullAdapter.setProperties(this, nearOnClick, atlasCache);
        }
    }


    /**
     * Opens SelectStationActivity for result, passing the stations of the tapped genre, the
     * is_first flag and the genre name. The pick made there comes back through onActivityResult
     * with REQUEST.
     */
    private View.OnClickListener genreOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder tag = (ViewHolder) v.getTag();
            if (tag != null) {
                if (tag.message != null) {
                    ArrayList<MultistationItem> mmItems = multistation.getStationsByGenre(tag.message);
                    SelectMultistationParameters parameters = new SelectMultistationParameters();
                    parameters.setItems(mmItems);
                    Intent intent = new Intent();
                    intent.putExtra(SelectMultistationParameters.class.getSimpleName(), parameters);
                    intent.putExtra("is_first", isFirst);
                    intent.putExtra("name", tag.message);
                    intent.setClass(MultistationActivity.this, SelectStationActivity.class);
                    startActivityForResult(intent, ActivityResults.REQUEST);
                }
            }
        }
    };

    /**
     * Works like genreOnClick, but passes the stations of the tapped city.
     */
    private View.OnClickListener cityOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder tag = (ViewHolder) v.getTag();
            if (tag != null) {
                if (tag.message != null) {
                    ArrayList<MultistationItem> mmItems = multistation.getStationsByCity(tag.message);
                    SelectMultistationParameters parameters = new SelectMultistationParameters();
                    parameters.setItems(mmItems);
                    Intent intent = new Intent();
                    intent.putExtra(SelectMultistationParameters.class.getSimpleName(), parameters);
                    intent.putExtra("is_first", isFirst);
                    intent.putExtra("name", tag.message);
                    intent.setClass(MultistationActivity.this, SelectStationActivity.class);
                    startActivityForResult(intent, ActivityResults.REQUEST);
                }
            }
        }
    };

    /**
     * Passes the tapped row's station id straight to onActivityResult, as if a sub-screen had
     * returned RESULT_SELECTED, so direct picks and sub-screen picks share one path.
     */
    private View.OnClickListener nearOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StationListAdapter.ViewHolder holder = (StationListAdapter.ViewHolder) v.getTag();
            if (holder != null) {
                Intent intent = new Intent();
                intent.putExtra(ActivityResults.EXTRA_ID, holder.id);
                onActivityResult(ActivityResults.REQUEST, ActivityResults.RESULT_SELECTED, intent);
            }
        }
    };

    /**
     * Stops interstitial polling and shows a modal spinner dialog, which the user cannot cancel,
     * with the station's display name and centered text. The loader helper then loads the station.
     * The dialog is dismissed by onShowErrorMessage or when onPause runs while finishing.
     */
    public void openMainActivity(MultistationItem item) {
        interstitialController.stopPollTimer();
        progressDialog = ProgressDialog.show(this, getString(R.string.load_station_message_header), getString(R.string.load_station_message_label)
                + item.getDisplayStationName());
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        TextView tv = (TextView) progressDialog.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);


        loaderHelper.useSelectedMultiStation(item);

    }

    /**
     * RESULT_NOW returns RESULT_BACK and finishes. For RESULT_SELECTED, a station id equal to the
     * last played one, compared without case, also returns RESULT_BACK. An unknown id is only
     * logged. A podcast opens its episode screen and any other station is loaded; both are posted
     * through handlerWrapper. Other result codes are ignored.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ActivityResults.REQUEST) {
            switch (resultCode) {
                case ActivityResults.RESULT_NOW:
                    setResult(ActivityResults.RESULT_BACK, null);
                    finish();
                    break;
                case ActivityResults.RESULT_SELECTED:
                    if (data != null) {
                        final String stationId = data.getStringExtra(ActivityResults.EXTRA_ID);
                        if (stationId.equalsIgnoreCase(multistation.getLastPlayedStationId())) {
                            setResult(ActivityResults.RESULT_BACK, null);
                            finish();
                        } else {
                            final MultistationItem station = multistation.getStationByStationId(stationId);
                            if (station == null) {
                                LogFactory.get().e(MultistationActivity.class, "Selected station not find, stationId=" + stationId);
                            } else {
                                if (station.isPodcast()) {
                                    handlerWrapper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            openPodastActivity(station);
                                        }
                                    });
                                } else {
                                    handlerWrapper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            openMainActivity(station);
                                        }
                                    });
                                }

                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Passes the podcast's description lines and next-screen URL to PodcastEpisodeActivity, sends
     * an analytics event, then finishes so this screen does not stay behind it.
     */
    private void openPodastActivity(MultistationItem item) {

        Intent intent = new Intent();
        intent.putExtra("isVideo", false);
        intent.putExtra("EXTRA_PODCAST_ADDITONAL_DESCRIPTION", item.get_podcastLine3());
        intent.putExtra("EXTRA_PODCAST_DESCRIPTION", item.get_podcastLine2());
        intent.putExtra("SHARED_NEXT_SCREEN_URL", item.get_podcastNextScreenUrl());
        intent.setClass(MultistationActivity.this, PodcastEpisodeActivity.class);
        intent.setPackage(getPackageName());
        MirabexAppUtils.openActivity(MultistationActivity.this, PodcastEpisodeActivity.class, intent);
        GoogleAnalytics.sendEvent(MultistationActivity.this, "podcasts_android");
        finish();
    }

    @Override protected void onDestroy() {
        if (indicatorImageView != null) {
            // Clearing the background lets go of the spinner animation drawable.
            indicatorImageView.setBackgroundDrawable(null);
        }

        if (loaderHelper != null) {
            // Disposes the helper and sets the field to null, so no later callback works with a
            // disposed helper.
            loaderHelper.dispose();
            loaderHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so the caller receives
        // RESULT_BACK.
        setResult(ActivityResults.RESULT_BACK, null);
        super.onBackPressed();
    }

    @Override protected void onPause() {
        super.onPause();
        // Cancels pending image loads on every pause.
        atlasCache.cancelAll();
        // The dialog is dismissed only when the activity is finishing; a pause while the station
        // is still loading keeps it open.
        if (isFinishing()) {
            if(progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key press resets the auto-close timer.
        autoCloseController.reset();
        return super.dispatchKeyEvent(event);
    }

    // Stations come first; unless this is the first launch, a divider and the podcasts follow.
    public static ArrayList<MultistationItem> fillStationsAndPodcasts(Context context, List<MultistationItem> list, boolean isFirst) {
        ArrayList<MultistationItem> stations = new ArrayList<MultistationItem>();
        ArrayList<MultistationItem> podcasts = new ArrayList<MultistationItem>();
        ArrayList<MultistationItem> result = new ArrayList<MultistationItem>();

        for (MultistationItem multistationItem : list) {
            if (multistationItem.isPodcast()) {
                podcasts.add(multistationItem);
            } else {
                stations.add(multistationItem);
            }
        }

        // For example, [S1, P1, S2] gives [S1, S2, divider, P1], and a list without podcasts gives
        // only the stations, with no divider. On a first launch the result is [S1, S2] and the
        // podcasts are dropped.
        if (!isFirst) {
            result.addAll(stations);
            if (podcasts.size() > 0) {

                // The divider is a plain item with its divider flag set and a localized title as
                // its text.
                MultistationItem mi = new MultistationItem();
                mi.setText1(context.getString(R.string.multistation_list_item_divider_title));
                mi.setDivider(true);
                result.add(mi);

                result.addAll(podcasts);
            }

            stations = result;
        }

        return stations;
    }

    /**
     * Row holder for the genre and city lists; message is the row's text, which the click
     * listeners read back.
     */
    private static class ViewHolder {
        public TextView title;
        public String message;
    }

    /**
     * GENRE through BY_NAME (0 to 3) are the values stored in tabTypes, and NO_TABS (10) marks the
     * flat list. The INDEX constants are values for currentTabIndex. UNKNOWN has the same number
     * as INDEX_TAB_NOT_USED but is a tab type, not an index.
     */
    private static class Tabs {
        public static final int BY_NAME = 3;
        public static final int NEAR = 2;
        public static final int CITY = 1;
        public static final int GENRE = 0;
        public static final int NO_TABS = 10;
        public static final int INDEX_FIRST_TAB = 0;
        public static final int INDEX_NOT_SET = -2;
        public static final int INDEX_TAB_NOT_USED = -1;
        public static final int UNKNOWN = -1;

    }

    /**
     * The request code and the result codes shared with SelectStationActivity and nearOnClick;
     * EXTRA_ID is the extra key that carries the chosen station id.
     */
    public static class ActivityResults {
        public static final int REQUEST = 100;
        public static final String EXTRA_ID = "id";
        public static final int RESULT_SELECTED = 200;
        public static final int RESULT_BACK = 201;
        public static final int RESULT_NOW = 202;
    }

}
