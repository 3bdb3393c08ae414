package com.kv.hdwallpapers.model.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One wallpaper of a previews page: its id, the thumbnail's URL and its tags.
 */
public class Preview implements Serializable {
  @SerializedName("id")
  private int id;
  @SerializedName("url")
  private String url;
  @SerializedName("tags")
  private String tags;

  public int getId() {
    return id;
  }

  public String getUrl() {
    return url;
  }

  public String getTags() {
    return tags;
  }

  @Override
  public String toString() {
    return String.format("Preview{id=%d url=%s}", id, url);
  }
}
