/*
 * Fills one list of PodcastListItem rows from one of three sources, chosen once in onCreate. A
 * search text runs a podcast search, isVideo loads a search result from nxt_scrn_url with empty
 * text, and otherwise the show list is loaded and each show is wrapped as a search-result item.
 * Each item decides for itself, through setupBundle and getActivityClass, which activity a tap
 * opens and with which extras. The shared bindRow helper draws rows here and in the episode and
 * download lists, and its image callback only fills a row if it still shows the same URL.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.models.PodcastSearchResult;
import com.mirabex.tunekast3.models.PodcastSearchResultItem;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import roboguice.inject.InjectView;

/**
 * List of podcast shows (nxt_scrn_url), of videos (isVideo) or of podcast search results
 * (EXTRA_PODCAST_SEARCH_TEXT, looked up at the station's podcast search url). A tap opens what the
 * row names: a show's episodes, an episode, or a video.
 */
public class PodcastActivity extends BaseAdActivity {

	/**
	 * A row of the list and what a tap on it opens.
	 */
	public interface PodcastListItem {
		/**
		 * Row title.
		 */
		String listGetName();

		/**
		 * Row subtitle.
		 */
		String listGetDescription();

		String listGetImageUrl();

		String listGetImageMd5();

		String listGetImageWidth();

		String listGetImageHeight();

		/**
		 * Writes into extras whatever the target activity needs to show this item; the factory
		 * lets the item serialize models.
		 */
		void setupBundle(ParserFactory factory, Bundle extras, boolean isAutoPlay);

		/**
		 * The activity a tap starts; openItem passes the same flag here as to setupBundle.
		 */
		@SuppressWarnings("rawtypes")
		Class getActivityClass(boolean isAutoPlay);
	}

	@Inject
	@Named("podcasts_playlist")
	private AtlasCache imageAtlasCache;

	@Inject
	private ParserFactory parserFactory;

	@InjectView(R.id.header_back_button)
	private View headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView headerTitleTextView;

	@InjectView(R.id.media_list)
	private ListView listView;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;

