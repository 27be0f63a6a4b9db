/*
 * Binds each MultistationItem to a row, reusing the row's ViewHolder, which is kept as the view's
 * tag. Divider rows show only their title and take no clicks. Station rows show the name and
 * address and get the listener passed to setProperties. setProperties must run before the first
 * getView, because inflation uses its activity and icon loading uses its cache. Icons come from
 * the cache on the main-thread handler and are drawn only if the row still shows the same station.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MultistationItem;
import com.axhive.cache.atlas.AtlasCache;

import java.util.ArrayList;

/**
 * Rows of a station list: icon, name and address of each station, and divider rows with their
 * title. A tap on a station row reaches the click listener with the row's ViewHolder as the view's
 * tag (its id is the station id).
 */
public class StationListAdapter extends ArrayAdapter<MultistationItem> {

	/**
	 * Child views are looked up once when the row is inflated; id is rewritten on every bind so a
	 * late icon callback can compare against it.
	 */
	public static class ViewHolder {
		public String id;
		ImageView icon;
		TextView name;
		TextView address;
	}

	private final int resource;
	/**
	 * Passed to the cache so icon callbacks arrive on the main thread, where the row's views may
	 * be touched.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Activity activity;
	private View.OnClickListener onClickListener;
	private AtlasCache atlasCache;

	public StationListAdapter(Context context, int resource, ArrayList<MultistationItem> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	public void setProperties(Activity activity, View.OnClickListener onClickListener, AtlasCache atlasCache) {
		this.activity = activity;
		this.onClickListener = onClickListener;
		this.atlasCache = atlasCache;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final ViewHolder holder;
		if (v == null) {
			// Inflated with the activity from setProperties, not the constructor's context;
			// attachToRoot is false because the list adds the row itself.
			v = LayoutInflater.from(activity).inflate(resource, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) v.findViewById(R.id.select_station_icon);
			holder.name = (TextView) v.findViewById(R.id.select_station_name);
			holder.address = (TextView) v.findViewById(R.id.select_station_address);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		MultistationItem item = getItem(position);
		holder.id = item.getStationId();
		// A recycled row still shows its last station's icon, so the loading image is set first,
		// before either branch.
		holder.icon.setImageResource(R.drawable.loading);
		if (item.isDivider()) {
			holder.icon.setVisibility(View.GONE);
			holder.address.setVisibility(View.GONE);
			holder.name.setText(item.getText1());
			// A recycled station row still carries the station listener, so it is cleared here to
			// keep divider taps away from it.
			v.setOnClickListener(null);
			v.setClickable(false);
			return v;
		}

		// The divider branch hid the icon and address, so a recycled divider row has to be made
		// visible again.
		holder.icon.setVisibility(View.VISIBLE);
		holder.name.setText(item.getDisplayStationName());
		holder.address.setText(item.getAddress());
		holder.address.setVisibility(TextUtils.isEmpty(item.getAddress()) ? View.GONE : View.VISIBLE);
		v.setOnClickListener(onClickListener);
		if (!TextUtils.isEmpty(item.getIcon())) {
			// The row may be reused for another station before the icon comes; the id tells.
			final String id = item.getStationId();
			atlasCache.loadOrGetDrawable(item.getIcon(), null, item.getIconMd5(), null, null, false, id, new AtlasCache.LoadDrawableCallback() {
				@Override
				public void loaded(Drawable drawable, Object tag) {
					// A null drawable, as from a failed load, leaves the loading image in place.
					if (drawable != null && TextUtils.equals((String) tag, holder.id)) {
						holder.icon.setImageDrawable(drawable);
					}
				}
			}, handler);
		}
		return v;
	}
}
