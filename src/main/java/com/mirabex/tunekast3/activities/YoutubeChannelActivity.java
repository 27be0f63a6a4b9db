/*
 * Shows a YouTube channel's newest videos as a list, fetched 20 at a time from a date-ordered
 * search request and appended page after page. The channel id comes from a stored test channel
 * when one is set, otherwise from the nxt_scrn_url extra as given. The scroll listener and
 * loadPage share two fields: `loading` keeps a second request from starting while one is pending,
 * and `lastPage` supplies the next page token and the end-of-list flag. Tapping a row opens the
 * episode screen for that video. The row image cache is activated on resume and its work cancelled
 * on pause.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.YoutubeChannel;
import com.mirabex.tunekast3.models.YoutubeVideoEpisode;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.net.URI;

import roboguice.inject.InjectView;

/**
 * The newest videos of the station's YouTube channel (nxt_scrn_url holds the channel id), read
 * page by page from the YouTube Data API search; a tap plays the video in YoutubeEpisodeActivity.
 */
public class YoutubeChannelActivity extends BaseAdActivity {

	/**
	 * Keys in the default shared preferences, read and written by the static store and load
	 * helpers below.
	 */
	private static final String SHARED_YOUTUBE_DEVELOPER_KEY = "SHARED_YOUTUBE_DEVELOPER_KEY";
	private static final String SHARED_YOUTUBE_TEST_CHANNEL = "SHARED_YOUTUBE_TEST_CHANNEL";
	private static final String YOUTUBE_SEARCH_URL = "https://www.googleapis.com/youtube/v3/search";
	/**
	 * Asks for the snippet and id parts, newest first, 20 results per page; loadPage appends
	 * channelId and key, and pageToken for later pages.
	 */
	private static final String YOUTUBE_SEARCH_QUERY = "?part=snippet,id&order=date&maxResults=20";

	@Inject
	private Config config;

	@Inject
	@Named("podcasts_playlist")
	private AtlasCache imageAtlasCache;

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
	private ArrayAdapter<YoutubeVideoEpisode> adapter;
	private String channelId;
	/**
	 * The last page that arrived without error; null until the first page succeeds, so scrolling
	 * cannot request more before then.
	 */
	private YoutubeChannel lastPage;
	/**
	 * True from the start of a request until its callback runs.
	 */
	private boolean loading;

	/**
	 * The channel id of a YouTube channel url ("…youtube.com/channel/ID…"), or the text itself
	 * when it is a bare channel id ("UC…"); empty when the url is not a channel.
	 */
	public static String getChannelId(String url) {
		// A null or empty url gives "".
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		String value = url.trim();
		// A bare channel id is "UC" followed by exactly 22 letters, digits, underscores or
		// hyphens, 24 characters in all; the trimmed text is returned as it stands.
		if (value.matches("UC[A-Za-z0-9_-]{22}")) {
			return value;
		}
		Uri uri = Uri.parse(value);
		if (uri.getHost() != null && uri.getHost().toLowerCase().endsWith("youtube.com")) {
			java.util.List<String> segments = uri.getPathSegments();
			if (segments.size() >= 2 && "channel".equalsIgnoreCase(segments.get(0))) {
				return segments.get(1);
			}
		}
		return "";
	}

