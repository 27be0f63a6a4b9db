/*
 * Extends the metadata-driven controller so that breaking news can replace the current-playing
 * model. Broadcasts carry a CurrentMasterIntentType extra. Default ones go to the base metadata
 * handling. A breaking-news one builds a one-item model from the parsed JSON, shows it and
 * suspends regular loads. A finish one restores the saved model and forces a reload. start and
 * finish are guarded by isStarted, so repeated calls neither register twice nor finish twice. The
 * model adapter is cast to CurrentMasterModelAdapter to keep the last breaking-news JSON there.
 */
package com.mirabex.tunekast3.polling;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.parsers.BreakingNewsItemJsonParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

public class CurrentPlayingPollingController extends MetaDataDrivenPollingController<CurrentMaster> {

    @Inject
    private Context context;

    @Inject
    private ParserFactory parserFactory;

    /**
     * Makes start and finish idempotent; only the first start and the first finish after it reach
     * the base class.
     */
    private boolean isStarted = false;

    /**
     * Model shown before breaking news began. It is captured only once per breaking-news period,
     * so later updates don't overwrite it with a breaking-news model.
     */
    private CurrentMaster previousCurrentMaster = null;
    /**
     * While true, loadContentAndUpdateUI does nothing, so neither polling nor metadata can replace
     * the breaking news on screen.
     */
    private boolean waitEndOfBreakingNews = false;
    @Override
    public void start(ModelAdapter<CurrentMaster> modelAdapter, UIAdapter<CurrentMaster> uiAdapter, boolean forceRefreshOnStart, Object broadcastGroup) {
        if (!isStarted) {
            super.start(modelAdapter, uiAdapter, forceRefreshOnStart, broadcastGroup);
            isStarted = true;
        }
    }


    @Override
    public void finish() {
        if (isStarted) {
            isStarted = false;
            super.finish();
        }
    }


    @Override
    protected void loadContentAndUpdateUI(int reason) {
        if (!waitEndOfBreakingNews) super.loadContentAndUpdateUI(reason);
    }

    @Override
    protected void onReceiveMetadata(Context c, Intent intent){
        int typeIntent = intent.getIntExtra("CurrentMasterIntentType",CurrentMasterFactory.INTENT_DEFAULT);
        if (typeIntent == CurrentMasterFactory.INTENT_DEFAULT) {
            super.onReceiveMetadata(c,intent);
        } else if (typeIntent == CurrentMasterFactory.INTENT_BREAKING_NEWS) {
            // Set before the duplicate check, so even a repeated breaking-news message keeps
            // regular loads suspended.
            waitEndOfBreakingNews = true;
            final String newBreakingNewsJSON = intent.getStringExtra("BREAING_NEWS_DATA");
            // A refresh is skipped only when an adapter exists and the JSON matches the stored
            // one; TextUtils.equals treats two nulls as equal. Without an adapter every message
            // refreshes.
            final boolean refresh = !((modelAdapter != null) && (TextUtils.equals(((CurrentMasterModelAdapter)modelAdapter).getCurrentBreakingNewsJSON(), newBreakingNewsJSON)));
            LogFactory.get().i(CurrentPlayingPollingController.class, "receive breaking news metadata: needRefresh = " + refresh);
            if (refresh) {
                if (modelAdapter != null) {
                    ((CurrentMasterModelAdapter)modelAdapter).setCurrentBreakingNewsJSON(newBreakingNewsJSON);
                }
                BreakingNewsItemJsonParser parser = (BreakingNewsItemJsonParser)parserFactory.getParser(BreakingNewsItem.class);
                BreakingNewsItem newBreakingNews = parser.parse(newBreakingNewsJSON);
                LogFactory.get().i(CurrentPlayingPollingController.class, "updated breaking news = " + newBreakingNews);
                CurrentMasterItem breakingItem = new CurrentMasterItem();
                breakingItem.setBreakingNews(true);
                breakingItem.setCellImageUrl(newBreakingNews.getImageUrl());
                breakingItem.setCellImageMd5(newBreakingNews.getImageMd5());
                // Reads at most four lines, but only index 0 (to line2) and index 1 (to line3) are
                // used. For example, with three lines the third is dropped.
                for (int i = 0; (i < newBreakingNews.getLines().size()) && ( i<4 ) ; i++ ) {
                    String line = newBreakingNews.getLines().get(i);
                    switch (i) {
                        case 0: breakingItem.setLine2(line);
                            break;
                        case 1: breakingItem.setLine3(line);
                            break;
                        default:
                            break;
                    }
                }
                CurrentMaster model = new CurrentMaster();
                model.addCurrentMasterItem(breakingItem);
                // Keeps the pre-news model only if none is saved yet, so a second breaking news
                // keeps the original.
                if (previousCurrentMaster == null) previousCurrentMaster = getModel();
                setModel(model);
                // The UI callback is empty because no follow-up step is needed after showing
                // breaking news.
                uiAdapter.updateUI(model, new Runnable() {
                    @Override
                    public void run() {
                        // Do nothing !
                    }
                });

            }
        } else if (typeIntent == CurrentMasterFactory.INTENT_BREAKING_NEWS_FINISH) {
            // Cleared first so that the loadContentAndUpdateUI call below is not suppressed.
            waitEndOfBreakingNews = false;
            if (previousCurrentMaster != null) {
                setModel(previousCurrentMaster);
                previousCurrentMaster = null;
            }
            LogFactory.get().i(CurrentPlayingPollingController.class, "breaking news finish.");


            // Marks whichever model is current, restored or not, for refresh before the reload.
            getModel().setNeedRefresh(true);
            if (modelAdapter != null) {
                LogFactory.get().i(CurrentPlayingPollingController.class, "reseting metadata");
                // Clearing the metadata makes the next title compare as new, and clearing the JSON
                // makes the next breaking news refresh even if it has the same content.
                modelAdapter.setMetadata(null);
                LogFactory.get().i(CurrentPlayingPollingController.class, "reseting breaking news json");
                ((CurrentMasterModelAdapter) modelAdapter).setCurrentBreakingNewsJSON(null);
            } else {
                LogFactory.get().i(CurrentPlayingPollingController.class, "modelAdapter = null");
            }
            loadContentAndUpdateUI(2);

        }
        else {
            LogFactory.get().i(CurrentPlayingPollingController.class, "Metadata receiver, receive message, type = " + typeIntent + " intent: " + intent);
        }
    }
}
