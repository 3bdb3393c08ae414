/*
 * Keeps one process-wide Volley request queue, built lazily from the application context on the
 * first getInstance call and reused by every later caller. Callers add requests with or without a
 * tag, cancel matching requests through a filter, and reach the queue's response cache. Two URL
 * constants are Base64-decoded from AppController values when the class loads.
 */
package com.kv.hdwallpapers.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.kv.hdwallpapers.AppController;
import com.kv.hdwallpapers.util.Base64;

public class VolleySingleton {
  /**
   * Decoded once at class initialisation, before any instance exists.
   */
  public static final String WALLPAPERS_API_URL = Base64.decode(AppController.BASEURL);
  public static final String PAGES_URL = Base64.decode(AppController.BASEURL1);
  private final RequestQueue mRequestQueue;
  private static VolleySingleton mInstance = null;

  private VolleySingleton(Context context) {
    // getApplicationContext() is key, it keeps you from leaking the
    // Activity or BroadcastReceiver if someone passes one in.
    mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    new ImageLoader(mRequestQueue, new VolleyImageCache());
  }

  public static VolleySingleton getInstance(Context context) {
    // synchronized so that only one instance is created across threads
    synchronized (VolleySingleton.class) {
      // Later calls ignore their context argument and return the first instance.
      if (mInstance == null) mInstance = new VolleySingleton(context);
      return mInstance;
    }
  }

  public <T> void addToRequestQueue(Request<T> req) {
    mRequestQueue.add(req);
  }

  public <T> void addToRequestQueue(Request<T> req, Object tag) {
    // setTag returns the same request, so the tag is set before the queue sees it, and a filter
    // passed to cancelAll can match on it.
    mRequestQueue.add(req.setTag(tag));
  }

  public void cancelAll(RequestQueue.RequestFilter filter) {
    mRequestQueue.cancelAll(filter);
  }

  public Cache getCache() {
    return mRequestQueue.getCache();
  }

  private static class VolleyImageCache implements ImageLoader.ImageCache {
    /**
     * LruCache's default sizeOf counts entries, so at most 12 bitmaps are held and the least
     * recently used is evicted first.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(12);

    @Override
    public Bitmap getBitmap(String key) {
      return cache.get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap value) {
      cache.put(key, value);
    }
  }
}