	public static void storeYoutubeDeveloperKey(Context context, String key) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_YOUTUBE_DEVELOPER_KEY, key).apply();
	}

	public static String loadYoutubeDeveloperKey(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_YOUTUBE_DEVELOPER_KEY, null);
	}

	/**
	 * A channel that replaces the station's one, for trying the screen out.
	 */
	public static void storeYoutubeTestChannel(Context context, String channelId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_YOUTUBE_TEST_CHANNEL, channelId).apply();
	}

	private static String loadYoutubeTestChannel(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_YOUTUBE_TEST_CHANNEL, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_list);

		headerTitleTextView.setText(getIntent().getStringExtra("nxt_scrn_title"));
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Each row is built by PodcastActivity's shared row binder from the video's title,
		// description and image url, with this screen's image cache and handler.
		adapter = new ArrayAdapter<YoutubeVideoEpisode>(this, R.layout.media_list_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				YoutubeVideoEpisode video = getItem(position);
				return PodcastActivity.bindRow(getLayoutInflater(), imageAtlasCache, handlerWrapper, convertView, parent,
						video.getTitle(), video.getDescription(), video.getImageUrl());
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(YoutubeChannelActivity.this, YoutubeEpisodeActivity.class);
				intent.setPackage(getPackageName());
				intent.putExtra("EXTRA_VIDEO_ID", adapter.getItem(position).getVideoId());
				intent.putExtra(YoutubeEpisodeActivity.EXTRA_NEED_TO_SHOW_AD_VIDEO, true);
				MirabexAppUtils.openActivity(YoutubeChannelActivity.this, YoutubeEpisodeActivity.class, intent);
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads the next page once the last row is visible. For example, with 20 items,
				// first visible 14 and 6 visible, 14 + 6 >= 20. It also needs a loaded page that
				// is not at its end and no request pending.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && lastPage != null
						&& !lastPage.isEol() && !loading) {
					loadPage(lastPage.getNextPageToken());
				}
			}
		});

		// A stored test channel takes precedence over the channel passed in the intent.
		channelId = loadYoutubeTestChannel(this);
		if (TextUtils.isEmpty(channelId)) {
			channelId = getIntent().getStringExtra("nxt_scrn_url");
		}
		// The first page is requested without a page token.
		loadPage(null);

		adBannerWrapper = adBannerRequestController.createAndAddBanner(this);
		initializeAdBanner();
	}

	private void loadPage(String pageToken) {
		// Set before the request so onScroll cannot start a duplicate while it is pending.
		loading = true;
		showIndicator(indicatorImageView);
		// The channel id and the developer key are URL-encoded before they are appended to the
		// search url.
		String url = searchUrl() + YOUTUBE_SEARCH_QUERY + "&channelId=" + Uri.encode(channelId) + "&key=" + Uri.encode(loadYoutubeDeveloperKey(this));
		if (!TextUtils.isEmpty(pageToken)) {
			// Only later pages carry a token; it is written into the pageToken parameter.
			url = MirabexHttpUtils.replaceParameter(url, "pageToken", pageToken);
		}
		mirabexHttpUtils.getYoutubeChannel(url, handlerWrapper, new DataCallback<YoutubeChannel>() {
			@Override
			public void onReady(YoutubeChannel data) {
				loading = false;
				hideIndicator(indicatorImageView);
				// On a failed page lastPage stays unchanged and loading is cleared, so a later
				// scroll to the end can retry. A failed first page leaves lastPage null, so
				// nothing more loads.
				if (data == null || data.hasError()) {
					LogFactory.get().e(YoutubeChannelActivity.class, "channel error: " + (data != null ? data.getErrorMessage() : "no data"));
					CustomToast.showToast(YoutubeChannelActivity.this, getString(R.string.connection_error));
					return;
				}
				// lastPage is replaced before the rows are added, so the next scroll uses this
				// page's token and end flag.
				lastPage = data;
				adapter.addAll(data.getEpisodes());
			}

			@Override
			public void onError(Exception e) {
				LogFactory.get().e(YoutubeChannelActivity.class, "getYoutubeChannel(...) error", e);
				loading = false;
				hideIndicator(indicatorImageView);
				CustomToast.showToast(YoutubeChannelActivity.this, getString(R.string.connection_error));
			}

			@Override
			public void onTimeout(SocketTimeoutException e) {
				// A timeout gets the same log, indicator reset and toast as any other error.
				onError(e);
			}
		});
	}

	/**
	 * The YouTube Data API's search, or the one config.properties names in youtubeApiUrl (a relative
	 * address is taken on the station server's, customStationProfileUrl).
	 */
	private String searchUrl() {
		String url = config.getProperty("youtubeApiUrl");
		if (TextUtils.isEmpty(url)) {
			return YOUTUBE_SEARCH_URL;
		}
		return URI.create(config.getProperty("customStationProfileUrl", "")).resolve(url).toString();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The image cache is reactivated here because onPause cancels its pending work.
		imageAtlasCache.activate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		imageAtlasCache.cancelAll();
	}

	@Override
	protected AdRequestProperties createAdBannerProperties() {
		// The banner's ad properties are read as JSON from shared preferences under the
		// page-master key.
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
