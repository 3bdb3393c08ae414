/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry reachable here): only the
 * members that the app calls. Ads "load" at once, have no content and close at once.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
