package com.kv.hdwallpapers.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A wallpaper kept as a favourite: its id, tags, the time it was added and its picture's URL.
 */
@Entity(tableName = "favourites")
public class Favourite {
    @PrimaryKey
    private final int id;
    private final String tags;
    private final long time;
    private final String url;

    public Favourite(int id, String tags, long time, String url) {
        this.id = id;
        this.tags = tags;
        this.time = time;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getTags() {
        return tags;
    }

    public long getTime() {
        return time;
    }

    public String getUrl() {
        return url;
    }
}
