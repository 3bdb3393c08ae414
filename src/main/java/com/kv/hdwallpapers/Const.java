/*
 * Holds the preference keys for the live wallpaper settings, the ad unit identifiers, and a
 * connectivity check. isNetworkAvailable reports whether any network is currently in the CONNECTED
 * state. On Lollipop and later it uses the per-network API, and on older versions the single list
 * of network infos. It returns true at the first connected network it finds.
 */
package com.kv.hdwallpapers;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

public class Const {

    /**
     * Keys for the default SharedPreferences edited in MyLWPSettingsActivity: folder path string,
     * change interval int and double-tap boolean.
     */
    public static final String PREF_FOLDER_LOCATION = "LWP_FolderLocation";
    public static final String PREF_FREQUENCY = "LWP_Frequency";
    public static final String PREF_DOUBLE_TAP = "LWP_DoubleTap";
    public static final String PREF_LAST_FILE = "LWP_LastFile";
    public static final String PREF_LAST_CHANGE = "LWP_LastChange";
    public static boolean isNetworkAvailable(Activity act) {

        ConnectivityManager connMgr;
        connMgr = (ConnectivityManager) act.getSystemService(Activity.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An empty list skips the loop and leaves result false.
            Network[] networks = connMgr.getAllNetworks();
            boolean result= false ;
            for (Network network : networks) {
                // A network that went away after the listing has no info, and is skipped.
                NetworkInfo info = connMgr.getNetworkInfo(network);
                if(info != null && info.getState().equals(android.net.NetworkInfo.State.CONNECTED)){
                    result = true;
                    break;

                }
            }
            return result;
        } else if (connMgr != null) {


            NetworkInfo[] networkInfos = connMgr.getAllNetworkInfo();

            // A null array or one with no CONNECTED entry falls through to return false.
            if (networkInfos != null) {
                for (NetworkInfo networkInfo : networkInfos) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        Log.d("Network", "NETWORKNAME: " + networkInfo.getTypeName());
                        return true;
                    }
                }
            }
        }
        return false;
    }
    public static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    public static final String INTERSTITIAL_AD_UNIT_ID="YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static final String REWARD_AD_UNIT_ID="YOUR_REWARD_AD_UNIT_ID";
    public static final String NATIVE_AD_ID="YOUR_NATIVE_AD_ID";
}
