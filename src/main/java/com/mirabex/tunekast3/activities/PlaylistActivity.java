/*
 * Requests a Playlist from nxt_scrn_url through mirabexHttpUtils and shows its cells in a list;
 * each row has title, subtitle, time text and cover art. Every load result passes through
 * testingHelper hooks at its TestPoint. The URL and data can be swapped before use, and success,
 * error or timeout are reported afterwards. The loading indicator is shown before the request and
 * hidden in every callback. A tap opens SongInfoActivity only for cells that carry an action URL.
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
import com.mirabex.tunekast3.models.CommonCellItem;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.test.TestPoint;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

/**
 * The songs played lately (nxt_scrn_url gives the list); a song opens its song info.
 */
public class PlaylistActivity extends BaseAdActivity {

	/**
	 * Artwork cache bound by the "current_master" name; it is activated in onResume and cancelled
	 * in onPause.
	 */
	@Inject
	@Named("current_master")
	private AtlasCache imageAtlasCache;

	@InjectView(R.id.header_back_button)
	private View headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView headerTitleTextView;

	@InjectView(R.id.playlist_list)
	private ListView listView;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;

	private AdBannerRequestController.AdBannerWrapper adBannerWrapper;
	private ArrayAdapter<CommonCellItem> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist);

		headerTitleTextView.setText(getIntent().getStringExtra("nxt_scrn_title"));
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		adapter = new ArrayAdapter<CommonCellItem>(this, R.layout.playlist_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycles the row view when the list offers one, so every field below must be set
				// again for the new item.
				View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.playlist_item, parent, false);
				CommonCellItem item = getItem(position);
				((TextView) view.findViewById(R.id.playlist_item_title)).setText(item.getCellTitle());
				((TextView) view.findViewById(R.id.playlist_item_subtitle)).setText(item.getCellSubtitle());
				((TextView) view.findViewById(R.id.playlist_item_time)).setText(item.getCellText());
				final ImageView image = (ImageView) view.findViewById(R.id.playlist_item_image);
				// The placeholder is set first, so a recycled row never keeps the previous song's
				// cover while the new one loads.
				image.setImageResource(R.drawable.screens_no_cover);
				// The URL is stored as the view tag, so the load callback can tell whether the row
				// still shows the same item.
				image.setTag(item.getCellImg());
				if (!TextUtils.isEmpty(item.getCellImg())) {
					// Requests the image at the image view's layout width. The URL is passed as
					// the tag the callback gets back, and results are delivered on
					// handlerWrapper's handler.
					imageAtlasCache.loadOrGetDrawable(item.getCellImg(), null, null, image.getLayoutParams().width, null, false,
							item.getCellImg(), new AtlasCache.LoadDrawableCallback() {
								@Override
								public void loaded(Drawable drawable, Object tag) {
									// The row may show another song by now.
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
				CommonCellItem item = adapter.getItem(position);
				// Cells without an action URL are not tappable in effect: the tap does nothing.
				if (!TextUtils.isEmpty(item.getCellAtnUrl())) {
					Intent intent = new Intent();
					intent.setClass(PlaylistActivity.this, SongInfoActivity.class);
					intent.setPackage(getPackageName());
					intent.putExtra("nxt_scrn_url", item.getCellAtnUrl());
					// The song screen gets the cell's URL and uses the cell title as its header.
					intent.putExtra("nxt_scrn_title", item.getCellTitle());
					MirabexAppUtils.openActivity(PlaylistActivity.this, SongInfoActivity.class, intent);
				}
			}
		});

		// Loading starts in onCreate only, so the list is not reloaded when the activity resumes.
		loadPlaylist(getIntent().getStringExtra("nxt_scrn_url"));

		adBannerWrapper = adBannerRequestController.createAndAddBanner(this);
		initializeAdBanner();
	}

	private void loadPlaylist(String url) {
		showIndicator(indicatorImageView);
		// The testing helper may replace the URL before the request is made.
		url = testingHelper.prepareTestData(TestPoint.TestPlaylist.ACTIVITY_PREPAE_URL, url, this);
		mirabexHttpUtils.getPlaylist(url, handlerWrapper, new DataCallback<Playlist>() {
			@Override
			public void onReady(Playlist data) {
				data = testingHelper.prepareTestData(TestPoint.TestPlaylist.ACTIVITY_NEXT_DATA_LOADED, data, PlaylistActivity.this);
				hideIndicator(indicatorImageView);
				adapter.clear();
				// The list is replaced, not appended, so each load shows exactly one playlist.
				adapter.addAll(data.getPlaylistCells());
				testingHelper.test(TestPoint.TestPlaylist.ACTIVITY_LOAD_COMPLETE, PlaylistActivity.this, data);
			}

			@Override
			public void onError(Exception e) {
				LogFactory.get().e(PlaylistActivity.class, "getPlaylist(...) error", e);
				hideIndicator(indicatorImageView);
				// Errors and timeouts show the same connection error toast and differ only in log
				// text and test point.
				CustomToast.showToast(PlaylistActivity.this, getString(R.string.connection_error));
				testingHelper.test(TestPoint.TestPlaylist.ACTIVITY_LOAD_ERROR, PlaylistActivity.this, e);
			}

			@Override
			public void onTimeout(SocketTimeoutException e) {
				LogFactory.get().e(PlaylistActivity.class, "getPlaylist(...) timeout", e);
				hideIndicator(indicatorImageView);
				CustomToast.showToast(PlaylistActivity.this, getString(R.string.connection_error));
				testingHelper.test(TestPoint.TestPlaylist.ACTIVITY_LOAD_TIMEOUT, PlaylistActivity.this, e);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		imageAtlasCache.activate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels pending artwork loads while the screen is not visible; onResume activates the
		// cache again.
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
