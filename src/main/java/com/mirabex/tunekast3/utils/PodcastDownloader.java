/*
 * initialize starts a single-thread executor and runs restore on it first. restore loads the
 * stored list, posts onReady and queues unfinished items. Each queued load streams one episode to
 * a file and publishes its progress through loadingId and loadingProgress, which getItemStatus
 * reads. After a load finishes, the list is saved. removeDownload stops a running load by setting
 * canceledId, which the read loop checks. The downloads list is shared across threads and guarded
 * by synchronizing on it.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.models.DownloadItem;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads podcast episodes one at a time into the app's files folder and keeps the list of
 * downloads (queued, loading, complete or failed) in storage. Listeners are called on the main
 * thread.
 */
@Singleton
public class PodcastDownloader implements ObjectManager.ManagedObject {

	/**
	 * Name under which StorageDAO keeps the serialized list.
	 */
	private static final String STORAGE_NAME = "PODCAST_DOWNLOADS";
	/**
	 * Subfolder of the internal files directory.
	 */
	private static final String FOLDER = "podcasts";

	/**
	 * Download states as the episode screen reads them.
	 */
	public static class States {
		public static final int NOT_DOWNLOADED = 0;
		public static final int IN_PROGRESS = 1;
		public static final int COMPLETE = 2;
		public static final int WAITING = 3;
		public static final int ERROR = 4;
	}

	public static class DownloadStatus {
		/**
		 * Percent, 0 to 100.
		 */
		public int state;
		public float progress;

		public DownloadStatus(int state, float progress) {
			this.state = state;
			this.progress = progress;
		}
	}

	public interface StatusListener {
		void onReady();

		void onItemComplete(DownloadItem obj);

		void onItemError(DownloadItem obj, Object data);

		void onItemCanceled(DownloadItem obj);

		void onItemAdded(DownloadItem obj);
	}

	public interface ProgressListener {
		void onProgress(DownloadItem obj, float progress);

		void onUpdated(DownloadItem obj, int position);
	}

	@Inject
	private StorageDAO storageDAO;

	private Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<DownloadItem> downloads = new ArrayList<DownloadItem>();
	private final CopyOnWriteArrayList<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();
	private final CopyOnWriteArrayList<ProgressListener> progressListeners = new CopyOnWriteArrayList<ProgressListener>();
	private ExecutorService executor;
	/**
	 * Id of the episode now downloading, null between loads; volatile because the worker writes it
	 * and other threads read it.
	 */
	private volatile String loadingId;
	private volatile float loadingProgress;
	/**
	 * Set by removeDownload; the read loop checks it on each buffer, and load clears it
	 * afterwards.
	 */
	private volatile String canceledId;
	private volatile boolean ready = false;
	private boolean initialized = false;

	@Override
	public int getName() {
		return ObjectManager.Names.PODCAST_DOWNLOADER;
	}

	@Override
	public void configure(Context ctx, Object initializer) {
		context = ctx.getApplicationContext();
	}

