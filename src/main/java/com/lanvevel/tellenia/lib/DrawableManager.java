/*
 * Fetches bitmaps over HTTP on a new thread for each request and caches the successful ones in
 * memory, keyed by URL string. Results come back through a main-looper Handler, so views are
 * touched on the UI thread. Cache hits are the exception: they call loaded directly on the
 * caller's thread. Entries are never removed in this class.
 */
package com.lanvevel.tellenia.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads remote images on a worker thread and keeps them by URL. The view is set and the listener
 * called on the UI thread; an image already kept answers at once on the calling thread.
 */
public class DrawableManager {
	public interface DrawableLoadedListener extends EventListener {
		void drawableDidLoad(Bitmap drawable);
		void drawableLoadFailed();
	}

	private final Map<String, Bitmap> bitmapMap = new HashMap<String, Bitmap>();

	private final Handler handler = new Handler(Looper.getMainLooper());

	public void fetchDrawableOnThread(String urlString, ImageView imageView) {
		fetchDrawableOnThread(urlString, imageView, null);
	}

	/**
	 * imageView may be null. An empty URL only reports drawableLoadFailed.
	 */
	public void fetchDrawableOnThread(final String urlString, final ImageView imageView, final DrawableLoadedListener listener) {
		Bitmap cached;
		// Worker threads write the map while callers read it, so both sides lock on bitmapMap.
		synchronized (bitmapMap) {
			cached = (urlString == null ? null : bitmapMap.get(urlString));
		}
		if (cached != null) {
			loaded(cached, imageView, listener);
			return;
		}
		// A null URL reaches this point because the lookup above skips it. Its failure is still
		// posted, so the listener hears of it later on the UI thread.
		if (urlString == null || urlString.length() == 0) {
			post(null, imageView, listener);
			return;
		}

		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream is = new URL(urlString).openStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Failed or undecodable downloads are not cached, so the next call for that URL
				// tries again.
				if (bitmap != null) {
					synchronized (bitmapMap) {
						bitmapMap.put(urlString, bitmap);
					}
				}
				post(bitmap, imageView, listener);
			}
		}).start();
	}

	private void post(final Bitmap bitmap, final ImageView imageView, final DrawableLoadedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				if (bitmap != null)
					loaded(bitmap, imageView, listener);
				else if (listener != null)
					listener.drawableLoadFailed();
			}
		});
	}

	private void loaded(Bitmap bitmap, ImageView imageView, DrawableLoadedListener listener) {
		if (imageView != null)
			imageView.setImageBitmap(bitmap);
		if (listener != null)
			listener.drawableDidLoad(bitmap);
	}
}
