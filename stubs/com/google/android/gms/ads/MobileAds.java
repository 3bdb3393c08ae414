/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry reachable here): only the
 * members that the app calls. Ads "load" at once, have no content and close at once.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
