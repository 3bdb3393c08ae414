/*
 * Stand-in for the Google Mobile Ads SDK (not served by any registry reachable here): only the
 * members that the app calls. Ads "load" at once, have no content and close at once.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
