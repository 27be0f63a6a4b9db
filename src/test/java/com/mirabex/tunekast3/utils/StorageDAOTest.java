/*
 * Checks that StorageDAO round-trips models through files under a string key and through
 * preferences under the model's class, and that absent or incomplete data reads back as null. Each
 * test gets its own DAO from a Guice injector in which the only binding is the Context, so
 * StorageDAO is built by Guice's just-in-time binding. Models come from recorded server responses
 * parsed with ParserFactory and are then changed, stored, read back and compared field by field.
 */
package com.mirabex.tunekast3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.UserInfo;
import com.mirabex.tunekast3.parsers.ParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * StorageDAO keeping models as their JSON (JsonStorable) in files and in preferences, and reading
 * them back through ParserFactory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StorageDAOTest {

	/**
	 * Rebuilt by createDao before every test.
	 */
	private StorageDAO dao;
	private final ParserFactory factory = new ParserFactory();

	@Before
	public void createDao() {
		final Context context = RuntimeEnvironment.getApplication();
		// The anonymous module supplies only the Context; Guice creates StorageDAO itself and
		// injects that Context wherever the DAO asks for one.
		dao = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(Context.class).toInstance(context);
			}
		}).getInstance(StorageDAO.class);
	}

	/**
	 * The relative path is resolved against the working directory, so the tests must run from the
	 * project root; a missing file fails the test with an IOException. The bytes are decoded as
	 * UTF-8.
	 */
	private static String dataFile(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/stationserver/data", path)), StandardCharsets.UTF_8);
	}

	@Test
	public void profileKeptInFilesIsRestoredWithTheParamsForm() throws Exception {
		String key = "StationProfile_Master";
		// For files, a key that was never written counts as an empty restore.
		assertTrue(dao.hasEmptyRestoreInFiles(key));

		StationProfile profile = factory.getParser(StationProfile.class).parse(dataFile("ws/getStationPrflMaster.php"));
		// The stream URLs and the pre-roll flag are set by hand so the test also covers fields
		// that do not come from the parsed response.
		profile.setStreamUrls(Arrays.asList("http://a.example/live.aac"));
		profile.setPrerollVideoPrerollAudioEnabled(true);
		dao.backupDataToFiles(key, profile);

		assertFalse(dao.hasEmptyRestoreInFiles(key));
		StationProfile restored = dao.restoreDataFromFilesWithParam(StationProfile.class, key, Boolean.FALSE);
		assertEquals("Stand-in FM", restored.getDisplayStationName());
		assertEquals(profile.getStreamUrls(), restored.getStreamUrls());
		assertTrue(restored.isPrerollVideoPrerollAudioEnabled());
		assertEquals(profile.getNavigationControlUrl(), restored.getNavigationControlUrl());
		// The first argument is a regular expression over stored keys; only the key written above
		// matches, so the count is 1.
		assertEquals(1, dao.getKeysInFiles("StationProfile.*", 0).size());
	}

	@Test
	public void modelsKeptInPreferences() throws Exception {
		MultistationMaster list = factory.getParser(MultistationMaster.class).parse(dataFile("ws/getStationList.php"));
		// The id picks which station of the parsed list getLastSelectedMultistationItem returns
		// after the restore.
		list.setLastPlayedStationId("1002");
		dao.backupData(MultistationMaster.class, list);
		assertFalse(dao.hasEmptyRestore(MultistationMaster.class));
		MultistationMaster restored = dao.restoreData(MultistationMaster.class);
		assertEquals("Stand-in Talk", restored.getLastSelectedMultistationItem().getDisplayStationName());
		assertEquals(list.getListMd5(), restored.getListMd5());

		UserInfo user = new UserInfo();
		user.setFirstName("Ann");
		user.setEmail("ann@example.com");
		user.setLoadComplete(true);
		dao.backupData(UserInfo.class, user);
		UserInfo userBack = dao.restoreData(UserInfo.class);
		assertEquals("Ann", userBack.getFirstName());
		assertEquals("ann@example.com", userBack.getEmail());
	}

	@Test
	public void absentOrIncompleteDataRestoresAsNothing() {
		assertNull(dao.restoreData(UserInfo.class));
		// Unlike the file variant, a class never stored in preferences does not count as empty; it
		// counts as empty only after a null has been backed up, as the next two lines show.
		assertFalse(dao.hasEmptyRestore(NavigationControl.class));

		dao.backupData(NavigationControl.class, null);
		assertTrue(dao.hasEmptyRestore(NavigationControl.class));
		assertNull(dao.restoreData(NavigationControl.class));

		NavigationControl incomplete = new NavigationControl();
		// An empty NavigationControl is accepted when written, but it reads back as an empty
		// restore and as null.
		dao.backupDataToFiles("menu", incomplete);
		assertTrue(dao.hasEmptyRestoreInFiles("menu"));
		assertNull(dao.restoreDataFromFiles(NavigationControl.class, "menu"));
		// A key that was never written gives null, not an exception.
		assertNull(dao.restoreDataFromFiles(NavigationControl.class, "never_stored"));
	}
}
