/*
 * Loads drawables from URLs on a cached thread pool and passes each result back through a
 * callback. Results are kept in a map of soft references keyed by id. A cache hit calls the
 * callback at once on the calling thread. A miss downloads on a worker thread, stores the result,
 * then posts the callback to the handler's thread.
 */
package com.garbero.android.ui.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Asynchronous image loader.
 */
public class AsyncImageLoader
{
	public interface Callback
	{
		void onImageLoaded(Drawable image);
	};
	
	@SuppressWarnings("unused")
	private static final String TAG = AsyncImageLoader.class.getSimpleName();
	
	/**
	 * Created in the constructor, so it binds to that thread's Looper. The loader must therefore
	 * be built on a thread that has a Looper, or the Handler constructor throws.
	 */
	private final Handler handler;
	private Executor executor;
	private Map<String, SoftReference<Drawable>> cache;
	
	public AsyncImageLoader()
	{
		this.handler = new Handler();
		this.executor = Executors.newCachedThreadPool();
		// A concurrent map, because worker threads write while callers read. It rejects null keys,
		// so id must not be null.
		this.cache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	}
	
	public void loadImage(final String id, String url, final Callback callback)
	{
		final Drawable image = getCachedImage(id);
		if (image != null)
		{
			callback.onImageLoaded(image);
		}
		else
		{
			loadImageAsync(id, url, callback);
		}
	}

	private Drawable getCachedImage(final String id)
	{
		SoftReference<Drawable> softRef = this.cache.get(id);
		return (softRef == null) ? null : softRef.get();
	}

	private void loadImageAsync(final String id, final String url, final Callback callback)
	{
		this.executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Drawable image = downloadImageIntoCache(id, url);
				handler.post(createCallbackRunnable(image, callback));
			}
		});
	}
	
	private Drawable downloadImageIntoCache(final String id, final String url)
	{
		Drawable image = downloadImageFromUrl(url);
		// A failed download stores a reference to null. The callback then receives null, and the
		// next request for this id downloads again, as does any request after the collector clears
		// the reference.
		this.cache.put(id, new SoftReference<Drawable>(image));
		return image;
	}
		
	private Drawable downloadImageFromUrl(final String url)
	{
		Drawable drawable = null;
		
		try
		{
			URL imageUrl = new URL(url);
			drawable = Drawable.createFromStream((InputStream)imageUrl.getContent(), "name");
		}
		catch (MalformedURLException e) {}
		catch (IOException e) {}
		
		return drawable;
	}

	private Runnable createCallbackRunnable(final Drawable image, final Callback callback)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				callback.onImageLoaded(image);
			}
		};
	}
}
