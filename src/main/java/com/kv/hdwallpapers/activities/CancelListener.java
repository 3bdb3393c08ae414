/*
 * Stateless shared listener that dismisses a dialog when it is cancelled; callers use INSTANCE
 * because the constructor is private.
 */
package com.kv.hdwallpapers.activities;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public static final CancelListener INSTANCE = new CancelListener();

    private CancelListener() {
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
    }
}