	@Override
	public void initialize(Context ctx, int initContext) {
		if (initialized) {
			return;
		}
		if (context == null) {
			context = ctx.getApplicationContext();
		}
		// With one thread, restore and all loads run one after another in submission order.
		executor = Executors.newSingleThreadExecutor();
		initialized = true;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				restore();
			}
		});
	}

	@Override
	public void dispose() {
		if (executor != null) {
			// shutdownNow interrupts the running load, whose loop sees isInterrupted and treats it
			// as a cancel; schedule does nothing once executor is null.
			executor.shutdownNow();
			executor = null;
		}
		initialized = false;
		ready = false;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Reads the stored list; unfinished items are queued again, items whose file is gone are
	 * dropped.
	 */
	private void restore() {
		ArrayList<DownloadItem> stored = storageDAO.restoreSerialazableFromFiles(STORAGE_NAME);
		ArrayList<DownloadItem> toLoad = new ArrayList<DownloadItem>();
		synchronized (downloads) {
			downloads.clear();
			if (stored != null) {
				for (DownloadItem item : stored) {
					// Completed items whose file is gone are dropped; failed items stay listed but
					// are not retried.
					if (item.isDownloadComplete() && !item.checkFileExist()) {
						continue;
					}
					downloads.add(item);
					if (!item.isDownloadComplete() && !item.hasDownloadErrors()) {
						toLoad.add(item);
					}
				}
			}
		}
		LogFactory.get().i(PodcastDownloader.class, "Restored downloads: " + downloads.size());
		ready = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (StatusListener l : statusListeners) {
					l.onReady();
				}
			}
		});
		// Queued only after onReady is posted and the list is filled, so each load finds its item
		// in the list.
		for (DownloadItem item : toLoad) {
			schedule(item);
		}
	}

	private void save() {
		synchronized (downloads) {
			// A copy is taken under the lock, so storage gets a consistent snapshot.
			storageDAO.backupSerializableToFiles(STORAGE_NAME, new ArrayList<DownloadItem>(downloads));
		}
	}

	public DownloadItem findItemInDownloads(String id) {
		if (id == null) {
			return null;
		}
		synchronized (downloads) {
			for (DownloadItem item : downloads) {
				// Ids match ignoring case, so "Ep1" finds "ep1".
				if (id.equalsIgnoreCase(item.getId())) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * @param withUnfinished false lists only the episodes that are downloaded and playable.
	 */
	public ArrayList<DownloadItem> getDownloads(boolean withUnfinished) {
		ArrayList<DownloadItem> result = new ArrayList<DownloadItem>();
		synchronized (downloads) {
			for (DownloadItem item : downloads) {
				if (withUnfinished || (item.isDownloadComplete() && !item.hasDownloadErrors())) {
					result.add(item);
				}
			}
		}
		return result;
	}

	public DownloadStatus getItemStatus(String id) {
		DownloadItem item = findItemInDownloads(id);
		if (item == null) {
			return new DownloadStatus(States.NOT_DOWNLOADED, 0);
		}
		// An error outranks completion; a listed item that is neither failed, complete nor the one
		// loading is WAITING.
		if (item.hasDownloadErrors()) {
			return new DownloadStatus(States.ERROR, 0);
		}
		if (item.isDownloadComplete()) {
			return new DownloadStatus(States.COMPLETE, 100);
		}
		if (item.getId().equalsIgnoreCase(loadingId)) {
			return new DownloadStatus(States.IN_PROGRESS, loadingProgress);
		}
		return new DownloadStatus(States.WAITING, 0);
	}

	/**
	 * Queues the episode; an episode already in the list (not failed) is left as it is.
	 */
	public void addDownload(DownloadItem item) {
		DownloadItem existing = findItemInDownloads(item.getId());
		// Only a failed entry is replaced: it is removed, and the new item is reset to a fresh,
		// unfinished state.
		if (existing != null && !existing.hasDownloadErrors()) {
			return;
		}
		synchronized (downloads) {
			if (existing != null) {
				downloads.remove(existing);
			}
			item.setDownloadComplete(false);
			item.setDownloadErrors(false);
			item.setFilePath(null);
			downloads.add(item);
		}
		save();
		// Listeners are called on the caller's thread here.
		for (StatusListener l : statusListeners) {
			l.onItemAdded(item);
		}
		schedule(item);
	}

	/**
	 * Stops a running or queued download, or deletes a downloaded episode and its file.
	 */
	public void removeDownload(String id) {
		DownloadItem item = findItemInDownloads(id);
		if (item == null) {
			return;
		}
		// A running load is only flagged; it stops on its next buffer and deletes its partial
		// file.
		if (id.equalsIgnoreCase(loadingId)) {
			canceledId = id;
		}
		synchronized (downloads) {
			downloads.remove(item);
		}
		// A file path is set only when a download completes, so this deletes only a finished
		// episode.
		if (item.getFilePath() != null) {
			new File(item.getFilePath()).delete();
		}
		save();
		for (StatusListener l : statusListeners) {
			l.onItemCanceled(item);
		}
	}

	private void schedule(final DownloadItem item) {
		if (executor == null) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				load(item);
			}
		});
	}

	private void load(final DownloadItem item) {
		// Identity check: an item removed, or replaced by addDownload, after it was queued is
		// skipped.
		if (findItemInDownloads(item.getId()) != item) {
			// removed while queued
			return;
		}
		loadingId = item.getId();
		loadingProgress = 0;
		File folder = new File(context.getFilesDir(), FOLDER);
		folder.mkdirs();
		String url = item.getEpisode().getAudioUrl();
		// Example: ".../ep.mp3?x=1" has its last '.' after its last '/', giving ".mp3?x=1", which
		// is cut at '?' to ".mp3"; ".../ep" has no extension and gets ".mp3".
		String extension = url.lastIndexOf('.') > url.lastIndexOf('/') ? url.substring(url.lastIndexOf('.')).split("\\?")[0] : ".mp3";
		// Characters other than letters, digits, '_' and '-' become '_', e.g. id "ep:12/a" gives
		// "ep_12_a".
		File file = new File(folder, item.getId().replaceAll("[^A-Za-z0-9_-]", "_") + extension);
		boolean ok = false;
		boolean canceled = false;
		HttpURLConnection conn = MirabexHttpUtils.openConnection(url);
		if (conn != null) {
			try {
				// -1 when the server sends no length; then no progress events fire.
				long total = conn.getContentLength();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[16 * 1024];
				long loaded = 0;
				int lastPercent = -1;
				int read;
				while ((read = in.read(buffer)) != -1) {
					if (item.getId().equalsIgnoreCase(canceledId) || Thread.currentThread().isInterrupted()) {
						canceled = true;
						break;
					}
					out.write(buffer, 0, read);
					loaded += read;
					if (total > 0) {
						// Example: 8 MB of 32 MB loaded gives 25; an event fires only when this
						// whole percent changes.
						int percent = (int) (loaded * 100 / total);
						if (percent != lastPercent) {
							lastPercent = percent;
							loadingProgress = percent;
							fireProgress(item, percent);
						}
					}
				}
				out.close();
				in.close();
				ok = !canceled;
			} catch (Exception e) {
				LogFactory.get().e(PodcastDownloader.class, "Fail to download " + url, e);
			} finally {
				conn.disconnect();
			}
		}
		// Cleared in every outcome, so getItemStatus stops reporting progress and an old cancel
		// flag cannot stop the next load.
		loadingId = null;
		canceledId = null;
		// removeDownload has already saved and notified. A load stopped by dispose leaves its item
		// unfinished in storage, so the next restore queues it again.
		if (canceled) {
			file.delete();
			return;
		}
		if (ok) {
			item.setFilePath(file.getAbsolutePath());
			item.setDownloadComplete(true);
			LogFactory.get().i(PodcastDownloader.class, "Downloaded " + item.getId() + " to " + file);
		} else {
			file.delete();
			item.setDownloadErrors(true);
		}
		// Saved before listeners are notified, so the stored state already shows the outcome.
		save();
		final boolean success = ok;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (StatusListener l : statusListeners) {
					if (success) {
						l.onItemComplete(item);
					} else {
						l.onItemError(item, null);
					}
				}
			}
		});
	}

	private void fireProgress(final DownloadItem item, final float progress) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ProgressListener l : progressListeners) {
					l.onProgress(item, progress);
				}
			}
		});
	}

	public void registerStatusListener(StatusListener listener) {
		// The contains check keeps a listener from being registered twice.
		if (!statusListeners.contains(listener)) {
			statusListeners.add(listener);
		}
	}

	public void unregisterStatusListener(StatusListener listener) {
		statusListeners.remove(listener);
	}

	public void registerProgressListeer(ProgressListener listener) {
		if (!progressListeners.contains(listener)) {
			progressListeners.add(listener);
		}
	}

	public void unregisterProgressListener(ProgressListener listener) {
		progressListeners.remove(listener);
	}
}
