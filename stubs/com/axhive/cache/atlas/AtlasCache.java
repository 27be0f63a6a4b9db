// Small replacement of the maker's utility library: draws loaded images into the cells of one atlas bitmap and hands them back as drawables.
package com.axhive.cache.atlas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.axhive.cache.atlas.ImageDecoder.CenteringOptions;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each image key holds one cell of the atlas; when all cells are taken, the least recently used
 * key gives its cell up. Loads run on a pool of getThreadPoolSize() threads with at most
 * getMaxRequestQueueSize() waiting (the oldest waiting request is dropped).
 */
public abstract class AtlasCache {

	public interface LoadDrawableCallback {
		/** The image's drawable, or null when it could not be loaded; tag is the one given with the request. */
		void loaded(Drawable drawable, Object tag);
	}

	private static class Cell {
		final Rect rect;
		String url;
		String md5;

		Cell(Rect rect) {
			this.rect = rect;
		}
	}

	private ImageLoader imageLoader;
	private ImageDecoder imageDecoder;
	private ThreadPoolExecutor executor;
	private final AtomicInteger generation = new AtomicInteger();
	private final LinkedHashMap<String, Cell> cells = new LinkedHashMap<>(16, 0.75f, true);
	private final ArrayDeque<Rect> freeCells = new ArrayDeque<>();
	private Bitmap atlas;
	private Bitmap emptyBitmap;

