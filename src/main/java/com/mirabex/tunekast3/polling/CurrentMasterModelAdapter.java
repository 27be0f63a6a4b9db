/*
 * Fetches the current-master model over HTTP, optionally putting the latest stream title into the
 * request URL. It saves the interstitial ad settings from each non-null result, then preloads the
 * item images on a small thread pool. load wraps the caller's callback so the ad settings are
 * stored before the result is passed on. loadAdditionalContent counts the images down under this
 * object's lock and runs its callback when the count reaches zero. The hasMetadata flag, set by
 * the polling controller, changes both load (URL rewriting) and isUpdated (the equality check is
 * skipped). The last breaking-news JSON is kept here so the controller can spot repeated
 * broadcasts.
 */
package com.mirabex.tunekast3.polling;

import android.content.Context;

import com.mirabex.tunekast3.data.MetadataStorage;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CurrentMasterModelAdapter implements MetadataDrivenModelAdapter<CurrentMaster> {
    @Override
    public int getPollingTime(CurrentMaster value) {
        return value.getPollingTime();
    }

    /**
     * Last breaking-news JSON applied by the controller; compared against each incoming broadcast
     * and reset to null when breaking news ends.
     */
    private String currentBreakingNewsJSON = "";

    public String getCurrentBreakingNewsJSON() {
        return currentBreakingNewsJSON;
    }

    public void setCurrentBreakingNewsJSON(String currentBreakingNewsJSON) {
        this.currentBreakingNewsJSON = currentBreakingNewsJSON;
    }

    @Override
    public String getPollingUrl(CurrentMaster value) {
        return value.getPollingURL();
    }

    @Inject
    private Context context;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    @Inject
    StorageDAO storageDAO;

    @Inject
    private MetadataStorage metadataStorage;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private InterstitialController interstitialController;

    /**
     * Images still loading in the current loadAdditionalContent pass; decremented only while
     * holding this object's monitor.
     */
    private int counterImages;

    public CurrentMasterModelAdapter() {
    }

    @Override
    public void load(String url, int reason, final DataCallback<CurrentMaster> callback) {
        // In metadata mode the stored title is wrapped and URL-encoded into the stream_meta
        // parameter; for example a title abc becomes StreamTitle='abc'; and then
        // StreamTitle%3D%27abc%27%3B.
        if (hasMetadata) {
            String newMetadata = metadataStorage.get();
            // A missing title is sent as an empty StreamTitle='' rather than skipping the
            // parameter.
            if (newMetadata == null) {
                newMetadata = "";
            }
            newMetadata = "StreamTitle='" + newMetadata + "';";
            try {
                newMetadata = URLEncoder.encode(newMetadata, "utf-8");
                url = MirabexHttpUtils.replaceParameter(url, "stream_meta", newMetadata);
            } catch (UnsupportedEncodingException e) {
                // On an encoding failure the URL keeps its previous stream_meta value and the
                // request still goes out.
                LogFactory.get().e(CurrentMasterModelAdapter.class, "Encoding error!", e);
            }
        }

        // Timeouts and errors pass straight through; only a successful result gets the extra
        // ad-settings step.
        DataCallback<CurrentMaster> localCallback = new DataCallback<CurrentMaster>() {

            @Override
            public void onTimeout(SocketTimeoutException timeoutException) {
                callback.onTimeout(timeoutException);
            }

            @Override
            public void onReady(CurrentMaster result) {
                // A null result skips the ad settings but is still forwarded, and isUpdated then
                // reports it as not updated.
                if (result != null) {
                    AdInterstitialData interstitialData = new AdInterstitialData();
                    interstitialData.setLoadComplete(true);
                    interstitialData.setParameters(result.getAdInterstitialImageParameters());
                    interstitialData.setPartnerId(result.getAdInterstitialImagePartnerId());
                    interstitialData.setSiteId(result.getAdInterstitialImageSiteId());
                    interstitialData.setAdLibType(result.getAdInterstitialImageLibType());
                    // The ad settings are stored before callback.onReady, so whatever the callback
                    // triggers already sees the new ones.
                    interstitialController.prefs().saveAdInterstitialData(interstitialData);
                    interstitialController.prefs().adInterstitialPool().set(result.getAdInterstitialPoll());
                }
                callback.onReady(result);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);

            }
        };
        mirabexHttpUtils.getCurrentMaster(url, null, localCallback);
    }

    @Override
    public boolean isUpdated(CurrentMaster oldValue, CurrentMaster newValue) {
        // A null new value never counts as an update. In metadata mode every non-null result
        // counts, because a load there follows a title change. Otherwise the values are compared
        // with equals on the old value.
        boolean updated = true;
        if (newValue == null) {
            updated = false;
            LogFactory.get().i(CurrentMasterModelAdapter.class, "New value is null, No need to udpate, wait next pooling time");
        } else {
            if (!hasMetadata) {
                updated = !oldValue.equals(newValue);
                if (updated) {
                    LogFactory.get().i(CurrentMasterModelAdapter.class, "Need to udpate");
                } else {
                    LogFactory.get().i(CurrentMasterModelAdapter.class, "No need to udpate");
                }
            }
        }

        return updated;
    }

    @Override
    public void loadAdditionalContent(final CurrentMaster data, int reason, final Runnable callback) {
        // The counter is set before any task is queued. With zero items, the checkLoadFinish call
        // below runs the callback at once on the calling thread. With 3 items the tasks take it
        // 3→2→1→0, and only the last one runs the callback.
        this.counterImages = data.getCurrentMasterItems().size();
        LogFactory.get().i(CurrentMasterModelAdapter.class, "count of images = " + counterImages);
        int count = counterImages;
        checkLoadFinish(callback);
        for (int i = 0; i < count; i++) {
            // The effectively final copy lets the anonymous Runnable use the loop index.
            final int finalI = i;
            getExecutor().execute(new Runnable() {
                public void run() {
                    // Blocks this pool thread until the image load returns, passing the URL, its
                    // MirabexAppUtils-encoded form, the expected MD5 and true.
                    imageLoader.loadImage(data.getCurrentMasterItem(finalI).getCellImageUrl(),
                            MirabexAppUtils.encodeParameter(data.getCurrentMasterItem(finalI).getCellImageUrl()),
                            data.getCurrentMasterItem(finalI).getCellImageMd5(),
                            true);
                    // Images load on several threads; the counter must be updated and checked atomically
                    synchronized (CurrentMasterModelAdapter.this) {
                        counterImages--;
                        LogFactory.get().i(CurrentPlayingPollingController.class, "Additional loaded");
                        checkLoadFinish(callback);
                    }

                }
            });

        }


    }

    /**
     * Runs the callback only at exactly zero, so it runs once per pass as long as every decrement
     * happens under the lock.
     */
    private void checkLoadFinish(Runnable callback) {
        if (counterImages == 0) {
            callback.run();
        }
    }

    private String metadata = "";

    private boolean hasMetadata = false;

    @Override
    public boolean hasMetadata() {
        return hasMetadata;
    }

    @Override
    public void setHasMetadata(boolean hasMetadata) {
        this.hasMetadata = hasMetadata;
    }

    @Override
    public String getMetadata() {
        return metadata;
    }

    @Override
    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    private int mainLayoutWidth;

    public void setMainLayoutWidth(int mainLayoutWidth) {
        this.mainLayoutWidth = mainLayoutWidth;
    }

    private static final int THREAD_POOL_SIZE = 4;


    private Executor executor;

    /**
     * Created lazily on first use and then reused, so all passes share at most four worker
     * threads.
     */
    private Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        }
        return executor;
    }

}
