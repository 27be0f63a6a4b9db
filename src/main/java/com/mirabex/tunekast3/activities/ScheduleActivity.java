/*
 * onCreate builds seven day tabs in daysLayout and starts loadSchedule. When the schedule arrives,
 * it is kept in the schedule field and today's tab is chosen. showDay is the one place that marks
 * a tab selected and feeds the line view, gathering the items of every day whose number matches. A
 * tab's position in daysLayout serves as its day number, so the layout must hold only these tabs.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.ScheduleItem;
import com.mirabex.tunekast3.models.ScheduleOneDay;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.mirabex.tunekast3.views.ScheduleLineView;

import java.net.SocketTimeoutException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * The station's weekly programme (nxt_scrn_url): one tab a day, Monday first, today's chosen at
 * the start; the chosen day's programmes are drawn by a ScheduleLineView.
 */
public class ScheduleActivity extends BaseAdActivity {

	@InjectView(R.id.header_back_button)
	private View headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView headerTitleTextView;

	@InjectView(R.id.schedule_days_layout)
	private LinearLayout daysLayout;

	@InjectView(R.id.schedule_line_view)
	private ScheduleLineView scheduleLineView;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;

	private AdBannerRequestController.AdBannerWrapper adBannerWrapper;
	private Schedule schedule;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule);

		headerTitleTextView.setText(getIntent().getStringExtra("nxt_scrn_title"));
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Tabs for the days 0 (Monday) .. 6 (Sunday), as ScheduleOneDay numbers them.
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int day = 0; day < 7; day++) {
			TextView tab = (TextView) getLayoutInflater().inflate(R.layout.schedule_day_tab, daysLayout, false);
			// DateFormatSymbols indexes weekday names by Calendar constants, with SUNDAY as 1 and
			// MONDAY as 2. So day 0 reads index 2 and day 5 reads index 7 (Saturday), while day 6
			// wraps to Sunday's index 1.
			tab.setText(names[day == 6 ? Calendar.SUNDAY : Calendar.MONDAY + day]);
			final int selected = day;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tab clicked before the schedule loads shows an empty day, since schedule
					// is still null.
					showDay(selected);
				}
			});
			daysLayout.addView(tab);
		}

		loadSchedule(getIntent().getStringExtra("nxt_scrn_url"));

		adBannerWrapper = adBannerRequestController.createAndAddBanner(this);
		initializeAdBanner();
	}

	private void loadSchedule(String url) {
		showIndicator(indicatorImageView);
		mirabexHttpUtils.getSchedule(url, handlerWrapper, new DataCallback<Schedule>() {
			@Override
			public void onReady(Schedule data) {
				hideIndicator(indicatorImageView);
				// A null result is kept too, and showDay then draws an empty list. Example for the
				// formula below: on a Sunday DAY_OF_WEEK is 1 and (1 + 5) % 7 = 6; on a Monday it
				// is 2, giving 0.
				schedule = data;
				// Calendar counts Sunday as 1, the schedule Monday as 0.
				showDay((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7);
			}

			@Override
			public void onError(Exception e) {
				LogFactory.get().e(ScheduleActivity.class, "getSchedule(...) error", e);
				hideIndicator(indicatorImageView);
				// showDay isn't called here, so the tabs, the line view and the schedule field
				// stay as they were.
				CustomToast.showToast(ScheduleActivity.this, getString(R.string.connection_error));
			}

			@Override
			public void onTimeout(SocketTimeoutException e) {
				onError(e);
			}
		});
	}

	private void showDay(int day) {
		for (int i = 0; i < daysLayout.getChildCount(); i++) {
			// Only the tab at the day's index ends up selected.
			daysLayout.getChildAt(i).setSelected(i == day);
		}
		List<ScheduleLineView.ScheduleItem> lines = new ArrayList<ScheduleLineView.ScheduleItem>();
		if (schedule != null) {
			// Every entry with this day number adds its items, so two entries for the same day are
			// drawn together in the order they come.
			for (ScheduleOneDay oneDay : schedule.getDays()) {
				if (oneDay.getNumOfDay() == day) {
					for (ScheduleItem item : oneDay.getScheduleItems()) {
						lines.add(new ScheduleLineView.ScheduleItem(item.getStartTime(), item.getEndTime(), item.getTitle()));
					}
				}
			}
		}
		scheduleLineView.setSchedule(lines);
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
