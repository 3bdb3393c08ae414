/*
 * Shows a list of Favourite rows as grid cells of one fixed preview size. onBindViewHolder shows
 * the cell's spinner, loads the favourite's URL through Picasso at that size, and hides the
 * spinner when the load ends, whether it succeeds or fails. When openOnClick is set, a tap
 * serializes the whole list to JSON with Gson and passes it, with the tapped URL and position, to
 * PictureActivity.start.
 */
package com.kv.hdwallpapers.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.kv.hdwallpapers.R;
import com.kv.hdwallpapers.activities.PictureActivity;
import com.kv.hdwallpapers.db.Favourite;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

/**
 * Grid of favourites. With openOnClick, a tap opens the picture screen over all the favourites,
 * on the tapped one.
 */
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {
    private final Context context;
    private final List<Favourite> favourites;
    private final boolean openOnClick;
    private final int previewWidth;
    private final int previewHeight;

    public MyRecyclerViewAdapter(Context context, List<Favourite> favourites, boolean openOnClick,
                                 int previewWidth, int previewHeight) {
        this.context = context;
        // A null list becomes an empty one, so getItemCount returns 0 instead of throwing.
        this.favourites = favourites == null ? Collections.emptyList() : favourites;
        this.openOnClick = openOnClick;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.grid_item, parent, false);
        // Fixing the cell to the preview size makes it match the size Picasso resizes to, so
        // centerCrop fills the cell exactly.
        view.setLayoutParams(new RecyclerView.LayoutParams(previewWidth, previewHeight));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Favourite favourite = favourites.get(position);
        // The spinner is shown again on every bind because a recycled holder may have hidden it
        // for its previous item.
        holder.progressBar.setVisibility(View.VISIBLE);
        // resize with centerCrop scales the picture to cover the cell and crops what overflows.
        // Both callbacks hide the spinner, so a failed load leaves an empty thumbnail with no
        // spinner.
        Picasso.get().load(favourite.getUrl()).resize(previewWidth, previewHeight).centerCrop()
                .into(holder.thumbnail, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                });
        // openOnClick is fixed for the adapter, so every cell or none gets a listener. The
        // listener reads getAdapterPosition at tap time, not the position it was bound with.
        if (openOnClick) {
            // The favourites carry id, url and tags under the names that a Preview reads.
            holder.itemView.setOnClickListener(view -> PictureActivity.start(context, favourite.getUrl(),
                    new Gson().toJson(favourites), holder.getAdapterPosition()));
        }
    }

    @Override
    public int getItemCount() {
        return favourites.size();
    }

    /**
     * Holds the cell's image_view and progress_bar, looked up once when the holder is made.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final View progressBar;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.image_view);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }
    }
}
