/*
 * Queues banner ad requests, loads them one at a time through the selected ad library, and builds
 * banner views, wrappers and listeners for that library. createAdBannerRequest builds a request
 * and addRequest appends it to the shared list, then hands the shared runnable to a single-thread
 * executor. That runnable posts the load to the request's activity, blocks on the request's
 * semaphore until a listener wrapper reports load or failure, and then removes the head of the
 * list. The list is guarded by this object's lock, and onPause releases every pending semaphore
 * and empties it. adLibType is read from config in initialize, and the testing helper may rewrite
 * it before each dispatch.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseAdActivity;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.Config;
import com.axhive.logging.LogFactory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

@Singleton
public class AdBannerRequestController {
    @Inject
    private Config config;
    @Inject
    private TestingHelper testingHelper;
    private AdLoggerHelper logger;
    /**
     * A static counter used only through getRequestId, which runs under the controller lock in
     * addRequest, so ids are handed out as 1, 2, 3 and so on.
     */
    private static int requestId;
    /**
     * Selects the ad library for every branch below: 2 uses AdMarvel and 3 uses DoubleClick. 255
     * passes the work to the testing helper, and any other value only logs an error. It stays 2
     * until initialize reads config.
     */
    private int adLibType = 2;
    /**
     * The executor task. Each addRequest submits it once, and each run handles at most the head of
     * the list. Three additions therefore give three runs that take the requests in order, and a
     * run that finds the list empty only logs.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            log("run");
            AdBannerRequest localRequest = null;
            // The head is read under the lock but left in the list while it loads. This is why
            // addRequest's duplicate scan starts at index 1.
            synchronized (AdBannerRequestController.this) {
                if (requests.size() > 0) {
                    localRequest = requests.get(0);
                }

            }
            if (localRequest != null) {
                log("have request");
                if (localRequest != null && localRequest.getActivity() != null) {
                    final AdBannerRequest localRequestFinal = localRequest;
                    // The view calls are handed to the activity through addAdRequest instead of
                    // running on this executor thread. This thread only waits for the outcome.
                    localRequest.getActivity().addAdRequest(new Runnable() {
                        @Override
                        public void run() {
                            // The testing helper may change adLibType here. The cast below must
                            // match the request's real class: an AdMarvelBannerRequest dispatched
                            // while adLibType is 3 throws ClassCastException.
                            adLibType = testingHelper.prepareTestData(20008,adLibType,AdBannerRequestController.this,localRequestFinal).intValue();
                            if (adLibType == 2) {
                                createAdMarvelRequest((AdMarvelBannerRequest) localRequestFinal);
                            } else if (adLibType == 3) {
                                createDoubleClickRequest((DoubleClickBannerRequest) localRequestFinal);
                            } else if (adLibType == 255) {
                                testingHelper.test(20009, adLibType, AdBannerRequestController.this,localRequestFinal);
                            }else{
                                logger.e("RequestController: fail to create adRequest, unknown libType = "+adLibType+" localRequest : "+ localRequestFinal.toString());
                            }

                        }
                    });
                    try {
                        // wait until the ad listener reports load or failure
                        log("acquire");
                        // Blocks until one release arrives. It can come from a listener wrapper,
                        // from the busy-view branch of createDoubleClickRequest, or from onPause.
                        // Later requests start only after this returns.
                        localRequest.getSemaphore().acquire();
                        log("acquire-complete");
                    } catch (InterruptedException e) {
                        // After an interrupt the run still goes on to remove the head, as it does
                        // after a normal release.
                        log_e("RequestControllerListener: Interrrupted. ", e);
                    }
                    synchronized (AdBannerRequestController.this) {
                        // Removes index 0, not the local reference. The size check covers a list
                        // already emptied by onPause during the wait.
                        if (requests.size() > 0) {
                            requests.remove(0);
                        }
                    }

                }
            } else {
                log("no more requests");
            }
        }

    };
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private ArrayList<AdBannerRequest> requests = new ArrayList<AdBannerRequest>();

    @Inject
    public AdBannerRequestController() {
        logger = new AdLoggerHelper(AdBannerRequestController.class);
    }

    public void initialize() {
        setAdLibraryFromConfig();
    }

    /**
     * A property of "dfp" in any letter case gives 3 and "admarvel" gives 2. A missing, empty or
     * unrecognised value leaves the default of 2.
     */
    private void setAdLibraryFromConfig() {
        String adLibProperty = config.getProperty("adLibrary");
        adLibType = 2;
        if (!TextUtils.isEmpty(adLibProperty)) {
            if (adLibProperty.equalsIgnoreCase("dfp")) {
                adLibType = 3;
            } else if (adLibProperty.equalsIgnoreCase("admarvel")) {
                adLibType = 2;
            }
        }
    }

    /**
     * Releasing each semaphore lets a run blocked in acquire continue. Clearing the list
     * afterwards means any executor runs still queued find nothing and log "no more requests".
     */
    public void onPause() {
        log("Pause");
        synchronized (this) {
            for (AdBannerRequest a : requests) {
                log("Clear request: "+a);
                if (a.getSemaphore() != null) {
                    a.getSemaphore().release();
                }
            }
            requests.clear();
        }

    }

    /**
     * Pre-increments the shared counter, so the first call returns 1. It takes no lock of its own
     * and relies on its caller holding the controller lock.
     */
    private int getRequestId() {
        requestId++;
        return requestId;
    }

    /**
     * listener and adView must match the chosen library, otherwise the casts throw. For 2 they are
     * an AdMarvelViewListener and an AdMarvelView, for 3 an AdListener and a PublisherAdView. For
     * 255 the testing helper builds the request. A null request or an unknown type adds nothing to
     * the queue.
     */
    public void createAdBannerRequest(String tag, WithInterstitialRequest activity, View adView, Object listener, AdRequestProperties adRequestProperties) {
        adLibType = testingHelper.prepareTestData(20000,adLibType,this, tag, activity, adView, listener, adRequestProperties).intValue() ;
        AdBannerRequest request = null;
        if (adLibType == 2) {
            request = createAdMarvelBannerRequest(tag, activity, adRequestProperties, (AdMarvelView.AdMarvelViewListener) listener, (AdMarvelView) adView);
        } else if (adLibType == 3) {
            request = createDoubleClickBannerRequest(tag, activity, adRequestProperties, (AdListener) listener, (PublisherAdView) adView);
        } else if (adLibType == 255) {
            LogFactory.i("Create test interstitial (maybe)");
            request = testingHelper.prepareTestData(20001,null, adLibType,this,tag, activity, adView,listener,adRequestProperties);
        } else{
            LogFactory.get().e("Fail to create Banner request, unknown lib type = "+adLibType+", tag : "+tag);
        }

        if (request != null) {
            addRequest(request);
        }
    }

    public AdBannerRequest createDoubleClickBannerRequest(String tag, WithInterstitialRequest activity, AdRequestProperties adRequestProperties, AdListener listener, PublisherAdView adView) {
        // Passes the site id and no partner id, while the AdMarvel variant below passes both.
        return new DoubleClickBannerRequest(tag, adRequestProperties.getParsedAdParameters(), adRequestProperties.getSiteId(), activity, listener, adView);
    }

    public AdBannerRequest createAdMarvelBannerRequest(String tag, WithInterstitialRequest activity, AdRequestProperties adRequestProperties, AdMarvelView.AdMarvelViewListener listener, AdMarvelView adView) {
        return new AdMarvelBannerRequest(tag, adRequestProperties.getParsedAdParameters(), adRequestProperties.getPartnerId(), adRequestProperties.getSiteId(), activity, listener, adView);
    }

    private void addRequest(AdBannerRequest request) {
        synchronized (this) {
            // A fresh semaphore with zero permits makes the runnable's acquire wait for exactly
            // one release tied to this request.
            request.setSemaphore(new Semaphore(0));
            request.setId(getRequestId());
            ArrayList<AdBannerRequest> deletedRequests = new ArrayList<AdBannerRequest>();
            // index 0 is the request currently being processed
            for (int i = 1; i < requests.size(); i++) {
                if (requests.get(i).isSameAdBanner(request))
                    deletedRequests.add(requests.get(i));
            }
            for (AdBannerRequest del : deletedRequests)
                requests.remove(del);
            // New requests go to the tail, so loads run in the order they were added, apart from
            // removed duplicates.
            requests.add(request);
        }
        log("Added request : "+request.toString());
        // One submission per added request pairs with the runnable taking one head per run.
        executor.execute(this.runnable);
    }

    private void log(String msg){
        logger.i("RequestController: "+msg);
    }
    private void log_e(String msg,Exception e){
        // Errors reach the logger only while the testing helper reports debugging. Otherwise they
        // are dropped.
        if(testingHelper.isDebuging()) {
            logger.e("RequestController: "+msg,e);
        }
    }

    public void createDoubleClickRequest(DoubleClickBannerRequest request) {
        PublisherAdView adView = request.getAdView();
        // If the view is still busy, failure is reported straight to the caller's listener and
        // the semaphore is released, so the executor goes on to the next request.
        if (!adView.isLoading()) {
            // The builder gets no extra settings. The load relies on the ad unit id and sizes
            // already set on the view.
            PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
            PublisherAdRequest publisherRequest = builder.build();
            // The wrapper forwards events to the caller's listener and releases the semaphore on
            // load or failure. This is what frees the waiting executor thread.
            adView.setAdListener(new DoubleClickViewListenerWrapper(request, request.getSemaphore(), logger, testingHelper));
            // A unit id already on the view is kept. Only a view without one receives the
            // request's unit id.
            if (adView.getAdUnitId() == null) {
                adView.setAdUnitId(request.getUnitId());
            }
            adView.loadAd(publisherRequest);
        } else {
            request.getListener().onAdFailedToLoad(0);
            request.getSemaphore().release();
        }
        log("DoubleClick - requestNewAd: " + request.toString());
    }

    /**
     * There is no busy check on this path. The wrapper installed before requestNewAd is the only
     * thing here that releases the semaphore. The runnable has already checked that getActivity is
     * non-null before posting this call.
     */
    public void createAdMarvelRequest(AdMarvelBannerRequest request) {
        AdMarvelView adView = request.getAdMarvelView();
        adView.setEnableAutoScaling(true);
        adView.setEnableFitToScreenForTablets(true);
        String partnerId = request.getPartnerId();
        String siteId = request.getSiteId();
        Map<String, Object> adRequestParams = request.getAdParameters();
        Activity activity = request.getActivity().asActivity();

        adView.setListener(new AdMarvelViewListenerWrapper(request, request.getSemaphore(), logger, testingHelper));
        adView.requestNewAd(adRequestParams, partnerId, siteId, activity);
        log("AdMarvel - requestNewAd: " + request.toString());
    }


    public AdBannerWrapper createAndAddBanner(BaseAdActivity activity){
        // The activity's banner container must be a RelativeLayout, or the cast throws.
        return this.createAndAddBanner(activity, (RelativeLayout) activity.getAdBannerContainer());
    }

    /**
     * Adds the view to the container without removing existing children. Both created wrappers are
     * full banner sizes: DoubleClick gets BANNER and LARGE_BANNER through its wrapper's rect flag.
     */
    public AdBannerWrapper createAndAddBanner(Activity activity, RelativeLayout bannerContainer ) {
        AdBannerWrapper banner = null;
        adLibType = testingHelper.prepareTestData(20002,adLibType,this,activity, bannerContainer).intValue();
        if (adLibType == 2) {
            banner = createAndAddAdMarvelBanner(activity, bannerContainer);
        } else if (adLibType == 3) {
            banner = createAndAddDoubleClickBanner(activity, bannerContainer);
        } else if (adLibType == 255) {
            banner = testingHelper.prepareTestData(20003,null,this,this.adLibType,activity, bannerContainer);
        } else{
            LogFactory.e("Fail to create and add Banner: unknown lib type = "+adLibType);
        }
        return banner;
    }



    /**
     * Unlike createAndAddBanner, this replaces whatever the container holds. The DoubleClick view
     * gets the medium rectangle size.
     */
    public AdBannerWrapper createBannerForBlock(RelativeLayout container) {
        AdBannerWrapper banner = null;
        adLibType = testingHelper.prepareTestData(20004,adLibType,this,container).intValue();
        if (adLibType == 2) {
            banner = createAdMarvelBannerForBlock(container);
        } else if (adLibType == 3) {
            banner = createDoubleClickBannerForBlock(container);
        } else if (adLibType == 255) {
            banner = testingHelper.prepareTestData(20005, null, this, this.adLibType, container);
        } else{
            LogFactory.e("Fail to create and add Banner: unknown lib type = "+adLibType);
        }
        return banner;
    }
    public AdBannerWrapper createDoubleClickBannerForBlock(RelativeLayout container){
        PublisherAdView adView = new PublisherAdView(container.getContext());
        ViewGroup.LayoutParams adParams = createLayoutParamsForBanner();
        adView.setLayoutParams(adParams);

        container.removeAllViews();
        container.addView(adView);
        // The size is set here, and the wrapper below is built with rect false so that it keeps
        // this size.
        adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        return new DoubleClickBannerWrapper(adView,false);
    }

    public AdBannerWrapper createAdMarvelBannerForBlock(RelativeLayout container){
        // The banner is created with HEIGHT_AUTO, so its height follows the loaded ad.
        com.admarvel.android.ads.AdMarvelView adView = new com.admarvel.android.ads.AdMarvelView(container.getContext(), com.admarvel.android.ads.AdSize.HEIGHT_AUTO);
        ViewGroup.LayoutParams adParams = createLayoutParamsForBanner();
        adView.setLayoutParams(adParams);

        container.removeAllViews();
        container.addView(adView);
        return new AdMarvelBannerWrapper(adView);
    }

    public AdBannerWrapper createAndAddDoubleClickBanner(Activity activity, ViewGroup bannerContainer){
        PublisherAdView adView = new PublisherAdView(activity);
        ViewGroup.LayoutParams adParams =  createLayoutParamsForBanner();
        adView.setLayoutParams(adParams);
        bannerContainer.addView(adView);
        return new DoubleClickBannerWrapper(adView,true);
    }
    public AdBannerWrapper createAndAddAdMarvelBanner(Activity activity, ViewGroup bannerContainer){
        com.admarvel.android.ads.AdMarvelView adView = new com.admarvel.android.ads.AdMarvelView(activity, com.admarvel.android.ads.AdSize.HEIGHT_AUTO);
        ViewGroup.LayoutParams adParams = createLayoutParamsForBanner();
        adView.setLayoutParams(adParams);

        bannerContainer.addView(adView);

        return new AdMarvelBannerWrapper(adView);
    }

    private ViewGroup.LayoutParams createLayoutParamsForBanner(){
        // Wrap-content size centred in the parent. These are RelativeLayout params, including when
        // they are added through a plain ViewGroup reference.
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        return adParams;
    }

    /**
     * The result is typed as Object and must later be passed to createAdBannerRequest while the
     * same library is selected, since the cast there depends on it. For 3, adBannerView must be
     * the view that will carry the loaded-ad tag.
     */
    public  Object createListener(Runnable onReceiveAd,Runnable onFailedToReceiveAd, String tag, Activity activity,View adBannerView){
        Object listener = null;
        adLibType = testingHelper.prepareTestData(20006, adLibType,this,onReceiveAd,onFailedToReceiveAd,tag, activity, adBannerView).intValue();
        if (adLibType == 2) {
            listener = createAdMarvelListener( onReceiveAd, onFailedToReceiveAd, tag, activity);
        } else if (adLibType == 3) {
            listener = createDoubleClickListener( onReceiveAd, onFailedToReceiveAd, tag, activity, adBannerView);
        } else if (adLibType == 255) {
            listener = testingHelper.prepareTestData(20007, null,adLibType, this,onReceiveAd,onFailedToReceiveAd,tag, activity, adBannerView);
        } else {
            LogFactory.get().e("Fail to create listener, unknown libType = " + adLibType);
        }
        return listener;
    }

    public Object createDoubleClickListener(final Runnable onReceiveAd,final Runnable onFailedToReceiveAd, final String tag, final Activity activity,final View adBannerView) {
        logger.i("createAdViewListener For:" + tag);
        // adBannerView must be non-null, because onAdLoaded writes the ad_banner_has_ad_to_show
        // tag on it. onAdLeftApplication marks the activity as showing an ad.
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                logger.i("createAdViewListener->onAdLoaded: " + "Ad has recieved For: " + tag);
                if (onReceiveAd != null) {
                    onReceiveAd.run();
                }
                // The tag is set after onReceiveAd has run, so that callback still sees the view
                // without the flag.
                adBannerView.setTag(R.id.ad_banner_has_ad_to_show, true);
            }


            @Override
            public void onAdFailedToLoad(int errorCode) {
                logger.e("createAdViewListener->onFailedToReceiveAd: " + "Ad has not received, tag=" + tag + ", error=" + errorCode);

                if (onFailedToReceiveAd != null) onFailedToReceiveAd.run();


            }

            @Override
            public void onAdClosed() {
                logger.i("createAdViewListener->onClose For: " + tag);
            }

            @Override
            public void onAdOpened() {
                logger.i("createAdViewListener->onAdOpened For: " + tag);
            }

            @Override
            public void onAdLeftApplication() {
                MirabexAppUtils.setShowingAd(true, activity);
                logger.i("createAdViewListener->onAdLeftApplication  For: " + tag);
            }
        };
    }
    public Object createAdMarvelListener(final Runnable onReceiveAd,final Runnable onFailedToReceiveAd, final String tag, final Activity activity) {
        logger.i("createAdViewListener For:" + tag);
        // Tags the view passed into onReceiveAd rather than a captured one. A click marks the
        // activity as showing an ad.
        return new AdMarvelView.AdMarvelViewListener() {

            @Override
            public void onRequestAd(final AdMarvelView adView) {
                logger.i("createAdViewListener->onRequestAd For: " + tag);
            }

            @Override
            public void onReceiveAd(final AdMarvelView adView) {
                logger.i("createAdViewListener->onReceiveAd: " + "Ad has recieved For: " + tag);
                if (onReceiveAd != null) {
                    onReceiveAd.run();
                }
                adView.setTag(R.id.ad_banner_has_ad_to_show, true);
            }

            @Override
            public void onFailedToReceiveAd(final AdMarvelView adView, int code, AdMarvelUtils.ErrorReason reason) {
                logger.e("createAdViewListener->onFailedToReceiveAd: " + "Ad has not recieved, tag=" + tag + ", code=" + code + " resson=" + reason.toString());
                if (onFailedToReceiveAd != null) onFailedToReceiveAd.run();

            }

            @Override
            public void onExpand(final AdMarvelView adView) {
                logger.i("createAdViewListener->onExpand For: " + tag);
            }

            @Override
            public void onClose(final AdMarvelView adView) {
                logger.i("createAdViewListener->onClose For: " + tag);
            }

            @Override
            public void onClickAd(final AdMarvelView adView, String str) {
                MirabexAppUtils.setShowingAd(true, activity);
                logger.i("createAdViewListener->onClickAd  For: " + tag + ", arg=" + str);
            }
        };
    }

    /**
     * Sits between the DoubleClick view and the caller's listener. Every event is forwarded when a
     * listener exists. Load and failure also release the semaphore, which ends the runnable's wait
     * for this request.
     */
    private static class DoubleClickViewListenerWrapper extends AdListener{
        private DoubleClickBannerRequest request;
        private Semaphore semaphore;
        private TestingHelper helper;
        private AdLoggerHelper logger;

        public DoubleClickViewListenerWrapper(DoubleClickBannerRequest request,Semaphore semaphore,AdLoggerHelper logger,TestingHelper helper) {
            this.request = request;
            this.semaphore = semaphore;
            this.helper = helper;
            this.logger = logger;
        }

        @Override
        public void onAdOpened() {
            if (request != null && request.getListener() != null) {
                request.getListener().onAdOpened();
                logger.i("onAdOpened, by :"+request.toString());
            }
        }


        @Override
        public void onAdClosed() {
            if (request != null && request.getListener() != null) {
                request.getListener().onAdClosed();
                logger.i("onAdClosed, by :"+request.toString());
            }
        }

        @Override
        public void onAdLeftApplication() {
            if (request != null && request.getListener() != null) {
                request.getListener().onAdLeftApplication();
                logger.i("onAdLeftApplication(), by :"+request.toString());
            }
        }



        @Override
        public void onAdFailedToLoad(int errorCode) {
            if(request != null && request.getListener() != null){
                request.getListener().onAdFailedToLoad(errorCode);
                logger.e("RequestControllerListener: onAdFailedToLoad (" + errorCode+"), by :"+request.toString());
            }
            // Released even when the request has no listener, so the queue still moves on after a
            // failure.
            if(semaphore != null){
                logger.e("RequestControllerListener: release-on-fail");
                semaphore.release();
            }
        }

        @Override
        public void onAdLoaded() {
            if (request != null && request.getListener() != null) {
                request.getListener().onAdLoaded();
                logger.i("onReceiveAd, by :"+request.toString());
            }
            if(semaphore != null){
                logger.i("release-on-receive");
                semaphore.release();
            }
        }

    }

    /**
     * The AdMarvel counterpart of the wrapper above. All callbacks are forwarded, and only
     * onReceiveAd and onFailedToReceiveAd release the semaphore. onRequestAd does not release it,
     * because the load is still in progress at that point.
     */
    private static class AdMarvelViewListenerWrapper implements AdMarvelView.AdMarvelViewListener{
        private AdMarvelBannerRequest request;
        private Semaphore semaphore;
        private TestingHelper helper;
        private AdLoggerHelper logger;

        public AdMarvelViewListenerWrapper(AdMarvelBannerRequest request,Semaphore semaphore,AdLoggerHelper logger,TestingHelper helper) {
            this.request = request;
            this.semaphore = semaphore;
            this.helper = helper;
            this.logger = logger;
        }

        @Override
        public void onClickAd(AdMarvelView view, String arg) {
            if (request != null && request.getListener() != null) {
                request.getListener().onClickAd(view, arg);
                logger.i("onClock, by :"+request.toString());
            }
        }

        @Override
        public void onClose(AdMarvelView view) {
            if (request != null && request.getListener() != null) {
                request.getListener().onClose(view);
                logger.i("onClose, by :"+request.toString());
            }
        }

        @Override
        public void onExpand(AdMarvelView view) {
            if (request != null && request.getListener() != null) {
                request.getListener().onExpand(view);
                logger.i("onExpand, by :"+request.toString());
            }
        }

        @Override
        public void onFailedToReceiveAd(AdMarvelView view, int statusInt, AdMarvelUtils.ErrorReason reason) {
            if(request != null && request.getListener() != null){
                request.getListener().onFailedToReceiveAd(view, statusInt, reason);
                logger.e("RequestControllerListener: onFailToReceiveAd (" + statusInt+", "+reason.toString()+"), by :"+request.toString());
            }
            if(semaphore != null){
                logger.e("RequestControllerListener: release-on-fail");
                semaphore.release();
            }
        }

        @Override
        public void onReceiveAd(AdMarvelView view) {
            if (request != null && request.getListener() != null) {
                request.getListener().onReceiveAd(view);
                logger.i("onReceiveAd, by :"+request.toString());
            }
            if(semaphore != null){
                logger.i("release-on-receive");
                semaphore.release();
            }
        }

        @Override
        public void onRequestAd(AdMarvelView view) {
            if (request != null && request.getListener() != null) {
                request.getListener().onRequestAd(view);
                logger.i("on request ad, by :"+request.toString());
            }
        }

    }


    /**
     * Lets screens drive a banner's lifecycle without knowing the library. libType returns the
     * same code as adLibType: 2 for AdMarvel and 3 for DoubleClick.
     */
    public static interface AdBannerWrapper{

        public void initialize(Activity activity);
        public void resume(Activity activity);
        public void pause(Activity activity);
        public void stop(Activity activity);
        public void start(Activity activity);
        public View getAdView();
        public void destroy();
        public void notifyAddedToListView();
        public int libType();
    }

    /**
     * Most lifecycle calls do nothing here. Only destroy reaches the PublisherAdView.
     */
    public static class DoubleClickBannerWrapper implements AdBannerWrapper {
        private PublisherAdView view;

        public DoubleClickBannerWrapper(PublisherAdView view,boolean rect){
            this.view = view;
            // rect true replaces the sizes with BANNER and LARGE_BANNER. false keeps whatever
            // sizes the caller already set.
            if(rect)
                this.view.setAdSizes(AdSize.BANNER, AdSize.LARGE_BANNER);
        }

        @Override
        public void initialize(Activity activity) {
        }

        @Override
        public void resume(Activity activity) {
        }

        @Override
        public void pause(Activity activity) {
        }

        @Override
        public View getAdView() {
            return view;
        }

        @Override
        public void destroy() {
            view.destroy();
        }

        @Override
        public void stop(Activity activity) {
        }

        @Override
        public void start(Activity activity) {
        }

        @Override
        public void notifyAddedToListView() {
        }

        @Override
        public int libType() {
            return 3;
        }
    }
    /**
     * Forwards each lifecycle call to the AdMarvelView. The constructor turns off focus and
     * animation, and stops ads from expanding or opening without a click.
     */
    public static class AdMarvelBannerWrapper implements AdBannerWrapper {
        private AdMarvelView view;

        public AdMarvelBannerWrapper(AdMarvelView view) {
            this.view = view;
            view.setFocusable(false);
            view.setDisableAnimation(true);
            view.setFocusableInTouchMode(false);
            view.allowAdsToExpandOrOpenWithoutClick(false);
        }

        @Override
        public void initialize(Activity activity) {
            // Animation is disabled again here as well as in the constructor, so it also holds for
            // a view re-initialised by a new activity.
            view.setDisableAnimation(true);
        }

        @Override
        public void resume(Activity activity) {
            view.resume(activity);
        }

        @Override
        public void pause(Activity activity) {
            view.pause(activity);
        }

        @Override
        public View getAdView() {
            return view;
        }

        @Override
        public void destroy() {
            view.destroy();
        }

        @Override
        public void stop(Activity activity) {
            view.stop(activity);
        }

        @Override
        public void start(Activity activity) {
            view.start(activity);
        }

        @Override
        public void notifyAddedToListView() {
            view.notifyAddedToListView();
        }

        @Override
        public int libType() {
            return 2;
        }
    }

}
