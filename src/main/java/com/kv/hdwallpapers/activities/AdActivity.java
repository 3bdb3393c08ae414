/*
 * Base activity that loads one interstitial ad when it is created and tracks downloads. Subclasses
 * supply the layout through getContentView and may run setup in doBeforeOnCreate, which onCreate
 * calls before setting the content view. incrementDownloadCount raises a local counter in
 * PrefHelper and posts an increment request for the given wallpaper id through the shared Volley
 * queue. Closing the interstitial resets that local counter. showInterstitialAd does nothing until
 * the ad has finished loading.
 */
package com.kv.hdwallpapers.activities;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.kv.hdwallpapers.Const;
import com.kv.hdwallpapers.model.VolleySingleton;
import com.kv.hdwallpapers.util.PrefHelper;
import com.kv.hdwallpapers.util.filters.POSTRequestFilter;

import java.util.HashMap;
import java.util.Map;

public abstract class AdActivity extends AppCompatActivity {
    private static final String TAG = "AdActivity";

    public PrefHelper mPrefHelper;

    private InterstitialAd mInterstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hook for subclasses; it runs before the layout is inflated, and the base version does
        // nothing.
        doBeforeOnCreate();
        setContentView(getContentView());

        // Assigned here because the ad listener and incrementDownloadCount both use it.
        mPrefHelper = PrefHelper.getInstance(this);

        initBannerViewGroup();
    }

    private void initBannerViewGroup() {
        initInterstitialAd();
    }

    private void initInterstitialAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(Const.INTERSTITIAL_AD_UNIT_ID);
        mInterstitialAd.loadAd(new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Starts the local download count over once the user closes a shown ad.
                mPrefHelper.resetDownloadCount();
            }
        });
    }

    public abstract int getContentView();

    public void doBeforeOnCreate() {}

    public void showInterstitialAd() {
        // The ad is requested only once, in onCreate, so calls made while it is still loading are
        // dropped silently.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    public boolean shouldShowInterstitialAd() {
        return true;
    }

    public void incrementDownloadCount(final int id) {
        // The local count is raised before and apart from the network request, so it changes even
        // when the POST fails.
        mPrefHelper.incrementDownloadCount();

        // Cancel a pre-existing POST request
        VolleySingleton.getInstance(this).cancelAll(new POSTRequestFilter());

        // Perform POST request to increase API counter
        StringRequest sr = new StringRequest(Request.Method.POST, VolleySingleton.WALLPAPERS_API_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i(TAG, "response: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sent as form fields in the POST body, for example action=increment, field=loads,
                // id=42 for wallpaper 42.
                params.put("action", "increment");
                params.put("field", "loads");
                params.put("id", String.valueOf(id));
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(sr);
    }
}
