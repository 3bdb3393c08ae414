/*
 * Shows the user's favourite wallpapers in a three-column grid. onCreate subscribes to the
 * repository's LiveData, so each change to the stored favourites rebuilds the grid adapter and
 * toggles the empty-state message and icon. Preview cell sizes are computed once in onCreate from
 * the screen width and orientation. The window draws under translucent system bars, so the toolbar
 * is given a top margin equal to the status bar height.
 */
package com.kv.hdwallpapers.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kv.hdwallpapers.R;
import com.kv.hdwallpapers.adapter.MyRecyclerViewAdapter;
import com.kv.hdwallpapers.db.Favourite;
import com.kv.hdwallpapers.db.FavouriteRepository;

import java.util.List;

public class FavouritesActivity extends AppCompatActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, FavouritesActivity.class);
        context.startActivity(intent);
    }

    private RecyclerView recyclerView;
    private TextView messageView;
    private ImageView ivFav;
    private int previewWidth, previewHeight;
    /**
     * Created per activity instance from the application context; its get() result is observed for
     * the lifetime of this activity.
     */
    FavouriteRepository favouriteRepository;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourites);
        recyclerView = findViewById(R.id.recycler_view);
         favouriteRepository=new FavouriteRepository(getApplicationContext());
        // LiveData delivers to an observer only once the activity is started, which is after
        // onCreate returns, so messageView, ivFav and the preview sizes assigned below are set
        // before setUpRecyclerView first runs.
        favouriteRepository.get().observe(this, new Observer<List<Favourite>>() {
            @Override
            public void onChanged(List<Favourite> favourites) {
                setUpRecyclerView(favourites);
            }
        });
        messageView = findViewById(R.id.message);
        ivFav = findViewById(R.id.ivFav);

        initPreviewSizes(getResources().getConfiguration().orientation);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.menu_favourites);
            getSupportActionBar().setIcon(R.drawable.ic_favorite_24dp);
        }

        // Draw the layout behind the status and navigation bars
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Get status bar height
        int statusBarHeight = 0;
        // getIdentifier returns 0 when no such resource exists, and the margin then stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        // Set toolbar layout params to add padding below status bar
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, statusBarHeight, 0, 0);
        toolbar.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow acts the same as the Back button.
                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setUpRecyclerView(List<Favourite> favourites) {
        // Each update builds a new adapter and layout manager instead of changing the existing
        // adapter's data.
        MyRecyclerViewAdapter adapter = new MyRecyclerViewAdapter(this, favourites,
                true, previewWidth, previewHeight);

        int columns = 3;
        recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // A null list and an empty list both show the empty-state text and icon.
        if (favourites == null  || favourites.size() == 0) {
            messageView.setText(R.string.message_favourites_empty);
            ivFav.setVisibility(View.VISIBLE);
        } else {
            messageView.setText("");
            ivFav.setVisibility(View.GONE);
        }
    }

    private void initPreviewSizes(int orientation){
        Resources resources = getResources();
        int sidePadding = resources.getDimensionPixelSize(R.dimen.side_padding);
        int halfSidePadding = resources.getDimensionPixelSize(R.dimen.half_side_padding);
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        // Three equal cells after outer padding and three half-paddings, with integer division;
        // for example, width 1080, side padding 16 and half padding 8 give (1080 − 32 − 24) / 3 =
        // 341.
        previewWidth = (screenWidth - (sidePadding * 2) - (halfSidePadding * 3)) / 3;
        // Set height based on orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            previewHeight = previewWidth * 9 / 16;
        } else {
            // Multiplying before dividing keeps integer precision; in portrait, 341 × 16 / 9 =
            // 606.
            previewHeight = previewWidth * 16 / 9;
        }
        // Adds the half padding on both sides of each cell, so the example becomes 357 × 622.
        previewWidth += 2 * halfSidePadding;
        previewHeight += 2 * halfSidePadding;
    }
}
