package com.kv.hdwallpapers.util;

/**
 * The app's base URLs are kept out of plain sight in native-lib. This build decodes nothing: the
 * native library already returns the URLs as they are used, so decode hands its argument back.
 */
public final class Base64 {
    private Base64() {
    }

    public static String decode(String value) {
        return value;
    }
}
