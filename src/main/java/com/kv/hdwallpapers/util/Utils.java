package com.kv.hdwallpapers.util;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;

import com.kv.hdwallpapers.service.AnotherLWPService;

import java.util.Locale;

import lib.folderpicker.FolderPicker;

public class Utils {

    /**
     * True while a stored reward time (the moment, in milliseconds, until which a reward keeps ads
     * away) is still ahead; 0, nothing stored, gives false.
     */
    public static boolean getTimeAgo(long rewardTime) {
        return rewardTime > System.currentTimeMillis();
    }

    /**
     * For example 1500 bytes give "1.5 kB" with si and "1.5 KiB" without.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Opens the system's live wallpaper chooser on AnotherLWPService.
     */
    public static void launchLWPService(Activity activity) {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(activity, AnotherLWPService.class));
        activity.startActivity(intent);
    }

    /**
     * The picker answers with the chosen folder's absolute path in the "data" extra. A null
     * basePath lets it start at the storage root.
     */
    public static void launchFolderPicker(Activity activity, String basePath, int requestCode) {
        Intent intent = new Intent(activity, FolderPicker.class);
        if (basePath != null) intent.putExtra(FolderPicker.EXTRA_LOCATION, basePath);
        activity.startActivityForResult(intent, requestCode);
    }
}
