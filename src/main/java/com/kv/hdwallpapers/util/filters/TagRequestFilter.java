/*
 * A Volley request filter that matches requests tagged with an object equal to the stored tag.
 */
package com.kv.hdwallpapers.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Requests whose tag equals the given one.
 */
public class TagRequestFilter implements RequestQueue.RequestFilter {
    private final Object tag;

    public TagRequestFilter(Object tag) {
        this.tag = tag;
    }

    @Override
    public boolean apply(Request<?> request) {
        // equals is called on the stored tag, so it must be non-null; requests with no tag never
        // match.
        return tag.equals(request.getTag());
    }
}
