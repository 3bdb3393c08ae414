/*
 * A lazily created singleton that keeps one int counter in the default SharedPreferences.
 * Increment reads the stored value, 0 when absent, and writes it plus one; reset writes 0.
 */
package com.kv.hdwallpapers.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The downloads counted since the last interstitial ad, kept in the default SharedPreferences.
 */
public class PrefHelper {
    private static final String DOWNLOAD_COUNT = "download_count";
    private static PrefHelper instance;
    private final SharedPreferences prefs;

    private PrefHelper(Context context) {
        // Using the application context keeps the singleton from holding on to an activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized PrefHelper getInstance(Context context) {
        if (instance == null) instance = new PrefHelper(context);
        return instance;
    }

    public void incrementDownloadCount() {
        // apply updates the in-memory value at once and writes to disk in the background. For
        // example, a missing key gives 0 + 1 = 1.
        prefs.edit().putInt(DOWNLOAD_COUNT, prefs.getInt(DOWNLOAD_COUNT, 0) + 1).apply();
    }

    public void resetDownloadCount() {
        prefs.edit().putInt(DOWNLOAD_COUNT, 0).apply();
    }
}
