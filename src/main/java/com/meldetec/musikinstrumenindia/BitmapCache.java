package com.meldetec.musikinstrumenindia;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/** The decoded asset images, by asset path, within an eighth of the heap. */
public final class BitmapCache {

	private static BitmapCache instance;

	private final LruCache<String, BitmapDrawable> drawables =
			new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String assetPath, BitmapDrawable drawable) {
					return drawable.getBitmap().getByteCount();
				}
			};

	public static synchronized BitmapCache getInstance(Context context) {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	/** The cached image of assetPath; null when there is none yet, and then task decodes it. */
	public BitmapDrawable getDrawable(String assetPath, ThumbnailTask task) {
		BitmapDrawable drawable = drawables.get(assetPath);
		if (drawable == null) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}
		return drawable;
	}

	void put(String assetPath, BitmapDrawable drawable) {
		drawables.put(assetPath, drawable);
	}
}
