package com.kv.hdwallpapers.util;

/**
 * A tap on a picture page: type is "click" or "long".
 */
public interface OnItemClickListener {
    void onItemClick(String type);
}
