/*
 * A Volley error listener that logs each failed request's VolleyError at error level under the tag
 * given at construction; the user sees nothing.
 */
package com.kv.hdwallpapers.util.listeners;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Logs a failed request under the given tag.
 */
public class ErrorListener implements Response.ErrorListener {
    private final String tag;

    public ErrorListener(Context context, String tag) {
        this.tag = tag;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(tag, "Request failed: " + error);
    }
}