	protected void init(ImageLoader imageLoader, ImageDecoder imageDecoder) {
		this.imageLoader = imageLoader;
		this.imageDecoder = imageDecoder;
		int threads = getThreadPoolSize();
		executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(getMaxRequestQueueSize()), r -> {
					Thread t = new Thread(r, "AtlasCache");
					t.setDaemon(true);
					return t;
				}, new ThreadPoolExecutor.DiscardOldestPolicy());
		executor.allowCoreThreadTimeOut(true);
		if (!lazyInitialization()) {
			activate();
		}
	}

	/** Builds the atlas if it is not built yet (lazy caches build it on first use otherwise). */
	public synchronized void activate() {
		if (atlas == null) {
			AtlasImageDistributor distributor = getImageDistributor();
			atlas = Bitmap.createBitmap(distributor.getAtlasWidth(), distributor.getAtlasHeight(), getBitmapFormat());
			for (int i = 0; i < distributor.getCellCount(); i++) {
				freeCells.add(distributor.getCellRect(i));
			}
		}
	}

	/** Drops the waiting requests; those already running deliver nothing. */
	public void cancelAll() {
		generation.incrementAndGet();
		executor.getQueue().clear();
	}

	/**
	 * Hands the drawable of the image at url to callback, through handler when one is given. The
	 * image takes the cell of key (of url when key is null); a cell already holding this url and md5
	 * is handed back without loading unless reload is set. width/height give the drawable's
	 * intrinsic size (one of them keeps the cell's proportions; neither gives the cell's size).
	 */
	public void loadOrGetDrawable(final String url, String key, final String md5, final Integer width, final Integer height,
			boolean reload, final Object tag, final LoadDrawableCallback callback, final Handler handler) {
		activate();
		final String cellKey = key != null ? key : String.valueOf(url);
		synchronized (this) {
			Cell cell = cells.get(cellKey);
			if (!reload && cell != null && Objects.equals(cell.url, url) && Objects.equals(cell.md5, md5)) {
				deliver(new CellDrawable(cell.rect, width, height), tag, callback, handler);
				return;
			}
		}
		final int requestGeneration = generation.get();
		executor.execute(() -> {
			ImageLoader.ImageLoaderResult result = imageLoader.loadImage(url, null, md5, needCache(cellKey));
			Bitmap image = result == null || !result.hasRawImage() ? null
					: imageDecoder.decode(result.getRawImage(), false, false, getBitmapFormat());
			Drawable drawable = null;
			if (image != null) {
				if (requestGeneration == generation.get()) {
					drawable = drawIntoCell(cellKey, url, md5, image, width, height);
				}
				image.recycle();
			}
			if (requestGeneration == generation.get()) {
				deliver(drawable, tag, callback, handler);
			}
		});
	}

	private synchronized Drawable drawIntoCell(String cellKey, String url, String md5, Bitmap image, Integer width, Integer height) {
		Cell cell = cells.get(cellKey);
		if (cell == null) {
			Rect rect = freeCells.poll();
			if (rect == null) {
				Iterator<Map.Entry<String, Cell>> eldest = cells.entrySet().iterator();
				rect = eldest.next().getValue().rect;
				eldest.remove();
			}
			cell = new Cell(rect);
			cells.put(cellKey, cell);
		}
		Canvas canvas = new Canvas(atlas);
		canvas.save();
		canvas.clipRect(cell.rect);
		Integer clearColor = getClearColor();
		canvas.drawColor(clearColor != null ? clearColor : Color.TRANSPARENT, PorterDuff.Mode.SRC);
		canvas.restore();
		EnumSet<CenteringOptions> options = getCenteringOptions(cellKey);
		imageDecoder.draw(image, canvas, cell.rect, options != null ? options : EnumSet.noneOf(CenteringOptions.class));
		cell.url = url;
		cell.md5 = md5;
		return new CellDrawable(cell.rect, width, height);
	}

	private static void deliver(final Drawable drawable, final Object tag, final LoadDrawableCallback callback, Handler handler) {
		if (handler != null) {
			handler.post(() -> callback.loaded(drawable, tag));
		} else {
			callback.loaded(drawable, tag);
		}
	}

	/** The loading image (drawLoadingImage) at cell size. */
	public synchronized Drawable getEmptyDrawable() {
		if (emptyBitmap == null) {
			reDrawLoadingImage();
		}
		return new BitmapDrawable(getContext().getResources(), emptyBitmap);
	}

	/** Draws the loading image afresh, into the bitmap the empty drawables show. */
	public synchronized void reDrawLoadingImage() {
		Rect cell = getImageDistributor().getCellRect(0);
		if (emptyBitmap == null) {
			emptyBitmap = Bitmap.createBitmap(cell.width(), cell.height(), getEmptyBitmapFormat());
		}
		emptyBitmap.eraseColor(Color.TRANSPARENT);
		drawLoadingImage(new Canvas(emptyBitmap), new Rect(0, 0, cell.width(), cell.height()));
	}

	protected Bitmap.Config getBitmapFormat() {
		return Bitmap.Config.ARGB_8888;
	}

	protected abstract Bitmap.Config getEmptyBitmapFormat();

	protected abstract void drawLoadingImage(Canvas canvas, Rect destRect);

	protected abstract int getMaxRequestQueueSize();

	protected abstract int getThreadPoolSize();

	protected abstract Context getContext();

	/** Whether the loader keeps this image's file on disk. */
	protected abstract boolean needCache(String imageKey);

	/** True builds the atlas on first use, false in init. */
	protected abstract boolean lazyInitialization();

	protected abstract EnumSet<CenteringOptions> getCenteringOptions(String imageKey);

	/** The colour a cell is cleared to before its image is drawn (null: transparent). */
	protected abstract Integer getClearColor();

	public abstract AtlasImageDistributor getImageDistributor();

	/** One cell of the atlas, drawn scaled to the drawable's bounds. */
	private class CellDrawable extends Drawable {
		private final Rect src;
		private final int intrinsicWidth;
		private final int intrinsicHeight;
		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		CellDrawable(Rect src, Integer width, Integer height) {
			this.src = src;
			intrinsicWidth = width != null ? width : height != null ? height * src.width() / src.height() : src.width();
			intrinsicHeight = height != null ? height : width != null ? width * src.height() / src.width() : src.height();
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawBitmap(atlas, src, getBounds(), paint);
		}

		@Override
		public int getIntrinsicWidth() {
			return intrinsicWidth;
		}

		@Override
		public int getIntrinsicHeight() {
			return intrinsicHeight;
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
			invalidateSelf();
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			paint.setColorFilter(colorFilter);
			invalidateSelf();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
