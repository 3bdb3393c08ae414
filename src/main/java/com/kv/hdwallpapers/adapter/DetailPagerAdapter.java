/*
 * Builds one ViewPager page per Preview, loads that preview's pic_v picture, and forwards taps and
 * long presses on the image to the listener given at construction. Each page is inflated from the
 * supplied layout, which needs a progress_bar and an image_view, and its root view serves as the
 * page key. Picasso delivers the bitmap into a Target that shows it, hides the progress bar and
 * saves it to the cache under the URL's last path segment. A failed load hides the progress bar
 * and shows a bad-connection toast.
 */
package com.kv.hdwallpapers.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.kv.hdwallpapers.R;
import com.kv.hdwallpapers.model.entities.Preview;
import com.kv.hdwallpapers.util.OnItemClickListener;
import com.kv.hdwallpapers.util.StorageHelper;
import com.kv.hdwallpapers.util.listeners.ErrorListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Arrays;

public class DetailPagerAdapter extends PagerAdapter {
    public static final String TAG = DetailPagerAdapter.class.getSimpleName();
    public final OnItemClickListener itemClickListener;
    private LayoutInflater mInflater;
    private ArrayList<Object> mData = new ArrayList<>();
    private ArrayList<Preview> previews = new ArrayList<>();
    private int mLayoutResource;

    public DetailPagerAdapter(Context context, int layoutResource, OnItemClickListener itemClickListener) {
        mInflater = LayoutInflater.from(context);
        mLayoutResource = layoutResource;
        new ErrorListener(context, TAG);
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page's root view as its key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Replaces the "/ico_v/" path segment with "/pic_v/". For example, ".../ico_v/a.jpg"
        // becomes ".../pic_v/a.jpg".
        String pictureUrl = getItem(position).getUrl().replace("/ico_v/", "/pic_v/");
        // A new holder and view are created for every instantiated page, and nothing is recycled.
        NormalDetailHolder viewHolder = new NormalDetailHolder(mInflater.inflate(mLayoutResource, container, false));
        viewHolder.loadPreview(pictureUrl);
        container.addView(viewHolder.itemView);
        return viewHolder.itemView;
    }

    public void setOrientationType() {
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only a RelativeLayout key is removed, so the page layout's root must be a RelativeLayout
        // for its pages to leave the container.
        if (object instanceof RelativeLayout)
            container.removeView((RelativeLayout) object);
    }

    /**
     * Appends without notifying. The pager sees the new count only after notifyDataSetChanged is
     * called.
     */
    public void addItems(Preview[] items) {
        mData.addAll(Arrays.asList(items));
        previews.addAll(Arrays.asList(items));
    }

    public Preview getItem(int position) {
        // The cast holds because addItems puts only Preview objects into mData.
        return (Preview) mData.get(position);
    }


    private abstract class ViewHolder {
        View itemView;

        ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    private class NormalDetailHolder extends ViewHolder {
        ImageView wallpaperImage;
        ProgressBar progressBar;


        NormalDetailHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progress_bar);
            wallpaperImage = itemView.findViewById(R.id.image_view);
            // Returning true consumes the long press, so releasing afterwards fires no click.
            wallpaperImage.setOnLongClickListener( view -> {
                // "long" and "click" are the only two strings this adapter passes to the listener.
                itemClickListener.onItemClick("long");
                return true;
            });
            wallpaperImage.setOnClickListener(view -> {
                itemClickListener.onItemClick("click");
            });

        }


        public void loadPreview(String url) {
            // Takes the text after the last slash, so ".../pic_v/a.jpg" gives "a.jpg". A URL with
            // no slash is used whole, because lastIndexOf returns -1 and adding 1 gives 0.
            String fileName = url.substring(url.lastIndexOf('/') + 1);
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    wallpaperImage.setImageBitmap(bitmap);
                    progressBar.setVisibility(View.GONE);
                    StorageHelper.saveBitmapCache(itemView.getContext(), bitmap, fileName);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(itemView.getContext(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
                }

                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            // Keep a strong reference so the target is not garbage collected
            wallpaperImage.setTag(target);
            Picasso.get().load(url).into(target);
        }
    }

}
