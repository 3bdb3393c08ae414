package com.kv.hdwallpapers.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageHelper {
    private static final String TAG = "StorageHelper";

    /**
     * The album folder in the shared Pictures directory, made when missing. It is found from the
     * storage root, the root that the FileProvider's external-path shares.
     */
    public static File getAlbum(Context context, String albumName) {
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        File album = new File(pictures, albumName);
        if (!album.isDirectory() && !album.mkdirs()) {
            Log.e(TAG, "Album not made: " + album);
        }
        return album;
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * The cache file that saveBitmapCache writes for that name.
     */
    public static File getCacheImage(Context context, String fileName) {
        return new File(context.getCacheDir(), fileName);
    }

    public static void saveBitmapCache(Context context, Bitmap bitmap, String fileName) {
        try (OutputStream out = new FileOutputStream(getCacheImage(context, fileName))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e(TAG, "Cache not written: " + fileName, e);
        }
    }

    /**
     * Makes the file known to the media store, so that the gallery shows it.
     */
    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
