/*
 * Drives the app on a simulated device to check the main menu in three menu types, the items it
 * lists, and what taps on them do. Before the class runs, four items are spliced into the served
 * navigation control file: a phone call, a web page, exit and share. Tests that change the menu
 * type set it on the station profile and reopen MainActivity so the new form is built. Intents the
 * app sends outside are collected in device.outside, in the order sent.
 */
package com.mirabex.tunekast3.ui;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.device.AppTest;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The main menu in the forms the profile's menu type picks, its items from the station's
 * navigation control (the ad slot not among them), and what a tap on an item does.
 */
public class MainMenuTest extends AppTest {

	@BeforeClass
	public static void startServer() throws Exception {
		Path navigation = new File(serveCopy(), "ws/getNavigationControl.php").toPath();
		String json = new String(Files.readAllBytes(navigation), StandardCharsets.UTF_8);
		// The items go right after the opening bracket of the first items array, so they come
		// first and the file's own items keep their order.
		json = json.replaceFirst("\"items\"\\s*:\\s*\\[", "\"items\": [" + item("Call the station", "callStation", "tel:5551234", "")
				+ item("Station blog", "website", "https://ws.stationapi.example/web/content.html", "web3")
				+ item("Exit", "exit", "", "") + item("Share", "share", "", ""));
		Files.write(navigation, json.getBytes(StandardCharsets.UTF_8));
	}

	private static String item(String name, String appRef, String url, String viewType) {
		// Each item ends with a comma, so it may only be placed before another item in the array.
		return "{\"name\":\"" + name + "\",\"app_ref_name\":\"" + appRef + "\",\"event_name\":\"\",\"nxt_scrn_title\":\"" + name
				+ "\",\"nxt_scrn_url\":\"" + url + "\",\"src_url\":\"\",\"view_type\":\"" + viewType + "\",\"view_scrn\":\"\","
				+ "\"enabled_url\":\"https://ws.stationapi.example/img/station/menu.png\",\"enabled_md5\":\"\"},";
	}

	/** The main screen again as the app reopens it, with the profile's menu type set to type. */
	private MainActivity reopenWithMenuType(MainActivity main, int type) throws Exception {
		// The type is set on the current profile before the new MainActivity starts. The old one
		// is finished so that waitFor returns the new instance, which assertNotSame then checks.
		main.getStationProfile().setMenuType(type);
		main.startActivity(new Intent(main, MainActivity.class));
		main.finish();
		device.pump(3000);
		MainActivity reopened = device.waitFor(MainActivity.class, 10000);
		assertNotSame(main, reopened);
		return reopened;
	}

	private void openMenu() throws Exception {
		device.step("click:menu_button_view");
		device.pump(2000);
	}

	private void tapPlaylistOpensItsScreen() throws Exception {
		openMenu();
		device.step("click:Playlist");
		assertNotNull("the item's screen", device.waitFor(PlaylistActivity.class, 5000));
	}

	@Test
	public void drawerWithTheOldMenuFromTheStationsProfile() throws Exception {
		MainActivity main = startToMain();
		assertEquals(StationProfile.MenuTypes.LEFT_WITH_OLD, main.getStationProfile().getMenuType());
		openMenu();
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.menu_items_list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			names.add(((TextView) rows.getChildAt(i).findViewById(R.id.menu_item_text)).getText().toString());
		}
		assertTrue(names.toString(), names.contains("Playlist") && !names.contains("ad"));
		device.step("click:Playlist");
		assertNotNull("the item's screen", device.waitFor(PlaylistActivity.class, 5000));
	}

	@Test
	public void plainSlidingMenu() throws Exception {
		reopenWithMenuType(startToMain(), StationProfile.MenuTypes.OLD_RIGHT);
		tapPlaylistOpensItsScreen();
	}

	@Test
	public void navigationDrawerMenu() throws Exception {
		reopenWithMenuType(startToMain(), StationProfile.MenuTypes.LEFT);
		tapPlaylistOpensItsScreen();
	}

	@Test
	public void itemsThatLeaveTheApp() throws Exception {
		startToMain();
		openMenu();
		device.step("click:Call the station");
		openMenu();
		device.step("click:Station blog");
		assertEquals(2, device.outside.size());
		assertEquals(Intent.ACTION_DIAL, device.outside.get(0).getAction());
		assertEquals("tel:5551234", device.outside.get(0).getDataString());
		assertEquals(Intent.ACTION_VIEW, device.outside.get(1).getAction());
		assertTrue(device.outside.get(1).getDataString().endsWith("/web/content.html"));

		openMenu();
		device.step("click:Exit");
		device.step("click:Exit");
		device.pump(3000);
		assertTrue("the app ends", device.hasEnded());
	}

	@Test
	public void shareTheAppByEmailFacebookAndTwitter() throws Exception {
		startToMain();
		openMenu();
		device.step("click:Share");
		device.step("click:Email");
		Intent mail = device.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("I am listening to Stand-in FM", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		openMenu();
		device.step("click:Share");
		device.step("click:Facebook");
		assertTrue(device.outside.get(1).getDataString().startsWith("https://www.facebook.com/sharer/sharer.php?u="));

		openMenu();
		device.step("click:Share");
		device.step("click:Twitter");
		assertEquals("Twitter's stand-in refuses the sign-in: nothing leaves the app", 2, device.outside.size());
		assertTrue("the share sheet closes", device.find("Email") == null);
	}
}
