/*
 * Follows the app from launch to the main screen and the rules around it. startToMain and toMain
 * from AppTest take the device through the terms and the station profile. The tests check the
 * terms MD5 kept in default shared preferences, the registration screen when the server config
 * turns it on, and the radio continuing in the background. A fresh Device launched against the
 * same preferences shows whether the terms screen is asked for again.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.device.AppTest;
import com.mirabex.tunekast3.device.Device;
import com.mirabex.tunekast3.utils.FileStorage;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: terms accepted on screen, the station profile from the server, the main screen with
 * the station's name; the terms rule, registration, and the radio left in the background and the
 * way back from the notification.
 */
public class StartTest extends AppTest {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * The terms are hashed from the asset whose path the app's resources give, the same text the
	 * licence screen shows, so the stored hash can be compared with it.
	 */
	private static String termsMd5() {
		return FileStorage.getMD5ForString(MirabexHttpUtils.loadStringFromFileInAssets(RuntimeEnvironment.getApplication(),
				RuntimeEnvironment.getApplication().getString(R.string.path_to_default_terms)));
	}

	@Test
	public void startOpensTheMainScreenWithTheStation() throws Exception {
		MainActivity main = startToMain();
		assertEquals("Stand-in FM", ((TextView) main.findViewById(R.id.station_title)).getText().toString());
		// the accepted terms are kept by their MD5
		assertEquals(termsMd5(), prefs().getString(SplashActivity.SHARED_LICENCE_MD5, ""));
	}

	@Test
	public void declineEndsTheApp() throws Exception {
		// No accepted terms exist in this test, so the launch stops on the licence screen where
		// Decline is tapped.
		device = new Device().launch(3000);
		device.step("click:licence_decline");
		device.pump(1000);
		assertTrue(device.hasEnded());
	}

	@Test
	public void acceptedTermsAreNotAskedAgain() throws Exception {
		startToMain();
		// The second Device launches against the preferences the first left, so the stored MD5
		// skips the terms screen.
		device.shutdown();
		device = new Device().launch(4000);
		assertFalse(device.isTop(LicenceActivity.class));
		toMain();
	}

	@Test
	public void changedTermsAreAskedAgain() throws Exception {
		// Any MD5 other than the current terms' hash counts as changed terms, so the licence
		// screen comes back.
		prefs().edit().putString(SplashActivity.SHARED_LICENCE_MD5, "0123456789abcdef0123456789abcdef").commit();
		device = new Device().launch(4000);
		assertTrue(device.isTop(LicenceActivity.class));
	}

	@Test
	public void registrationRefusesAnEmptyFieldAndIsKept() throws Exception {
		// The server config enables registration before launch, so the screen appears after the
		// terms and any hints.
		config("supportUserRegistration", "true");
		startAndAccept();
		assertNotNull(waitPastHints(RegistrationActivity.class));
		device.step("click:registration_send");
		// The empty form is refused with a toast and the screen stays; the ZIP code is the field
		// named in the toast.
		assertEquals("Please enter your ZIP code", ShadowToast.getTextOfLatestToast());
		assertTrue(device.isTop(RegistrationActivity.class));

		device.step("type:registration_email=listener@example.com");
		device.step("type:registration_zipcode=12345");
		device.step("click:registration_send");
		toMain();
		// Both the shown flag and the entered data are stored as JSON under their keys, so
		// registration is not shown again.
		assertTrue(prefs().getBoolean("SHARED_REGISTRATION_WAS_SHOWN", false));
		assertEquals("listener@example.com",
				new JSONObject(prefs().getString("SHARED_REGISTRATION_DATA", "{}")).getString("email"));
	}

	@Test
	public void backContinuesTheRadioInTheBackgroundAndTheNotificationBringsTheMainScreenBack() throws Exception {
		MainActivity main = startToMain();
		device.step("back");
		// Back on the main screen asks whether to keep the radio playing; OK sends the app to the
		// background without finishing it.
		device.step("click:OK"); // continue radio in background
		assertTrue("the app goes to the background", device.inBackground());
		assertFalse("its screen is left", main.isFinishing());
		device.pump(2000);
		assertTrue("the radio plays on", main.getAudioServiceController().isPlayingOrBuffering());

		device.perform("notify");
		// Idling the main looper runs the notification's broadcast so the launch it starts can be
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// AfterNotificationReceiver opens the app as its launcher icon does, which brings the task back
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		device.pump(1000);
		assertFalse(device.inBackground());
		// The very same MainActivity comes back on top, so the task is resumed rather than a new
		// main screen built.
		assertSame(main, device.top());
	}
}
