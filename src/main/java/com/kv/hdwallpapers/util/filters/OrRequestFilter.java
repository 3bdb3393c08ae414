/*
 * Combines filters so that a request matches when at least one of them matches. They are tried in
 * the order given, and the first match stops the loop.
 */
package com.kv.hdwallpapers.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Requests that any of the given filters takes.
 */
public class OrRequestFilter implements RequestQueue.RequestFilter {
    private final RequestQueue.RequestFilter[] filters;

    public OrRequestFilter(RequestQueue.RequestFilter... filters) {
        this.filters = filters;
    }

    @Override
    public boolean apply(Request<?> request) {
        for (RequestQueue.RequestFilter filter : filters) {
            if (filter.apply(request)) return true;
        }
        // With no filters given, nothing matches.
        return false;
    }
}
