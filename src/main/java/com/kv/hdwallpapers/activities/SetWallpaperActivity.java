/*
 * Reads the static uri_setwall, which must hold a file URI when the activity is created, and
 * decodes the file at its path. It hands the bitmap to WallpaperManager and finishes in every
 * case, so the user never sees a screen of its own.
 */
package com.kv.hdwallpapers.activities;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

/**
 * Sets the picture at uri_setwall as the home-screen wallpaper, then closes.
 */
public class SetWallpaperActivity extends Activity {
    private static final String TAG = "SetWallpaperActivity";
    public static Uri uri_setwall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null uri, or a file that BitmapFactory cannot decode, gives a null bitmap; the
        // activity then finishes with no toast and no log.
        Bitmap bitmap = uri_setwall == null ? null : BitmapFactory.decodeFile(uri_setwall.getPath());
        if (bitmap != null) {
            try {
                WallpaperManager manager = WallpaperManager.getInstance(this);
                // From API 24 on, FLAG_SYSTEM limits the change to the home screen. The null crop
                // hint uses the whole bitmap, and true allows the wallpaper to be backed up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    manager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                } else {
                    manager.setBitmap(bitmap);
                }
                Toast.makeText(this, "Wallpaper set", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Log.e(TAG, "Wallpaper not set", e);
            }
        }
        finish();
    }
}
