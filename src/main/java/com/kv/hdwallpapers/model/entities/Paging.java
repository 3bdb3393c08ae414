/*
 * A Serializable holder for the previous and next page links, which Gson reads from the "prev" and
 * "next" keys; only toString exposes them.
 */
package com.kv.hdwallpapers.model.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Paging implements Serializable {
  @SerializedName("prev")
  private final String prev;
  @SerializedName("next")
  private final String next;



  /**
   * The argument order is next then prev, the reverse of the field order.
   */
  public Paging(String next, String prev) {
    this.next = next;
    this.prev = prev;
  }

  @Override
  public String toString() {
    return String.format("Paging{prev='%s', next='%s'}", prev, next);
  }
}
