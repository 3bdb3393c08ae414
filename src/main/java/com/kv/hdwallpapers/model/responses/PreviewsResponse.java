/*
 * One page of preview results as Gson maps it from the "previews", "paging" and "count" keys. It
 * is Serializable, so it can be passed whole between components. It offers read-only getters and a
 * toString for logging.
 */
package com.kv.hdwallpapers.model.responses;

import com.google.gson.annotations.SerializedName;
import com.kv.hdwallpapers.model.entities.Paging;
import com.kv.hdwallpapers.model.entities.Preview;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

public class PreviewsResponse implements Serializable {
  private static final String TAG = "PreviewsResponse";
  @SerializedName("previews")
  private final Preview[] previews;
  @SerializedName("paging")
  private final Paging paging;

  @SerializedName("count")
  private final int count;

  /**
   * The array is stored as given, not copied, so later changes to it show through getPreviews.
   */
  public PreviewsResponse(Preview[] previews, Paging paging, int count) {
    this.previews = previews;
    this.paging = paging;
    this.count = count;
  }

  public Preview[] getPreviews() {
    return previews;
  }

  public Paging getPaging() {
    return paging;
  }

  public int getCount() {
    return count;
  }

  @Override
  public String toString() {
    // Locale.US keeps the count in ASCII digits whatever the device locale is.
    return String.format(Locale.US, "PreviewsResponse{previews=%s, paging=%s, count=%d}", Arrays.toString(previews), paging, count);
  }
}
