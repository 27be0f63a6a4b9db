/*
 * Loads a show's episodes page by page. The first PodcastEpisode result becomes the podcast field,
 * and later pages append their episodes to it and take over its next-page URL and end flag. The
 * scroll listener asks for the next page when the last row is visible, unless the end flag is set,
 * no next URL exists or a request is already running. For a video show a tap starts VideoActivity
 * with the episode's URL. Otherwise all episodes loaded so far are turned into DownloadItems, the
 * player's episode playlist is replaced with them, and EpisodeActivity opens on the tapped one.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.auto.controllers.PodcastsMediaItemController;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.DataCallback;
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
 * The episodes of one podcast show (SHARED_NEXT_SCREEN_URL), paged: the next page loads when the
 * list is scrolled to its end. A tap opens the episode player, or the video player for a video
 * show (isVideo).
 */
public class PodcastEpisodeActivity extends BaseAdActivity {

	@Inject
	@Named("podcasts_playlist")
	private AtlasCache imageAtlasCache;

	@Inject
	private ParserFactory parserFactory;

	@InjectView(R.id.header_back_button)
	private View headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView headerTitleTextView;

	@InjectView(R.id.media_list_description)
	private TextView descriptionTextView;

	@InjectView(R.id.media_list)
	private ListView listView;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;

	private AdBannerRequestController.AdBannerWrapper adBannerWrapper;
	/**
	 * Keeps its own list, filled page by page with the same Episode objects that podcast holds.
	 */
	private ArrayAdapter<Episode> adapter;
	/**
	 * Null until the first page arrives; after that it holds every episode loaded so far and the
	 * paging state of the latest page.
	 */
	private PodcastEpisode podcast;
	private boolean isVideo;
	/**
	 * True while a page request is running; it keeps repeated scroll events from starting the same
	 * request twice.
	 */
	private boolean loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_list);

		isVideo = getIntent().getBooleanExtra("isVideo", false);
		headerTitleTextView.setText(getIntent().getStringExtra("nxt_scrn_title"));
		// The additional description is the fallback when no description was passed; the
		// description view is hidden when both are empty.
		String description = getIntent().getStringExtra("EXTRA_PODCAST_DESCRIPTION");
		if (TextUtils.isEmpty(description)) {
			description = getIntent().getStringExtra("EXTRA_PODCAST_ADDITONAL_DESCRIPTION");
		}
		descriptionTextView.setText(description);
		descriptionTextView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		adapter = new ArrayAdapter<Episode>(this, R.layout.media_list_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Episode episode = getItem(position);
				return PodcastActivity.bindRow(getLayoutInflater(), imageAtlasCache, handlerWrapper, convertView, parent,
						episode.getEpisodeTitle(), episode.getEpisodeDescription(), podcast != null ? podcast.getImgUrl() : null);
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openEpisode(adapter.getItem(position));
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires once the last row is visible. With 10 as the first visible row, 5 visible
				// and 15 in total, 10 + 5 >= 15 loads the next page. The totalItemCount > 0 check
				// stops an empty list from requesting anything before the first page is in.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && podcast != null
						&& !podcast.isEol() && !TextUtils.isEmpty(podcast.getNextListUrl()) && !loading) {
					loadPage(podcast.getNextListUrl());
				}
			}
		});

		// The first page's URL comes from the intent; later page URLs come from each loaded page.
		loadPage(getIntent().getStringExtra("SHARED_NEXT_SCREEN_URL"));

		adBannerWrapper = adBannerRequestController.createAndAddBanner(this);
		initializeAdBanner();
	}

	private void loadPage(String url) {
		// Set before the request, so the scroll listener sees a load in progress at once.
		loading = true;
		showIndicator(indicatorImageView);
		mirabexHttpUtils.getPodcastEpisodes(url, handlerWrapper, new DataCallback<PodcastEpisode>() {
			@Override
			public void onReady(PodcastEpisode data) {
				loading = false;
				hideIndicator(indicatorImageView);
				// A null page is treated like a failed load and shows the connection error toast.
				if (data == null) {
					onError(null);
					return;
				}
				if (podcast == null) {
					podcast = data;
					// The intent's title is kept when present; the show name fills the header only
					// when it is empty.
					if (TextUtils.isEmpty(headerTitleTextView.getText())) {
						headerTitleTextView.setText(data.getPodcastName());
					}
				} else {
					// a following page: its episodes join the first page's, its paging replaces it
					podcast.getEpisodes().addAll(data.getEpisodes());
					// Each page's next URL and end flag replace the earlier ones, so paging always
					// continues from the latest page.
					podcast.setNextListUrl(data.getNextListUrl());
					podcast.setEol(data.isEol());
				}
				// Only the new page's episodes are added, so rows already shown stay in place.
				adapter.addAll(data.getEpisodes());
			}

			@Override
			public void onError(Exception e) {
				LogFactory.get().e(PodcastEpisodeActivity.class, "getPodcastEpisodes(...) error", e);
				// Cleared on failure too, so the next scroll to the end retries the load.
				loading = false;
				hideIndicator(indicatorImageView);
				CustomToast.showToast(PodcastEpisodeActivity.this, getString(R.string.connection_error));
			}

			@Override
			public void onTimeout(SocketTimeoutException e) {
				onError(e);
			}
		});
	}

	private void openEpisode(Episode episode) {
		if (isVideo) {
			Intent intent = new Intent();
			intent.setClass(this, VideoActivity.class);
			intent.setPackage(getPackageName());
			// For video shows the episode's audio URL is the address handed to the video player.
			intent.putExtra("uri", episode.getAudioUrl());
			intent.putExtra("finish_on_completion", true);
			MirabexAppUtils.openActivity(this, VideoActivity.class, intent);
			return;
		}
		// The show's episodes become the player's list, so next/previous walk through them.
		String trackName = getIntent().getStringExtra("EXTRA_PODCAST_ADDITONAL_DESCRIPTION");
		ArrayList<DownloadItem> playList = new ArrayList<DownloadItem>();
		DownloadItem selected = null;
		// Only episodes loaded so far enter the playlist; pages not yet fetched are left out.
		for (Episode e : podcast.getEpisodes()) {
			DownloadItem item = PodcastsMediaItemController.downloadItemFromEpisodeAndPodcast(e, podcast);
			item.setTrackName(trackName);
			playList.add(item);
			// Matched by identity: the adapter holds the same Episode objects as podcast, so the
			// tapped one is found here.
			if (e == episode) {
				selected = item;
			}
		}
		// The earlier playlist is cleared first, so the player's list holds only this show's
		// episodes.
		audioServiceController.clearEpisodesPlaylist();
		audioServiceController.addEpisodesToPlayList(playList);

		DownloadItemParser parser = (DownloadItemParser) parserFactory.getParser(DownloadItem.class);
		Intent intent = new Intent();
		intent.setClass(this, EpisodeActivity.class);
		intent.setPackage(getPackageName());
		// The chosen item travels as a JSON string under the key "DownloadItem", and the player's
		// list is already set up for next and previous.
		intent.putExtra(DownloadItem.class.getSimpleName(), parser.serialize(selected, null).toString());
		intent.putExtra(EpisodeActivity.EXTRA_USE_DOWNLOADS, true);
		MirabexAppUtils.openActivity(this, EpisodeActivity.class, intent);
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
