package net.dorrilin.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import net.dorrilin.common.util.NetworkUtil;

/**
 * Loads the image at a URL, scaled down to fit the size given, through Volley's shared ImageLoader (and a cache of
 * the caller's, if given). The bitmap goes into the image view, unless a later loader has taken that view, and to the
 * callback (null on failure), unless the loader was cancelled or the activity is finishing. Call load on the main thread.
 */
public class PLBitmapLoader {

	private final String url;
	private final int width;
	private final int height;
	private ImageView imageView;
	private int placeholderID;
	private Activity activity;
	private LruCache<String, Bitmap> cache;
	private ImageLoader.ImageContainer request;
	private boolean cancelled;

	private PLBitmapLoader(String url, int width, int height) {
		this.url = url;
		this.width = width;
		this.height = height;
	}

	public static PLBitmapLoader getLoader(String url, int width, int height) {
		return new PLBitmapLoader(url, width, height);
	}

	public PLBitmapLoader intoImageView(ImageView imageView) {
		this.imageView = imageView;
		return this;
	}

	/** The drawable shown in the image view until the image comes. */
	public PLBitmapLoader withPlaceholderID(int placeholderID) {
		this.placeholderID = placeholderID;
		return this;
	}

	public PLBitmapLoader withActivity(Activity activity) {
		this.activity = activity;
		return this;
	}

	public PLBitmapLoader withCache(LruCache<String, Bitmap> cache) {
		this.cache = cache;
		return this;
	}

	public PLBitmapLoader load() {
		return load(null);
	}

	public PLBitmapLoader load(final PLUtil.BitmapLoadedCallback callback) {
		if(imageView != null) {
			imageView.setTag(R.id.pl_bitmap_loader, this);
			if(placeholderID != 0) imageView.setImageResource(placeholderID);
		}
		Bitmap cached = cache == null || url == null ? null : cache.get(url);
		if(cached != null || !PLUtil.validateString(url)) {
			deliver(cached, callback);
			return this;
		}
		request = NetworkUtil.getSharedImageLoader().get(url, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// An immediate answer without a bitmap only says the request has started.
				Bitmap bitmap = response.getBitmap();
				if(bitmap == null) return;
				if(cache != null) cache.put(url, bitmap);
				deliver(bitmap, callback);
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				deliver(null, callback);
			}
		}, width, height);
		return this;
	}

	private void deliver(Bitmap bitmap, PLUtil.BitmapLoadedCallback callback) {
		if(cancelled || (activity != null && activity.isFinishing())) return;
		if(bitmap != null && imageView != null && imageView.getTag(R.id.pl_bitmap_loader) == this) imageView.setImageBitmap(bitmap);
		if(callback != null) callback.bitmapLoaded(url, bitmap);
	}

	public void cancel() {
		cancelled = true;
		if(request != null) request.cancelRequest();
	}
}
