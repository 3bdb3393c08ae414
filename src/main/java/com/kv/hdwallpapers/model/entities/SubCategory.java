package com.kv.hdwallpapers.model.entities;

import com.google.gson.annotations.SerializedName;

/**
 * A category of wallpapers as the server names it: id and name.
 */
public class SubCategory {
  @SerializedName("id")
  private final int id;
  @SerializedName("name")
  private final String name;

  public SubCategory(int id, String name) {
    this.id = id;
    this.name = name;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return String.format("SubCategory{id=%d name=%s}", id, name);
  }
}
