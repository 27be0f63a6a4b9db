/*
 * onCreate reads its settings from the intent's SHARED_RSS_* extras. It builds an ArrayAdapter
 * whose rows bind title, source and an image fetched through imageAtlasCache, then calls loadRss,
 * which fills that adapter when the feed arrives. A row click opens the item's link in
 * WebContentActivity. The image cache is activated in onResume and its pending loads are cancelled
 * in onPause. The ad banner is created last and handed to the base class through getAdView and
 * getAdBannerContainer.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

/**
 * An RSS/Atom feed (news or the station's social feeds): its headlines with their first image
 * (else the station's no-cover image); a headline opens its page, "follow us" the feed's own site.
 */
public class RssActivity extends BaseAdActivity {

	@Inject
	@Named("current_master")
	private AtlasCache imageAtlasCache;

	@InjectView(R.id.header_back_button)
	private View headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView headerTitleTextView;

	@InjectView(R.id.rss_list)
	private ListView listView;

	@InjectView(R.id.rss_follow_us_button)
	private TextView followUsButton;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;

	private AdBannerRequestController.AdBannerWrapper adBannerWrapper;
	private ArrayAdapter<RssItem> adapter;
	private String noCoverUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss);

		String title = getIntent().getStringExtra("SHARED_RSS_TITLE");
		// A missing or empty title falls back to the station name extra.
		headerTitleTextView.setText(TextUtils.isEmpty(title) ? getIntent().getStringExtra("SHARED_RSS_STATION_NAME") : title);
		noCoverUrl = getIntent().getStringExtra("SHARED_RSS_NO_COVER_URL");
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final String followUsUrl = getIntent().getStringExtra("SHARED_RSS_FOLLOW_US_URL");
		// A hidden (GONE) button takes no clicks, so openBrowser is never called here with an
		// empty url.
		followUsButton.setVisibility(TextUtils.isEmpty(followUsUrl) ? View.GONE : View.VISIBLE);
		followUsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MirabexAppUtils.openBrowser(RssActivity.this, followUsUrl);
			}
		});

		adapter = new ArrayAdapter<RssItem>(this, R.layout.rss_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so every field below is set again on each bind.
				View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.rss_item, parent, false);
				RssItem item = getItem(position);
				((TextView) view.findViewById(R.id.rss_item_title)).setText(item.getTitle());
				((TextView) view.findViewById(R.id.rss_item_source)).setText(item.getSource());
				// The item's first image wins. An item with none uses the intent's no-cover url,
				// which may itself be empty.
				String imageUrl = item.getImages() != null && !item.getImages().isEmpty() ? item.getImages().get(0).url : noCoverUrl;
				final ImageView image = (ImageView) view.findViewById(R.id.rss_item_image);
				// The placeholder is set before the load so a recycled row never shows the
				// previous item's picture while waiting.
				image.setImageResource(R.drawable.screens_no_cover);
				// Keeping the url as the tag lets a late callback check that the row still shows
				// this item.
				image.setTag(imageUrl);
				if (!TextUtils.isEmpty(imageUrl)) {
					imageAtlasCache.loadOrGetDrawable(imageUrl, null, null, image.getLayoutParams().width, null, false, imageUrl,
							new AtlasCache.LoadDrawableCallback() {
								@Override
								public void loaded(Drawable drawable, Object tag) {
									// Example: a row bound to item A is recycled for item B before
									// A's image loads. A's callback then carries A's url, which no
									// longer equals the view's tag (B's url), so that image is
									// dropped.
									if (drawable != null && tag.equals(image.getTag())) {
										image.setImageDrawable(drawable);
									}
								}
							}, handlerWrapper.getHandler());
				}
				return view;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RssItem item = adapter.getItem(position);
				// Items without a link do nothing on click.
				if (!TextUtils.isEmpty(item.getLink())) {
					Intent intent = new Intent();
					intent.setClass(RssActivity.this, WebContentActivity.class);
					intent.setPackage(getPackageName());
					intent.putExtra(BaseWebActivity.CONTENT_URL, item.getLink());
					intent.putExtra(BaseWebActivity.CONTENT_TITLE, item.getTitle());
					MirabexAppUtils.openActivity(RssActivity.this, WebContentActivity.class, intent);
				}
			}
		});

		// 20 headlines are requested when the intent names no count.
		loadRss(getIntent().getStringExtra("SHARED_RSS_URL"), getIntent().getIntExtra("SHARED_RSS_HEADLINES", 20));

		adBannerWrapper = adBannerRequestController.createAndAddBanner(this);
		initializeAdBanner();
	}

	private void loadRss(String url, int headlines) {
		showIndicator(indicatorImageView);
		mirabexHttpUtils.getRssChannel(url, handlerWrapper, new DataCallback<RssChannel>() {
			@Override
			public void onReady(RssChannel data) {
				hideIndicator(indicatorImageView);
				// The feed could not be loaded or read.
				if (data == null || data.getItems() == null) {
					CustomToast.showToast(RssActivity.this, getString(R.string.connection_error));
					return;
				}
				// The old items are cleared first, so the list holds only this load's items.
				adapter.clear();
				adapter.addAll(data.getItems());
			}

			@Override
			public void onError(Exception e) {
				LogFactory.get().e(RssActivity.class, "getRssChannel(...) error", e);
				// Errors reuse onReady's null branch, which hides the indicator and shows the
				// connection-error toast. Timeouts reach the same path through onError.
				onReady(null);
			}

			@Override
			public void onTimeout(SocketTimeoutException e) {
				onError(e);
			}
		}, headlines);
	}

	@Override
	protected void onResume() {
		super.onResume();
		imageAtlasCache.activate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending image loads are cancelled while the screen is hidden. onResume reactivates the
		// cache before rows request images again.
		imageAtlasCache.cancelAll();
	}

	@Override
	protected AdBannerRequestController.AdBannerWrapper getAdView() {
		return adBannerWrapper;
	}

	@Override
	public ViewGroup getAdBannerContainer() {
		return adBannerContainer;
	}
}
