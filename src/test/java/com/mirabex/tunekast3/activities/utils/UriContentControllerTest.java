/*
 * Drives UriContentController.resloverUrl on a bare Robolectric activity and reads what it started
 * from the activity's shadow, one intent at a time. The helper varies two constructor flags. With
 * the first set, a link with an unhandled scheme opens with ACTION_VIEW. With the third set, the
 * page's own web links go back to it: the call returns false and nothing starts.
 */
package com.mirabex.tunekast3.activities.utils;

import android.app.Activity;
import android.content.Intent;

import com.mirabex.tunekast3.activities.WebControlsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Where UriContentController sends a link, by its scheme. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UriContentControllerTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own activity with an empty
	 * queue of started intents.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private UriContentController controller(boolean openUnknown, boolean leaveWebUrls) {
		return new UriContentController(openUnknown, true, leaveWebUrls, WebControlsActivity.class, "content_url", null, null,
				null, null);
	}

	/**
	 * Takes the next started intent off the shadow's queue and returns null when nothing more was
	 * started, which is how the tests prove that nothing opened.
	 */
	private Intent opened() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void callsAndTextsGoToTheDialerAndMessaging() {
		UriContentController c = controller(false, true);
		assertTrue(c.resloverUrl("tel:5550100", activity));
		Intent dial = opened();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());
		assertTrue(c.isTelHandled());

		// The scheme matches whatever its case and comes out as lower-case sms:, and after this
		// call only the sms flag is set, not the tel one.
		assertTrue(c.resloverUrl("SMS:5550100", activity));
		Intent text = opened();
		assertEquals(Intent.ACTION_SENDTO, text.getAction());
		assertEquals("sms:5550100", text.getDataString());
		assertTrue(c.isSmsHandled() && !c.isTelHandled());

		// Forced to the phone, even an http address is dialled.
		assertTrue(c.fourceUsePhone(true).resloverUrl("http://example.org/5550100", activity));
		assertEquals(Intent.ACTION_DIAL, opened().getAction());

		assertTrue(c.clear().resloverUrl("mailto:studio@example.org", activity));
		assertEquals(Intent.ACTION_SENDTO, opened().getAction());
	}

	@Test
	public void webLinksGoToTheWebScreenOrBackToThePageAndUnknownOnesAsSet() {
		assertFalse("a page's own web links stay in it", controller(false, true).resloverUrl("https://example.org", activity));
		assertNull(opened());

		assertTrue(controller(false, false).resloverUrl("example.org/news", activity));
		Intent web = opened();
		assertEquals(WebControlsActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://example.org/news", web.getStringExtra("content_url"));

		assertFalse(controller(false, false).resloverUrl("market://details?id=x", activity));
		assertNull(opened());
		assertTrue(controller(true, false).resloverUrl("market://details?id=x", activity));
		assertEquals(Intent.ACTION_VIEW, opened().getAction());

		UriContentController resolveOnly = controller(true, false).justReslobeUrl(true);
		assertTrue(resolveOnly.resloverUrl("tel:5550100", activity));
		assertNull("resolving only opens nothing", opened());
		assertEquals("tel:5550100", resolveOnly.getReslovedUrl());
	}
}
