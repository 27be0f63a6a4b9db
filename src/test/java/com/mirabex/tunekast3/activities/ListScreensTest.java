/*
 * Robolectric tests that open each list screen through the menu, using the inherited device driver
 * and server, and check what the screen shows once its data has arrived. Most tests pump the
 * device for a while before reading views, since the content loads after the screen opens. The
 * schedule tests work out today's position in a Monday-first week from the Calendar, and one of
 * them swaps in its own schedule answer for the length of the test.
 */
package com.mirabex.tunekast3.activities;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.views.ScheduleLineView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu's list screens on the station server's data: playlist and song info, schedule, RSS. */
// native graphics, whose text measures and wraps as a phone's does
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListScreensTest extends MenuScreenTest {

	@Test
	public void playlistListsTheSongsAndASongOpensItsInfo() throws Exception {
		openFromMenu("Playlist", PlaylistActivity.class);
		assertNotNull("the server's songs are listed", device.find("Song 2"));
		device.step("click:Song 2");
		SongInfoActivity info = device.waitFor(SongInfoActivity.class, 10000);
		assertNotNull("a song opens its info", info);
		// Gives the info screen time to load before its song title is read.
		device.pump(3000);
		assertEquals("Song 2", ((TextView) info.findViewById(R.id.song_textview)).getText().toString());
	}

	@Test
	public void scheduleShowsTheWeekFromMondayWithTodaysShows() throws Exception {
		ScheduleActivity schedule = openFromMenu("Schedule", ScheduleActivity.class);
		device.pump(3000);
		LinearLayout days = (LinearLayout) schedule.findViewById(R.id.schedule_days_layout);
		String[] names = new DateFormatSymbols().getShortWeekdays();
		assertEquals(7, days.getChildCount());
		assertEquals(names[Calendar.MONDAY], ((TextView) days.getChildAt(0)).getText().toString());
		assertEquals(names[Calendar.SUNDAY], ((TextView) days.getChildAt(6)).getText().toString());
		// Calendar numbers Sunday 1 through Saturday 7, so adding 5 modulo 7 moves Monday (2) to 0
		// and Sunday (1) to 6, while Saturday (7) becomes 12 % 7 = 5.
		int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
		assertTrue("today's day is chosen", days.getChildAt(today).isSelected());
		ScheduleLineView line = (ScheduleLineView) schedule.findViewById(R.id.schedule_line_view);
		// Index 5 is Saturday and 6 is Sunday, whose schedules open with different shows than the
		// weekdays do.
		String firstShow = today == 5 ? "Weekend charts" : today == 6 ? "Sunday brunch" : "Morning Talk";
		assertEquals(firstShow, line.getSchedule().get(0).getActivity());

		// Clears the flag first, so the check after the click sees only a redraw that the click
		// caused.
		shadowOf(line).clearWasInvalidated();
		device.step("click:" + names[Calendar.FRIDAY]);
		assertEquals("Friday night mix", line.getSchedule().get(1).getActivity());
		assertTrue("the chosen day is drawn, even at the same size", shadowOf(line).wasInvalidated());
	}

	@Test
	public void aLongShowIsWrappedAsWideAsItWasMeasured() throws Exception {
		String title = "Talk, news and the music of the week with calls from home";
		StringBuilder days = new StringBuilder();
		for (String day : new String[] {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"}) {
			// Each day gets the same single four-hour show. The comma is written only before the
			// second and later entries, which keeps the JSON array valid.
			days.append(days.length() == 0 ? "" : ",").append("{\"day\": \"").append(day)
					.append("\", \"programs\": [{\"start_time\": \"06:00\", \"end_time\": \"10:00\", \"title\": \"")
					.append(title).append("\"}]}");
		}
		server.answer("/ws/content/getScheduleMaster.php", "{\"days\": [" + days + "]}");
		try {
			ScheduleActivity schedule = openFromMenu("Schedule", ScheduleActivity.class);
			device.pump(3000);
			ScheduleLineView line = (ScheduleLineView) schedule.findViewById(R.id.schedule_line_view);
			// The count comes from the first show's text as laid out when the day is first
			// displayed.
			int shown = line.getSchedule().get(0).getLineCount();
			assertTrue("the show's title wraps", shown > 1);
			// the same day again is laid out at the same size, so only the measure wraps it
			int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
			LinearLayout daysLayout = (LinearLayout) schedule.findViewById(R.id.schedule_days_layout);
			device.step("click:" + ((TextView) daysLayout.getChildAt(today)).getText());
			// Equal counts mean the title was wrapped to the width it was measured at, not to some
			// other width.
			assertEquals(shown, line.getSchedule().get(0).getLineCount());
		} finally {
			// This runs in the finally block, so the schedule path is answered with null again
			// even when an assertion above fails.
			server.answer("/ws/content/getScheduleMaster.php", null);
		}
	}

	@Test
	public void rssListsTheFeedsHeadlinesAndOpensOne() throws Exception {
		// The menu's Facebook entry opens the RSS screen, and its headlines come from the server's
		// feed.
		openFromMenu("Facebook", RssActivity.class);
		device.pump(3000);
		assertNotNull(device.find("Thanks for listening"));
		device.step("click:Live from the studio tonight");
		WebContentActivity page = device.waitFor(WebContentActivity.class, 10000);
		assertNotNull("a headline opens its page", page);
		assertEquals("Live from the studio tonight",
				((TextView) page.findViewById(R.id.header_title_textview)).getText().toString());
	}
}
