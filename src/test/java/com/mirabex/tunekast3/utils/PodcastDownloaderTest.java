/*
 * Uses the app's injected PodcastDownloader to fetch media from the local server, and records
 * progress percentages and each item's outcome through listeners. Downloads finish asynchronously.
 * waitFinished therefore sleeps and idles the Robolectric main looper in turns until an outcome
 * arrives or about ten seconds pass.
 */
package com.mirabex.tunekast3.utils;

import android.os.Looper;

import com.mirabex.tunekast3.device.AppTest;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Episode downloads from the station's server: progress, completion, a failed download, and the
 * list kept and read back at the next start.
 */
public class PodcastDownloaderTest extends AppTest {

	private final List<Float> progress = new ArrayList<>();
	private final List<String> finished = new ArrayList<>();

	@Before
	public void listen() throws Exception {
		downloader().registerProgressListeer(new PodcastDownloader.ProgressListener() {
			@Override
			public void onProgress(DownloadItem obj, float percent) {
				progress.add(percent);
			}

			@Override
			public void onUpdated(DownloadItem obj, int position) {
			}
		});
		downloader().registerStatusListener(new PodcastDownloader.StatusListener() {
			public void onReady() {
			}

			public void onItemComplete(DownloadItem obj) {
				finished.add("complete " + obj.getId());
			}

			public void onItemError(DownloadItem obj, Object data) {
				finished.add("error " + obj.getId());
			}

			public void onItemCanceled(DownloadItem obj) {
			}

			public void onItemAdded(DownloadItem obj) {
			}
		});
	}

	@Test
	public void anEpisodeDownloadsWithProgressAndIsReadBackAtTheNextStart() throws Exception {
		downloader().addDownload(item("p1e1", "/media/p1e1.mp3"));
		waitFinished();

		assertEquals("[complete p1e1]", finished.toString());
		// More than two progress values ending at exactly 100 show that progress was reported
		// along the way. 160496 is the byte count expected of the served file.
		assertTrue(progress.size() > 2);
		assertEquals(100f, progress.get(progress.size() - 1), 0);
		assertEquals(PodcastDownloader.States.COMPLETE, downloader().getItemStatus("p1e1").state);
		File file = new File(downloader().findItemInDownloads("p1e1").getFilePath());
		assertEquals(160496, file.length());

		// the next start's downloader reads the kept list back
		PodcastDownloader next = new PodcastDownloader();
		RoboGuice.getInjector(RuntimeEnvironment.getApplication()).injectMembers(next);
		next.initialize(RuntimeEnvironment.getApplication(), 0);
		for (int i = 0; i < 50 && !next.isReady(); i++) {
			Thread.sleep(100);
		}
		assertEquals(file.getPath(), next.getDownloads(false).get(0).getFilePath());
	}

	@Test
	public void aDownloadTheServerRefusesFailsAndLeavesNoFile() throws Exception {
		downloader().addDownload(item("gone", "/media/gone.bin"));
		waitFinished();

		assertEquals("[error gone]", finished.toString());
		assertEquals(PodcastDownloader.States.ERROR, downloader().getItemStatus("gone").state);
		assertTrue(downloader().getDownloads(false).isEmpty());
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "podcasts/gone.bin").exists());
	}

	/** The app's downloader once it has read its kept list. */
	private static PodcastDownloader downloader() throws InterruptedException {
		// Calls initialize on every use and polls isReady up to 50 times at 100 ms before
		// returning.
		PodcastDownloader downloader = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(PodcastDownloader.class);
		downloader.initialize(RuntimeEnvironment.getApplication(), 0);
		for (int i = 0; i < 50 && !downloader.isReady(); i++) {
			Thread.sleep(100);
		}
		return downloader;
	}

	/**
	 * The episode's id and title are both id, and its audio URL points at the given path on the
	 * local server.
	 */
	private DownloadItem item(String id, String path) throws Exception {
		Episode episode = new Episode();
		episode.setId(id);
		episode.setEpisodeTitle(id);
		episode.setAudioUrl(server.getBaseUrl() + path);
		DownloadItem item = new DownloadItem();
		item.setEpisode(episode);
		return item;
	}

	private void waitFinished() throws Exception {
		for (int i = 0; i < 100 && finished.isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
