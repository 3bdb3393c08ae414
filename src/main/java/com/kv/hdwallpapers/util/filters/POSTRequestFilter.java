/*
 * A Volley request filter that matches requests sent with the POST method; GET and every other
 * method do not match.
 */
package com.kv.hdwallpapers.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * POST requests.
 */
public class POSTRequestFilter implements RequestQueue.RequestFilter {

    @Override
    public boolean apply(Request<?> request) {
        return request.getMethod() == Request.Method.POST;
    }
}
