/*
 * Shows wallpaper previews in a RecyclerView grid with a native ad row after every 24 previews.
 * mData holds what is displayed, previews holds only the previews, and nativeAds holds every ad
 * received, so mData.size() minus previews.size() is the number of ads on screen. Adding previews
 * or ads runs shouldAddNativeAd and activateNativeAd, which place ads at positions 24, 49, 74 and
 * so on. getWallpaperPosition reverses that layout when a preview is tapped, and the tap reports
 * the preview index, its URL and a JSON list of all previews to the hosting activity.
 */
package com.kv.hdwallpapers.adapter;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.gson.Gson;
import com.kv.hdwallpapers.R;
import com.kv.hdwallpapers.model.entities.Preview;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class HomeGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_UNIFIED_NATIVE_AD = 1;
    public static final int TYPE_NORMAL = 0;
    private LayoutInflater inflater;
    private ItemClickListener listener;
    public static final String TAG = HomeGridAdapter.class.getSimpleName();
    private ArrayList<Object> mData = new ArrayList<>();
    private ArrayList<UnifiedNativeAd> nativeAds = new ArrayList<>();
    private ArrayList<Preview> previews = new ArrayList<>();
    private String previewsString;
    private int serverPreviewCount;
    private UnifiedNativeAd unifiedNativeAd;
    private int previewWidth;
    private int previewHeight;

    public HomeGridAdapter(Activity activity, int width, int height) {
        inflater = activity.getLayoutInflater();
        previewWidth = width;
        previewHeight = height;
        new ColorDrawable(activity.getResources().getColor(R.color.preview_background_color)).setBounds(0, 0, previewWidth, previewHeight);
        try {
            // The hosting activity must implement ItemClickListener. If it does not, the cast
            // fails, the trace is printed and listener stays null.
            listener = (ItemClickListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Placed ads are the only non-Preview objects in mData, so every other item is bound as a
        // preview.
        return mData.get(position) instanceof UnifiedNativeAd ? TYPE_UNIFIED_NATIVE_AD : TYPE_NORMAL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_UNIFIED_NATIVE_AD) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_ad_unified, viewGroup, false);
            return new UnifiedNativeAdViewHolder(itemView);
        }
        View view = inflater.inflate(R.layout.grid_item, viewGroup, false);
        return new MyViewHolder(view, previewWidth, previewHeight);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (mData.get(position) instanceof Preview && viewHolder instanceof MyViewHolder) {
            MyViewHolder holder = (MyViewHolder) viewHolder;
            if (mData.get(position) instanceof Preview) {
                Preview preview = (Preview) mData.get(position);
                holder.progressBar.bringToFront();
                holder.progressBar.setVisibility(View.VISIBLE);
                // The thumbnail is scaled to the fixed cell size, and the progress bar is hidden
                // whether the load succeeds or fails.
                Picasso.get().load(preview.getUrl()).resize(previewWidth, previewHeight).into(holder.thumbnail, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                });
                // The adapter position is read when the tap happens, not at bind time, because ads
                // inserted later shift positions. getWallpaperPosition then removes the ads that
                // come before it.
                holder.itemView.setOnClickListener(view ->
                        listener.onItemClick(getWallpaperPosition(holder.getAdapterPosition()), preview.getUrl(), previewsString));
            }
        }

        if (viewHolder instanceof UnifiedNativeAdViewHolder) {
            UnifiedNativeAdViewHolder holder = (UnifiedNativeAdViewHolder) viewHolder;
            if (mData.get(position) instanceof UnifiedNativeAd) {
                UnifiedNativeAd nativeAd = (UnifiedNativeAd) mData.get(position);
                holder.populateNativeAdView(nativeAd, holder.getAdView());
            } else {
                // An ad holder bound to a non-ad item is hidden rather than shown empty.
                holder.itemView.setVisibility(View.GONE);
            }
        }
    }

    // Maps an adapter position to the position in the preview list, skipping inserted ads
    private int getWallpaperPosition(int pos) {
        // With 2 ads at 24 and 49, position 10 stays 10. Position 30 matches at k = 1 and becomes
        // 29, and position 60 is past 49 and becomes 58.
        int count = getVisibleNativeAdCount();
        if (count == 0 || pos < 24) {
            return pos;
        }
        if (pos > count * 25 - 1) {
            return pos - count;
        }
        int k = count - 1;
        int val = k * 25 - 1;
        int nextAd = k;
        while (k > 0) {
            val = k * 25 - 1;
            if (pos > val) {
                return pos - k;
            }
            nextAd = k;
            k--;
        }
        // Only position 24, the first ad's slot, reaches this point, and it is returned unchanged.
        if (pos < val) return pos - nextAd - 1;
        return pos;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        ImageView thumbnail;

        MyViewHolder(View itemView, int width, int height) {
            super(itemView);
            // Cells get the width and height passed to the constructor, the same size used to
            // resize the thumbnails.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(width, height));
            progressBar = itemView.findViewById(R.id.progress_bar);
            progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);
            thumbnail = itemView.findViewById(R.id.image_view);
        }
    }


    /**
     * Destroys every held ad and empties all lists, so ads passed in earlier are gone. New ads
     * must come in through addUnifiedNativeAd.
     */
    public void clearItems() {
        mData.clear();
        previews.clear();
        if (unifiedNativeAd != null) {
            unifiedNativeAd.destroy();
        }
        unifiedNativeAd = null;

        for (UnifiedNativeAd ad : nativeAds) {
            if (ad != null) {
                ad.destroy();
            }
        }
        nativeAds.clear();
        notifyDataSetChanged();
    }

    public void addItems(Preview[] items) {
        // Arrays.asList writes through to the array, so this shuffles the incoming batch in place
        // before it is appended. Earlier batches keep their order.
        Collections.shuffle(Arrays.asList(items));
        mData.addAll(Arrays.asList(items));
        previews.addAll(Arrays.asList(items));
        // The new previews are announced before any ad row that they open a slot for.
        notifyItemRangeInserted(mData.size() - items.length, items.length);
        // Rebuilt from all previews on each call, with "ico_v" changed to "pic_v" so the JSON
        // carries pic_v URLs.
        previewsString = new Gson().toJson(previews);
        previewsString = previewsString.replaceAll("ico_v", "pic_v");
        if (shouldAddNativeAd()) {
            activateNativeAd();
        }
    }

    private void addUnifiedNativeAdItem(UnifiedNativeAd mUnifiedNativeAd, int position) {
        // Only insert within the current list
        if (position < getItemCount()) {
            mData.add(position, mUnifiedNativeAd);
            notifyItemInserted(position);
        }
    }

    private int getAllNativeAdCount() {
        return nativeAds.size();
    }

    public int getVisibleNativeAdCount() {
        // Ads are the only non-preview items in mData
        return mData.size() - previews.size();
    }

    public void addUnifiedNativeAd(UnifiedNativeAd ad) {
        nativeAds.add(ad);
        if (shouldAddNativeAd()) activateNativeAd();
    }

    private void activateNativeAd() {
        // One ad slot per full 24 previews, so 50 previews give 2 slots.
        int sizeOver = previews.size() / 24;
        if (sizeOver == 0 || getAllNativeAdCount() == 0)
            return;

        // The first value is ads received but not yet placed, and the second is slots still empty.
        // The loop places the smaller number, in the order the ads arrived.
        int rangeOfItemsToAddAds = getAllNativeAdCount() - getVisibleNativeAdCount();
        int numberOfActiveAdsLeft = sizeOver - getVisibleNativeAdCount(); //Number of ads
        int numberOfItemsAdded = getVisibleNativeAdCount();

        if (rangeOfItemsToAddAds > 0 && numberOfActiveAdsLeft > 0) {
            int max = Math.min(numberOfActiveAdsLeft, rangeOfItemsToAddAds);
            for (int i = 0; i < max; i++) {
                if (getAllNativeAdCount() == 0) {
                    return;
                }
                // stop once all the native ads are in the feed
                if (getVisibleNativeAdCount() + i >= getAllNativeAdCount()) {
                    break;
                }
                UnifiedNativeAd ad = nativeAds.get(numberOfItemsAdded + i);
                // Ad number n, counted from 0, goes after n+1 blocks of 24 previews plus the n ads
                // before it. So n = 0 gives 24, n = 1 gives 49 and n = 2 gives 74.
                int val = (numberOfItemsAdded + i + 1) * 24;
                if (ad != null)
                    addUnifiedNativeAdItem(ad, val + (numberOfItemsAdded + i));
            }
        }
    }

    private boolean shouldAddNativeAd() {
        // True only when there are both empty slots and unplaced ads, for example 50 previews with
        // 1 ad placed and 3 received.
        return mData.size() >= previews.size()
                && getVisibleNativeAdCount() < previews.size() / 24
                && getAllNativeAdCount() > getVisibleNativeAdCount();
    }

    public boolean shouldLoadMoreAds() {
        // 50 previews give 2 slots, so more ads are wanted until 3 have been received.
        return nativeAds.size() <= previews.size() / 24;
    }

    public int getServerPreviewCount() {
        return serverPreviewCount;
    }

    public void setServerPreviewCount(int serverPreviewCount) {
        this.serverPreviewCount = serverPreviewCount;
    }

    public interface ItemClickListener {
        /**
         * position is the index among the previews alone, itemName is the tapped preview's URL,
         * and previews is the JSON string built in addItems.
         */
        void onItemClick(int position, String itemName, String previews);
    }
}
