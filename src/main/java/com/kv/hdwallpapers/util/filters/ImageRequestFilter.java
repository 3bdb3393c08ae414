/*
 * A Volley request filter that matches ImageRequest instances, including subclasses, whatever
 * their URL, method or tag.
 */
package com.kv.hdwallpapers.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;

/**
 * Image requests.
 */
public class ImageRequestFilter implements RequestQueue.RequestFilter {

    @Override
    public boolean apply(Request<?> request) {
        return request instanceof ImageRequest;
    }
}
