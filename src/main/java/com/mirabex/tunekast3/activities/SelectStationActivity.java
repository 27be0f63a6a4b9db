/*
 * onCreate builds the station list from the SelectMultistationParameters in the intent. It gives
 * the adapter a click listener that reads the row's ViewHolder tag. The pick, back button, system
 * back and now paths all go through finishWith, which sets the result code before finishing.
 * Except on the first start, the auto-close timer runs from onResume, and any key event resets it.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MultistationActivity.ActivityResults;
import com.mirabex.tunekast3.utils.SelectMultistationParameters;
import com.mirabex.tunekast3.utils.StationListAdapter;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import roboguice.inject.InjectView;

/**
 * The stations of one genre or city of the station list. A pick returns RESULT_SELECTED with the
 * station id, back RESULT_BACK, "now" (not on the first start) RESULT_NOW.
 */
public class SelectStationActivity extends BaseActivity {

	@InjectView(R.id.select_station_title)
	private TextView titleTextView;
	@InjectView(R.id.select_station_listview)
	private ListView listView;
	@InjectView(R.id.select_station_back)
	private Button backButton;
	@InjectView(R.id.select_station_now)
	private Button nowButton;

	@Inject
	@Named("podcasts_playlist")
	private AtlasCache atlasCache;

	private boolean isFirst;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_station);

		isFirst = getIntent().getBooleanExtra("is_first", false);
		titleTextView.setText(getIntent().getStringExtra("name"));

		// The extra is keyed by the class's simple name. It must be present, since its items are
		// read right away.
		SelectMultistationParameters parameters = (SelectMultistationParameters) getIntent()
				.getSerializableExtra(SelectMultistationParameters.class.getSimpleName());
		StationListAdapter adapter = new StationListAdapter(this, R.layout.select_station_item,
				MultistationActivity.fillStationsAndPodcasts(this, parameters.getItems(), isFirst));
		adapter.setProperties(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row's tag holds the adapter's ViewHolder, whose id becomes EXTRA_ID in the
				// result.
				StationListAdapter.ViewHolder holder = (StationListAdapter.ViewHolder) v.getTag();
				Intent data = new Intent();
				data.putExtra(ActivityResults.EXTRA_ID, holder.id);
				finishWith(ActivityResults.RESULT_SELECTED, data);
			}
		}, atlasCache);
		listView.setAdapter(adapter);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(ActivityResults.RESULT_BACK, null);
			}
		});
		nowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(ActivityResults.RESULT_NOW, null);
			}
		});
		// On the first start there is no station playing to go back to.
		nowButton.setVisibility(isFirst ? View.GONE : View.VISIBLE);
	}

	private void finishWith(int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		atlasCache.activate();
		// On the first start the list never starts the auto-close timer.
		if (!isFirst) {
			autoCloseController.startTimer();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		atlasCache.cancelAll();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key event resets the timer before normal dispatch. This happens on the first start
		// too, where the timer was never started.
		autoCloseController.reset();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		// Back yields RESULT_BACK rather than the default RESULT_CANCELED, matching the back
		// button.
		finishWith(ActivityResults.RESULT_BACK, null);
	}

	@Override
	protected void onLoad() {
	}

	@Override
	protected void onSave() {
	}

	@Override
	protected void onRestore() {
	}
}
