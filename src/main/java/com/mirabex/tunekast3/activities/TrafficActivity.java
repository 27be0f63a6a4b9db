/*
 * onCreate builds a row adapter whose play buttons ask audioServiceController about each report's
 * id. It then loads the traffic master from the intent url, or from trafficHelper's default url.
 * When the data arrives, loadTraffic stores it in trafficMaster, shares it with trafficHelper and
 * calls showTraffic to fill the list, the legend and the play-all button. Playback changes come
 * back as broadcasts to playerUiReceiver, which redraws the rows and the play-all label. The
 * receiver is registered in onCreate and removed in onDestroy. Row and legend images both go
 * through loadImage and imageAtlasCache.
 */
package com.mirabex.tunekast3.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.TrafficItem;
import com.mirabex.tunekast3.models.TrafficLegendItem;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

/**
 * The traffic service's reports (nxt_scrn_url): each with its road condition, to play or stop on
 * its own, "play all" to hear them one after another, and the road-condition legend.
 */
public class TrafficActivity extends BaseAdActivity {

	@Inject
	@Named("current_master")
	private AtlasCache imageAtlasCache;

	@Inject
	private TrafficHelper trafficHelper;

	@InjectView(R.id.header_back_button)
	private View headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView headerTitleTextView;

	@InjectView(R.id.traffic_city)
	private TextView cityTextView;

	@InjectView(R.id.traffic_play_all_button)
	private TextView playAllButton;

	@InjectView(R.id.traffic_list)
	private ListView listView;

	@InjectView(R.id.traffic_legend_layout)
	private LinearLayout legendLayout;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;

	private AdBannerRequestController.AdBannerWrapper adBannerWrapper;
	private ArrayAdapter<TrafficItem> adapter;
	/**
	 * Null until the first successful load. Play all only becomes visible after showTraffic has
	 * found items.
	 */
	private TrafficMaster trafficMaster;

	/** Traffic audio changes (category TRAFFIC) redraw the play/stop buttons. */
	private final BroadcastReceiver playerUiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (UiController.Category.fromIntent(intent) == UiController.Category.TRAFFIC) {
				// Rebinding the rows makes each play button read the current playing state again.
				adapter.notifyDataSetChanged();
				updatePlayAllButton();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic);

