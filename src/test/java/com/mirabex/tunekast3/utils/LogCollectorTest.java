package com.mirabex.tunekast3.utils;

import com.axhive.logging.LogFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import roboguice.RoboGuice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's logs as the Application sets them up: a crash is recorded in a log file; a log handed
 * on for sending is deleted at the next save.
 */
@RunWith(RobolectricTestRunner.class)
public class LogCollectorTest {

	private static File[] collected() {
		File base = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// Looks where the logs are kept: the external files dir, or the internal one where that is
		// null.
		return new File(base != null ? base : RuntimeEnvironment.getApplication().getFilesDir(), "collected_logs").listFiles();
	}

	@Test
	public void aCrashIsRecordedInALogFile() throws Exception {
		LogFactory.get().i(LogCollectorTest.class, "the last step before the crash");
		// Calls the Application's handler directly, so no thread dies. The crash must still put
		// the earlier line into a log file.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));

		boolean recorded = false;
		for (File log : collected()) {
			recorded |= new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("the last step before the crash");
		}
		assertTrue(recorded);
	}

	@Test
	public void aSentLogIsDeletedAtTheNextSave() {
		LogCollector collector = RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(LogCollector.class);
		File sent = collector.saveLog(false);
		// Marking the log as sent is what makes the next save delete it.
		collector.addToSentLogs(sent);
		ShadowSystemClock.advanceBy(Duration.ofMillis(1)); // log files are named by the time
		File next = collector.saveLog(false);

		assertFalse(sent.exists());
		assertTrue(next.exists());
	}
}
