package com.mirabex.tunekast3.verticalui;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.utils.DataCallback;

import java.util.List;

/**
 * Data of an RSS block: the channel at the page item's poll url, or the items of all its poll
 * urls together, cut to the station's number of headlines.
 */
public class TextRssBlockData extends PolledBlockData<RssChannel> {

    public TextRssBlockData(BlockItemController controller, PageMasterItem pageItem) {
        super(controller, pageItem, false);
    }

    @Override
    protected void load(String url, DataCallback<RssChannel> callback) {
        BlockFactory factory = controller.getFactory();
        // The cap comes from the initializer's rssHeadlines.
        int headlines = factory.verticalUi().getRssHeadlines();
        List<String> urls = pageItem.getLayoutPollUrls();
        // An empty poll url with at least one poll url merges all the channels. Otherwise the
        // single url is fetched, even when it is empty and the list is too.
        if (TextUtils.isEmpty(url) && urls.size() > 0) {
            factory.getMirabexHttpUtils().getRssFromChannels(urls.toArray(new String[urls.size()]), factory.getHandler(),
                    callback, headlines);
        } else {
            factory.getMirabexHttpUtils().getRssChannel(url, factory.getHandler(), callback, headlines);
        }
    }
}
