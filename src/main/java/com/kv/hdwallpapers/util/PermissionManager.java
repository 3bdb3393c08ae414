/*
 * Wraps the storage permission checks and requests. The two checks ask ContextCompat whether write
 * or read external storage is granted, and shouldShowExplanation asks whether a rationale is
 * advised for write. The request asks for both at once; the result arrives in the activity's
 * onRequestPermissionsResult under the given request code.
 */
package com.kv.hdwallpapers.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.kv.hdwallpapers.R;

public class PermissionManager {

    public static boolean storageWritePermissionAllowed(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean storageReadPermissionAllowed(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowExplanation(Activity activity) {
        // Standard behaviour: false before the first request and after "don't ask again", true
        // after a plain denial.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Asks for write and read together; the answer for write comes first.
     */
    public static void requestWriteStoragePermission(Activity activity, int requestCode) {
        // The answers come back in the same order, so grantResults[0] is write and grantResults[1]
        // is read.
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    }

    public static void showPermissionExplanation(Activity activity, DialogInterface.OnClickListener onClickListener) {
        // Because the dialog is cancelable, dismissing it with back or an outside tap skips the
        // listener; only OK runs it.
        new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setView(LayoutInflater.from(activity).inflate(R.layout.dialog_permission, null))
                .setPositiveButton("OK", onClickListener)
                .show();
    }
}
