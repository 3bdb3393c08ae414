/*
 * A RecyclerView holder whose root view is the native ad view itself; populating makes that view
 * visible and binds the ad to it.
 */
package com.kv.hdwallpapers.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * The grid row that shows a native ad (item_ad_unified).
 */
public class UnifiedNativeAdViewHolder extends RecyclerView.ViewHolder {
    private final UnifiedNativeAdView adView;

    UnifiedNativeAdViewHolder(View view) {
        super(view);
        // The inflated row must be a UnifiedNativeAdView, or this cast throws ClassCastException.
        adView = (UnifiedNativeAdView) view;
    }

    public UnifiedNativeAdView getAdView() {
        return adView;
    }

    /**
     * Works on the view passed in, which shadows the field of the same name.
     */
    public void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setVisibility(View.VISIBLE);
        adView.setNativeAd(nativeAd);
    }
}
