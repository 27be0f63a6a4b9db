// Small replacement of the maker's utility library: downloads images and keeps them in the app's files dir, checked by md5.
package com.axhive.cache.atlas;

import android.content.Context;

import com.axhive.logging.LogFactory;
import com.axhive.utils.HandlerInterface;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Singleton
public class ImageLoader {

	public interface LoadedCallback {
		/** The result, or null when the image could not be had. */
		void loaded(ImageLoaderResult result);
	}

	/** The image's bytes, and the file they are kept in when the load was asked to cache. */
	public static class ImageLoaderResult {
		private final byte[] rawImage;
		private final File cachedFile;

		ImageLoaderResult(byte[] rawImage, File cachedFile) {
			this.rawImage = rawImage;
			this.cachedFile = cachedFile;
		}

		public byte[] getRawImage() {
			return rawImage;
		}

		public boolean hasRawImage() {
			return rawImage != null && rawImage.length > 0;
		}

		public File getCachedFile() {
			return cachedFile;
		}

		public boolean hasCachedFile() {
			return cachedFile != null;
		}
	}

	private static final int TIMEOUT_MS = 20000;

	private final File cacheDir;
	private final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "ImageLoader");
		t.setDaemon(true);
		return t;
	});

	@Inject
	public ImageLoader(Context context) {
		cacheDir = new File(context.getApplicationContext().getFilesDir(), "image_cache");
	}

	/**
	 * The image at url. With cache, it is kept in a file named after key (or url when key is null) and
	 * taken from there next time while the file's md5 equals md5 (any file when md5 is null).
	 * Null when the download fails.
	 */
	public ImageLoaderResult loadImage(String url, String key, String md5, boolean cache) {
		File file = new File(cacheDir, md5Hex(String.valueOf(key != null ? key : url).getBytes(StandardCharsets.UTF_8)));
		try {
			if (cache && file.isFile()) {
				byte[] data = read(new FileInputStream(file));
				if (md5 == null || md5.equalsIgnoreCase(md5Hex(data))) {
					return new ImageLoaderResult(data, file);
				}
			}
			byte[] data = download(url);
			if (data == null || !cache) {
				return data == null ? null : new ImageLoaderResult(data, null);
			}
			cacheDir.mkdirs();
			File tmp = new File(cacheDir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
			try (OutputStream out = new FileOutputStream(tmp)) {
				out.write(data);
			}
			if (!tmp.renameTo(file)) {
				throw new IOException("can't rename " + tmp);
			}
			return new ImageLoaderResult(data, file);
		} catch (IOException e) {
			LogFactory.get().w(ImageLoader.class, "Can't load image " + url, e);
			return null;
		}
	}

	/** Loads on a worker thread and hands the result to callback through handler (directly if null). */
	public void asyncLoadImage(final String url, final String key, final String md5, final boolean cache,
			final LoadedCallback callback, final HandlerInterface handler) {
		executor.execute(() -> {
			final ImageLoaderResult result = loadImage(url, key, md5, cache);
			if (handler != null) {
				handler.post(() -> callback.loaded(result));
			} else {
				callback.loaded(result);
			}
		});
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setInstanceFollowRedirects(true);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				LogFactory.get().w(ImageLoader.class, "Image " + url + " answered HTTP " + code);
				return null;
			}
			return read(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	static String md5Hex(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
