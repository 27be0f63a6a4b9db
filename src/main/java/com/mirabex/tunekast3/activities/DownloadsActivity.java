/*
 * Lists the downloader's items in an ArrayAdapter whose rows are drawn by PodcastActivity.bindRow,
 * with each row's subtitle worked out from the downloader's current status for that item. The
 * activity listens to podcastDownloader only between onResume and onPause. Status events (ready,
 * added, complete, error, canceled) rebuild the whole list. Progress events only redraw the
 * visible rows, because each redraw asks the downloader for the status again. A tap serializes the
 * item to JSON and opens EpisodeActivity, and a long tap asks before calling removeDownload.
 */
package com.mirabex.tunekast3.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import roboguice.inject.InjectView;

/**
 * The downloaded episodes and those still loading (with their progress). A tap plays the
 * episode; a long tap deletes it (or stops its download) after a question.
 */
public class DownloadsActivity extends BaseAdActivity {

	/**
	 * Artwork cache bound by the "podcasts_playlist" name; it is activated in onResume and has its
	 * pending loads cancelled in onPause.
	 */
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

	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;

	private AdBannerRequestController.AdBannerWrapper adBannerWrapper;
	/**
	 * Holds its own list of items; refresh replaces its whole content, and getView reads each
	 * item's status at draw time.
	 */
	private ArrayAdapter<DownloadItem> adapter;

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

		adapter = new ArrayAdapter<DownloadItem>(this, R.layout.media_list_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				DownloadItem item = getItem(position);
				// The episode title is the row title; the subtitle is the download status, or the
				// podcast name once no special state applies.
				return PodcastActivity.bindRow(getLayoutInflater(), imageAtlasCache, handlerWrapper, convertView, parent,
						item.getEpisode().getEpisodeTitle(), statusText(item), item.getPodcastImgUrl());
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openEpisode(adapter.getItem(position));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				askDelete(adapter.getItem(position));
				// Returning true consumes the long tap, so the plain item click does not also open
				// the episode.
				return true;
			}
		});

		// The banner is created after the list is set up; initializeAdBanner then works with the
		// wrapper that getAdView returns.
		adBannerWrapper = adBannerRequestController.createAndAddBanner(this);
		initializeAdBanner();
	}

	/**
	 * Maps the downloader's state to the subtitle text. IN_PROGRESS truncates the float progress
	 * to an int, so 42.7 is shown as 42. WAITING and ERROR get fixed strings. Every other state
	 * falls to the default and shows the podcast name.
	 */
	private String statusText(DownloadItem item) {
		PodcastDownloader.DownloadStatus status = podcastDownloader.getItemStatus(item.getId());
		switch (status.state) {
			case PodcastDownloader.States.IN_PROGRESS:
				return getString(R.string.downloads_state_loading, (int) status.progress);
			case PodcastDownloader.States.WAITING:
				return getString(R.string.downloads_state_waiting);
			case PodcastDownloader.States.ERROR:
				return getString(R.string.downloads_load_error);
			default:
				return item.getPodcastName();
		}
	}

	/**
	 * Rebuilds from scratch rather than merging, so items that were added, removed or reordered
	 * all show correctly after one call.
	 */
	private void refresh() {
		adapter.clear();
		adapter.addAll(podcastDownloader.getDownloads(true));
	}

	private void openEpisode(DownloadItem item) {
		DownloadItemParser parser = (DownloadItemParser) parserFactory.getParser(DownloadItem.class);
		Intent intent = new Intent();
		intent.setClass(this, EpisodeActivity.class);
		intent.setPackage(getPackageName());
		// The item travels as a JSON string under the key "DownloadItem", the class's simple name.
		intent.putExtra(DownloadItem.class.getSimpleName(), parser.serialize(item, null).toString());
		intent.putExtra(EpisodeActivity.EXTRA_USE_DOWNLOADS, true);
		// Only the single downloaded episode is opened, so the player's next and previous episode
		// controls are switched off.
		intent.putExtra(EpisodeActivity.EXTRA_DISABLE_NEXT_PREV_EPISODE, true);
		MirabexAppUtils.openActivity(this, EpisodeActivity.class, intent);
	}

	private void askDelete(final DownloadItem item) {
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.downloads_delete_question, item.getEpisode().getEpisodeTitle()))
				.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The adapter is not changed here; the row goes away only when a later
						// refresh rebuilds the list.
						podcastDownloader.removeDownload(item.getId());
					}
				})
				.setNegativeButton(R.string.no_button, null)
				.show();
	}

	/**
	 * Every status event triggers a full refresh, whatever item it concerns.
	 */
	private final PodcastDownloader.StatusListener statusListener = new PodcastDownloader.StatusListener() {
		@Override
		public void onReady() {
			refresh();
		}

		@Override
		public void onItemComplete(DownloadItem obj) {
			refresh();
		}

		@Override
		public void onItemError(DownloadItem obj, Object data) {
			refresh();
		}

		@Override
		public void onItemCanceled(DownloadItem obj) {
			refresh();
		}

		@Override
		public void onItemAdded(DownloadItem obj) {
			refresh();
		}
	};

	private final PodcastDownloader.ProgressListener progressListener = new PodcastDownloader.ProgressListener() {
		@Override
		public void onProgress(DownloadItem obj, float progress) {
			// Only a redraw is needed: the list content is unchanged, and statusText reads the new
			// progress while it draws.
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onUpdated(DownloadItem obj, int position) {
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		imageAtlasCache.activate();
		// Listeners are registered before the ready check, so the list is filled either here or by
		// the later onReady callback.
		podcastDownloader.registerStatusListener(statusListener);
		podcastDownloader.registerProgressListeer(progressListener);
		if (podcastDownloader.isReady()) {
			refresh();
		}
	}

	@Override
	protected void onPause() {
		// Listeners are removed first, so no refresh or redraw reaches the adapter while the
		// activity is paused.
		podcastDownloader.unregisterStatusListener(statusListener);
		podcastDownloader.unregisterProgressListener(progressListener);
		super.onPause();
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
