/*
 * A Volley request filter that matches any request whose URL contains action=categories anywhere,
 * for use with RequestQueue.cancelAll.
 */
package com.kv.hdwallpapers.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Requests for the categories list.
 */
public class CategoriesRequestFilter implements RequestQueue.RequestFilter {

    @Override
    public boolean apply(Request<?> request) {
        return request.getUrl().contains("action=categories");
    }
}