		headerTitleTextView.setText(R.string.traffic_title);
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Hidden until showTraffic finds at least one report.
		playAllButton.setVisibility(View.GONE);
		playAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// It stops only when play all is set and traffic audio is actually playing. In any
				// other state, including play all set but nothing playing, a click starts play all
				// again.
				if (trafficHelper.isPlayAll() && audioServiceController.isPlayTraffic()) {
					trafficHelper.updateRequestGenerator();
					audioServiceController.stopTraffic(true);
				} else {
					trafficHelper.startPlayAll(trafficMaster, handlerWrapper, new Runnable() {
						@Override
						public void run() {
							DialogUtils.showMessageBox(TrafficActivity.this, getString(R.string.traffic_service_unavalable));
						}
					});
				}
			}
		});

		adapter = new ArrayAdapter<TrafficItem>(this, R.layout.traffic_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.traffic_item, parent, false);
				final TrafficItem item = getItem(position);
				((TextView) view.findViewById(R.id.traffic_item_line1)).setText(item.getLine1());
				((TextView) view.findViewById(R.id.traffic_item_line2)).setText(item.getLine2());
				loadImage((ImageView) view.findViewById(R.id.traffic_item_condition_image), item.getRoadConditionImageUrl());
				TextView play = (TextView) view.findViewById(R.id.traffic_item_play_button);
				// The playing state is read once per bind and captured here. A click acts on that
				// captured state, and the receiver rebinds the rows whenever it changes.
				final boolean playing = audioServiceController.isPlayTrafficWithId(item.getId());
				play.setText(playing ? R.string.traffic_stop_button : R.string.traffic_play_button);
				play.setSelected(playing);
				// INVISIBLE rather than GONE keeps the row layout the same for reports without
				// audio.
				play.setVisibility(TextUtils.isEmpty(item.getAudioUrl()) ? View.INVISIBLE : View.VISIBLE);
				play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (playing) {
							audioServiceController.stopTraffic(true);
						} else {
							// Playing a single report first calls updateRequestGenerator, as the
							// play-all stop path does.
							trafficHelper.updateRequestGenerator();
							audioServiceController.playTraffic(false, item.getId(), item.getAudioUrl());
						}
					}
				});
				return view;
			}
		};
		listView.setAdapter(adapter);

		String url = getIntent().getStringExtra("nxt_scrn_url");
		// An empty intent url falls back to trafficHelper's traffic url.
		loadTraffic(TextUtils.isEmpty(url) ? trafficHelper.getTrafficUrl() : url);

		// The receiver is registered only after adapter has been assigned above, so its onReceive
		// never sees a null adapter.
		broadcastManager.getAndRegister(broadcastGroupAdapter, playerUiReceiver,
				new IntentFilter("com.mirabex.tunekast1717_139PlayerUi.Update"));

		adBannerWrapper = adBannerRequestController.createAndAddBanner(this);
		initializeAdBanner();
	}

	private void loadTraffic(String url) {
		showIndicator(indicatorImageView);
		mirabexHttpUtils.getTrafficMaster(url, handlerWrapper, new DataCallback<TrafficMaster>() {
			@Override
			public void onReady(TrafficMaster data) {
				hideIndicator(indicatorImageView);
				// The loaded data passes through testingHelper.prepareTestData, and its result
				// rather than data itself is stored and shared with trafficHelper. showTraffic
				// reads trafficMaster as non-null.
				trafficMaster = testingHelper.prepareTestData(1120, data, TrafficActivity.this);
				trafficHelper.setTrafficMaster(trafficMaster);
				showTraffic();
			}

			@Override
			public void onError(Exception e) {
				LogFactory.get().e(TrafficActivity.class, "getTrafficMaster(...) error", e);
				hideIndicator(indicatorImageView);
				// Errors show a message box, while timeouts show only a toast. Neither changes
				// trafficMaster, so any earlier list stays.
				DialogUtils.showMessageBox(TrafficActivity.this, getString(R.string.traffic_service_unavalable));
			}

			@Override
			public void onTimeout(SocketTimeoutException e) {
				LogFactory.get().e(TrafficActivity.class, "getTrafficMaster(...) timeout", e);
				hideIndicator(indicatorImageView);
				CustomToast.showToast(TrafficActivity.this, getString(R.string.connection_error));
			}
		});
	}

	private void showTraffic() {
		// The header keeps the default traffic title unless the page names one.
		if (!TextUtils.isEmpty(trafficMaster.getPageTitle())) {
			headerTitleTextView.setText(trafficMaster.getPageTitle());
		}
		cityTextView.setText(trafficMaster.getCity());
		// Clearing first makes a reload replace the rows instead of appending to them.
		adapter.clear();
		if (trafficMaster.getItems() != null) {
			adapter.addAll(trafficMaster.getItems());
		}
		// Example: a master with 3 items shows the button. One with no items hides it and also
		// brings up the no-reports message below.
		playAllButton.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
		updatePlayAllButton();

		// The legend is rebuilt from scratch on each load.
		legendLayout.removeAllViews();
		if (trafficMaster.getLegendItems() != null) {
			for (TrafficLegendItem legend : trafficMaster.getLegendItems()) {
				View view = getLayoutInflater().inflate(R.layout.traffic_legend_item, legendLayout, false);
				((TextView) view.findViewById(R.id.traffic_legend_title)).setText(legend.getTitle());
				loadImage((ImageView) view.findViewById(R.id.traffic_legend_image), legend.getImgUrl());
				legendLayout.addView(view);
			}
		}
		if (adapter.getCount() == 0) {
			DialogUtils.showMessageBox(this, getString(R.string.traffic_no_reports));
		}
	}

	private void updatePlayAllButton() {
		// This is the same test as in the click handler, so the label reads stop exactly when a
		// click would stop.
		boolean playingAll = trafficHelper.isPlayAll() && audioServiceController.isPlayTraffic();
		playAllButton.setText(playingAll ? R.string.traffic_stop_button : R.string.traffic_play_all_button);
		playAllButton.setSelected(playingAll);
	}

	private void loadImage(final ImageView image, String url) {
		// Placeholder and tag are reset on every call, since row views are recycled. The tag check
		// in the callback drops an image that arrives after the view was rebound to another url.
		image.setImageResource(R.drawable.screens_no_cover);
		image.setTag(url);
		if (!TextUtils.isEmpty(url)) {
			imageAtlasCache.loadOrGetDrawable(url, null, null, image.getLayoutParams().width, null, false, url,
					new AtlasCache.LoadDrawableCallback() {
						@Override
						public void loaded(Drawable drawable, Object tag) {
							if (drawable != null && tag.equals(image.getTag())) {
								image.setImageDrawable(drawable);
							}
						}
					}, handlerWrapper.getHandler());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		imageAtlasCache.activate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Image loads are cancelled while paused; onResume reactivates the cache.
		imageAtlasCache.cancelAll();
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy, pairing with the registration in onCreate.
		broadcastManager.unregisterIfExist(broadcastGroupAdapter, playerUiReceiver);
		super.onDestroy();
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
