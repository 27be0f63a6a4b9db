/*
 * Stores values under keys in a dao folder of the app's files directory. It checks the bytes on
 * disk, the backup kept beside each file, and which copy restore returns once the current file is
 * damaged.
 */
package com.mirabex.tunekast3.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

/**
 * FileStorage's files: a 16-byte MD5 header before the UTF-8 value, the previous value kept as
 * key.bak, and a damaged file read from its backup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileStorageTest {

	private FileStorage storage;
	private File dir;

	@Before
	public void init() {
		storage = new FileStorage();
		// TYPE_FILES puts the folder under getFilesDir, which is where dir points so the tests can
		// read the files directly.
		assertTrue(storage.tryToInitialize("dao", RuntimeEnvironment.getApplication(), FileStorage.TYPE_FILES));
		dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dao");
	}

	/**
	 * Overwrites the last byte with '#', so the file keeps its length but its value no longer
	 * matches its MD5 header.
	 */
	private static void damage(File file) throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.seek(raf.length() - 1);
			raf.write('#');
		}
	}

	@Test
	public void valueIsStoredAfterItsMd5() throws Exception {
		// Cyrillic text shows the value is written as UTF-8: the first 16 bytes are the digest of
		// those bytes, and the rest of the file is the bytes themselves.
		assertTrue(storage.store("profile", "Радио 1"));
		byte[] file = Files.readAllBytes(new File(dir, "profile").toPath());
		byte[] value = "Радио 1".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(value), Arrays.copyOf(file, 16));
		assertArrayEquals(value, Arrays.copyOfRange(file, 16, file.length));
		assertEquals("Радио 1", storage.restore("profile", "none"));
		assertEquals("none", storage.restore("other", "none"));
	}

	@Test
	public void changedValueKeepsThePreviousAsBackup() throws Exception {
		storage.store("menu", "v1");
		storage.store("menu", "v2");
		assertTrue(new File(dir, "menu.bak").exists());
		// listKeys gives only menu, without menu.bak.
		assertEquals(Collections.singletonList("menu"), storage.listKeys());

		// the same value again neither writes nor rotates
		storage.store("menu", "v2");
		damage(new File(dir, "menu"));
		// Restoring v1 after damage shows that storing v2 again did not rotate v2 into the backup.
		assertEquals("v1", storage.restore("menu", "none"));
	}

	@Test
	public void damagedFileIsNotKeptAsBackup() throws Exception {
		storage.store("list", "v1");
		storage.store("list", "v2");
		damage(new File(dir, "list"));
		// the damaged v2 is dropped on the next store, the backup v1 stays
		storage.store("list", "v3");
		assertEquals("v3", storage.restore("list", "none"));
		damage(new File(dir, "list"));
		assertEquals("v1", storage.restore("list", "none"));

		storage.store("single", "only");
		damage(new File(dir, "single"));
		// A key stored once has no backup, so a damaged file restores the default.
		assertEquals("none", storage.restore("single", "none"));
		assertFalse(new File(dir, "single.bak").exists());
	}
}
