/*
 * Holds one lazily created Volley queue and an image loader that shares it. Request builders add
 * their requests to this queue through getInstance.
 */
package net.dorrilin.common.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import net.dorrilin.common.PLApplication;

/** The one Volley queue of the app, and its image loader. */
public class NetworkUtil {

	private static NetworkUtil instance;

	private final RequestQueue queue;
	private final ImageLoader imageLoader;

	private NetworkUtil() {
		queue = Volley.newRequestQueue(PLApplication.getContext());
		// LruCache counts entries here because sizeOf is not overridden, so it keeps at most 32
		// bitmaps and evicts the least recently used.
		final LruCache<String, Bitmap> cache = new LruCache<>(32);
		imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
			@Override public Bitmap getBitmap(String url) { return cache.get(url); }
			@Override public void putBitmap(String url, Bitmap bitmap) { cache.put(url, bitmap); }
		});
	}

	/**
	 * Synchronized so that two threads calling at the same time still create only one queue.
	 */
	public static synchronized NetworkUtil getInstance() {
		if(instance == null) instance = new NetworkUtil();
		return instance;
	}

	public static ImageLoader getSharedImageLoader() {
		return getInstance().imageLoader;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public <T> Request<T> add(Request<T> request) {
		return queue.add(request);
	}
}