	private AdBannerRequestController.AdBannerWrapper adBannerWrapper;
	private ArrayAdapter<PodcastListItem> adapter;
	/**
	 * Read from the intent once, forwarded to the next screen, and passed to items as their
	 * isAutoPlay flag.
	 */
	private boolean isVideo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_list);

		isVideo = getIntent().getBooleanExtra("isVideo", false);
		headerTitleTextView.setText(getIntent().getStringExtra("nxt_scrn_title"));
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		adapter = new ArrayAdapter<PodcastListItem>(this, R.layout.media_list_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				PodcastListItem item = getItem(position);
				return bindRow(getLayoutInflater(), imageAtlasCache, handlerWrapper, convertView, parent,
						item.listGetName(), item.listGetDescription(), item.listGetImageUrl());
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openItem(adapter.getItem(position));
			}
		});

		String searchText = getIntent().getStringExtra("EXTRA_PODCAST_SEARCH_TEXT");
		// A search text wins over isVideo, so a video intent that also carries search text runs a
		// search.
		if (!TextUtils.isEmpty(searchText)) {
			search(searchText);
		} else if (isVideo) {
			loadVideos(getIntent().getStringExtra("nxt_scrn_url"));
		} else {
			loadPodcasts(getIntent().getStringExtra("nxt_scrn_url"));
		}

		adBannerWrapper = adBannerRequestController.createAndAddBanner(this);
		initializeAdBanner();
	}

	@SuppressWarnings("unchecked")
	private void openItem(PodcastListItem item) {
		Bundle extras = new Bundle();
		// The item fills the extras first; the isVideo and title extras added after them take
		// precedence under the same keys.
		item.setupBundle(parserFactory, extras, isVideo);
		Class<?> activityClass = item.getActivityClass(isVideo);
		Intent intent = new Intent();
		intent.setClass(this, activityClass);
		intent.setPackage(getPackageName());
		intent.putExtras(extras);
		intent.putExtra("isVideo", isVideo);
		// The row name becomes the next screen's header title.
		intent.putExtra("nxt_scrn_title", item.listGetName());
		MirabexAppUtils.openActivity(this, activityClass, intent);
	}

	/**
	 * The station's shows; each becomes a "podcast episodes" row that opens its episode list.
	 */
	private void loadPodcasts(String url) {
		showIndicator(indicatorImageView);
		mirabexHttpUtils.getPodcast(url, handlerWrapper, new ListCallback<Podcast>() {
			@Override
			public void onReady(Podcast data) {
				hideIndicator(indicatorImageView);
				ArrayList<PodcastListItem> items = new ArrayList<PodcastListItem>();
				// A null result leaves the list empty, which show then reports with the empty-list
				// toast.
				for (int i = 0; data != null && i < data.getSize(); i++) {
					PodcastItem podcastItem = data.getPodcastItem(i);
					PodcastSearchResultItem item = new PodcastSearchResultItem();
					// Marked as a podcast-episodes item, so a tap opens the show's episode list
					// through the same PodcastListItem path that search results use.
					item.setType(PodcastSearchResultItem.TYPE_PODCAST_EPISODES);
					item.setLineName(podcastItem.getPodcastName());
					item.setLineDescription(podcastItem.getPodcastDescription());
					item.setLineAdditionalDescription(podcastItem.getPodcastAdditionalDescription());
					item.setImageUrl(podcastItem.getImgUrl());
					item.setNxtScrnUrl(podcastItem.getNxtScrnUrl());
					items.add(item);
				}
				show(items);
			}
		});
	}

	private void loadVideos(String url) {
		showIndicator(indicatorImageView);
		// Videos are fetched with the search call and an empty search text, against the URL given
		// in the intent.
		mirabexHttpUtils.serachPodcasts(url, "", handlerWrapper, searchCallback());
	}

	private void search(String text) {
		showIndicator(indicatorImageView);
		// Searches go to the station profile's podcast search URL, not to a URL from the intent.
		mirabexHttpUtils.serachPodcasts(dataManager.getStationProfile().getPodcastSearchUrl(), text, handlerWrapper, searchCallback());
	}

	private ListCallback<PodcastSearchResult> searchCallback() {
		return new ListCallback<PodcastSearchResult>() {
			@Override
			public void onReady(PodcastSearchResult data) {
				hideIndicator(indicatorImageView);
				// A null result becomes an empty list, so the user sees the empty-list toast
				// rather than nothing.
				show(data != null ? new ArrayList<PodcastListItem>(data.getItems()) : new ArrayList<PodcastListItem>());
			}
		};
	}

	private void show(ArrayList<PodcastListItem> items) {
		// Replaces the list content; an empty result still clears rows shown earlier.
		adapter.clear();
		adapter.addAll(items);
		if (items.isEmpty()) {
			CustomToast.showToast(this, getString(R.string.podcast_list_empty));
		}
	}

	/**
	 * Load failures hide the indicator and tell the user.
	 */
	private abstract class ListCallback<T> implements DataCallback<T> {
		@Override
		public void onError(Exception e) {
			LogFactory.get().e(PodcastActivity.class, "load error", e);
			hideIndicator(indicatorImageView);
			CustomToast.showToast(PodcastActivity.this, getString(R.string.connection_error));
		}

		@Override
		public void onTimeout(SocketTimeoutException e) {
			// A timeout is handled exactly like any other error.
			onError(e);
		}
	}

	/**
	 * Fills a row of media_list_item (title, subtitle, artwork loaded through the atlas cache);
	 * the podcast, episode, download and video lists all use it.
	 */
	public static View bindRow(LayoutInflater inflater, AtlasCache atlasCache, HandlerWrapper handlerWrapper, View convertView,
							   ViewGroup parent, String title, String subtitle, String imageUrl) {
		// Recycles the row view when one is offered, so title, subtitle and image must all be set
		// again.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.media_list_item, parent, false);
		((TextView) view.findViewById(R.id.media_list_item_title)).setText(title);
		((TextView) view.findViewById(R.id.media_list_item_subtitle)).setText(subtitle);
		final ImageView image = (ImageView) view.findViewById(R.id.media_list_item_image);
		// Resetting to the placeholder stops a recycled row from showing the previous item's
		// artwork while the new one loads.
		image.setImageResource(R.drawable.media_no_cover);
		// The URL tag is what the callback compares against; a null or empty URL leaves the
		// placeholder and starts no load.
		image.setTag(imageUrl);
		if (!TextUtils.isEmpty(imageUrl)) {
			// Requests the image at the image view's layout width, returns the URL as the callback
			// tag, and delivers on handlerWrapper's handler.
			atlasCache.loadOrGetDrawable(imageUrl, null, null, image.getLayoutParams().width, null, false, imageUrl,
					new AtlasCache.LoadDrawableCallback() {
						@Override
						public void loaded(Drawable drawable, Object tag) {
							// The row may show another item by now.
							if (drawable != null && tag.equals(image.getTag())) {
								image.setImageDrawable(drawable);
							}
						}
					}, handlerWrapper.getHandler());
		}
		return view;
	}

	@Override
	protected void onResume() {
		super.onResume();
		imageAtlasCache.activate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels pending artwork loads while hidden; onResume activates the cache again.
		imageAtlasCache.cancelAll();
	}

	@Override
	protected AdRequestProperties createAdBannerProperties() {
		// Reads the page-level ad properties stored as JSON in preferences under the
		// SHARED_PAGE_MASTER_AD_PROPERTIES key.
		return JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, preferences);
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
