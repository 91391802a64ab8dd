package com.caltelix.msg.recommend;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the icons of the recommended apps off the UI thread and keeps them by key, so that a
 * list shows each icon from memory once it has been fetched.
 */
public class AsyncImageLoader {
	private static final String TAG = "AsyncImageLoader";

	private static AsyncImageLoader sInstance = null;

	/**
	 * Soft references let the GC drop icons under memory pressure; a cleared entry is fetched
	 * again.
	 */
	private final HashMap<String, SoftReference<Drawable>> mCache = new HashMap<String, SoftReference<Drawable>>();

	/**
	 * At most three fetches run at once; the rest wait in the queue.
	 */
	private final ExecutorService mLoaders = Executors.newFixedThreadPool(3);

	/**
	 * Synchronized so that threads racing here still share one instance.
	 */
	public static synchronized AsyncImageLoader getInstance() {
		if (sInstance == null) {
			sInstance = new AsyncImageLoader();
		}
		return sInstance;
	}

	/**
	 * Shows the drawable of the key at once when it is kept, else fetches url and shows it when it
	 * arrives; the view keeps what it shows when the fetch fails.
	 */
	public void loadDrawable(final String key, final String url, final ImageView imageView) {
		Drawable cached = getCached(key);
		if (cached != null) {
			imageView.setImageDrawable(cached);
			return;
		}
		// Requests are not merged, so a key asked for twice before it is cached is fetched twice.
		mLoaders.execute(new Runnable() {
			public void run() {
				final Drawable drawable = fetch(url);
				if (drawable == null) {
					return;
				}
				synchronized (mCache) {
					mCache.put(key, new SoftReference<Drawable>(drawable));
				}
				// Views may only be changed on the UI thread, so the result is posted there.
				imageView.post(new Runnable() {
					public void run() {
						imageView.setImageDrawable(drawable);
					}
				});
			}
		});
	}

	private Drawable getCached(String key) {
		synchronized (mCache) {
			SoftReference<Drawable> ref = mCache.get(key);
			// A reference cleared by the GC counts as not cached.
			return (ref == null) ? null : ref.get();
		}
	}

	private static Drawable fetch(String url) {
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			// Null when the data is not an image; nothing is cached then.
			return Drawable.createFromStream(in, url);
		} catch (Exception e) {
			Log.w(TAG, "could not load " + url + ": " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
