/*
 * Sets up process-wide state when the app starts: a shared PrefHelper, the Google Mobile Ads SDK,
 * and three base URL strings read from the native library into static fields. The native library
 * is loaded in the static initializer, so u1 to u3 are bound before onCreate calls them, and the
 * URL fields stay null until onCreate has run.
 */
package com.kv.hdwallpapers;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.kv.hdwallpapers.util.PrefHelper;

public class AppController extends Application {

    public static final String TAG = AppController.class
            .getSimpleName();

    private static PrefHelper mPrefHelper;

    public static String BASEURL;
    public static String BASEURL1;
    public static String BASEURL2;

    static {
        System.loadLibrary("native-lib");
    }

    // Base URLs are provided by the native library
    public native String u1();
    public native String u2();
    public native String u3();
    @Override
    public void onCreate() {
        super.onCreate();
        mPrefHelper = PrefHelper.getInstance(this);

        MobileAds.initialize(this, Const.ADMOB_APP_ID);

        BASEURL = u1();
        BASEURL1 = u2();
        BASEURL2 = u3();
    }

    /**
     * Returns the helper cached in onCreate; before that has run, it falls back to
     * PrefHelper.getInstance with the given context.
     */
    public static PrefHelper getPrefHelper(Context context) {
        if (mPrefHelper != null) {
            return mPrefHelper;
        } else {
            return PrefHelper.getInstance(context);
        }
    }

}
